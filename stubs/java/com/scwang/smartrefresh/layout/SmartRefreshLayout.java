// Stand-in for com.scwang.smartrefresh (1.x package names, not served by Maven Central): the
// pull-to-refresh layout the screens' XML holds. Its one child is the content; pulling down when
// the content is at its top opens the header above it; past the trigger height, letting go keeps
// the header open (activated) and calls the OnRefreshListener until finishRefresh().
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Supports only pulling down to refresh; the library also offers a footer, loading more and
 * automatic refresh, none of which exist here.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private final int trigger = (int) (64 * getResources().getDisplayMetrics().density);
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private View header, content;
    private OnRefreshListener listener;
    private boolean refreshing, dragging;
    private int offset;
    private float downY;
    private ValueAnimator animator;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes any View where the library takes a RefreshHeader, and this stub makes no default
     * header, so with none set the header checks below stop any pull from starting.
     */
    @Override
    public RefreshLayout setRefreshHeader(View newHeader) {
        if (header != null) removeView(header);
        header = newHeader;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener l) {
        listener = l;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        if (header != null) header.setActivated(false);
        animateTo(0);
        return this;
    }

    private View content() {
        if (content == null) for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) != header) content = getChildAt(i);
        return content;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthSpec), h = getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        setMeasuredDimension(w, h);
        if (content() != null) content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        if (header != null) header.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(offset, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        if (header != null) header.layout(0, 0, w, offset);
        if (content() != null) content.layout(0, offset, w, offset + h);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && header != null
                && ev.getY() - downY > touchSlop && (content() == null || !content.canScrollVertically(-1))) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !refreshing && header != null && ev.getY() - downY > touchSlop) dragging = true;
                if (dragging) setOffset((int) Math.min(2 * trigger, Math.max(0, (ev.getY() - downY) / 2)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= trigger && ev.getActionMasked() == MotionEvent.ACTION_UP) startRefresh();
                    else animateTo(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        refreshing = true;
        header.setActivated(true);
        animateTo(trigger);
        if (listener != null) listener.onRefresh(this);
    }

    private void setOffset(int value) {
        offset = value;
        requestLayout();
        if (header != null) header.invalidate();
    }

    private void animateTo(int target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(offset, target).setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.start();
    }
}
