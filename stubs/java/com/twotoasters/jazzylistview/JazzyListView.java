// Stand-in for com.twotoasters.jazzylistview (not served by Maven Central), written from this
// app's calls: a ListView whose rows animate in while scrolling (see JazzyEffect).
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class JazzyListView extends ListView {
    private final JazzyEffect effect = new JazzyEffect();

    public JazzyListView(Context context) {
        super(context);
        super.setOnScrollListener(effect);
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(effect);
    }

    public void setTransitionEffect(int transitionEffect) {
        effect.effect = transitionEffect;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        if (effect == null) super.setOnScrollListener(l);
        else effect.user = l;
    }
}
