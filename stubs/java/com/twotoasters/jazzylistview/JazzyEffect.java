// Stand-in for com.twotoasters.jazzylistview (not served by Maven Central): the scroll watcher
// that JazzyListView and JazzyGridView share. While the user scrolls, rows that come into view
// fade and slide in from the side they enter. Any effect number other than 0 gives this effect;
// 0 turns it off.
package com.twotoasters.jazzylistview;

import android.view.View;
import android.widget.AbsListView;

final class JazzyEffect implements AbsListView.OnScrollListener {
    int effect;
    AbsListView.OnScrollListener user;
    private int first = -1, last = -1, state = SCROLL_STATE_IDLE;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        state = scrollState;
        if (user != null) user.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        int newLast = firstVisible + visibleCount - 1;
        if (effect != 0 && state != SCROLL_STATE_IDLE && first >= 0) {
            for (int pos = firstVisible; pos < Math.min(first, newLast + 1); pos++) animate(view.getChildAt(pos - firstVisible), false);
            for (int pos = Math.max(last + 1, firstVisible); pos <= newLast; pos++) animate(view.getChildAt(pos - firstVisible), true);
        }
        first = firstVisible;
        last = newLast;
        if (user != null) user.onScroll(view, firstVisible, visibleCount, totalCount);
    }

    private static void animate(View item, boolean fromBelow) {
        if (item == null) return;
        item.setAlpha(0f);
        item.setTranslationY((fromBelow ? 1 : -1) * item.getHeight() / 2f);
        item.animate().alpha(1f).translationY(0f).setDuration(300).start();
    }
}
