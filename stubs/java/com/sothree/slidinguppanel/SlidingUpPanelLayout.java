// Stand-in for com.sothree.slidinguppanel (3.4.0 needs com.android.support libraries that Maven
// Central does not serve), written from this app's calls. The first child is the main content;
// the second is the panel, which rests collapsed at the bottom showing only its first child (the
// handle) and slides up over the content to expanded. A tap on the collapsed handle or a drag
// moves it; listeners hear each slide step and each change of state.
package com.sothree.slidinguppanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * No shadow is drawn and the main content is not dimmed as the panel rises, both of which the
 * library does by default.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    /**
     * Only these two states exist here; the library's enum also has ANCHORED, HIDDEN and DRAGGING,
     * so no anchor point or hidden panel can be set and no dragging state is reported.
     */
    public enum PanelState { EXPANDED, COLLAPSED }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private PanelState state = PanelState.COLLAPSED;
    private float slide;                     // 0 collapsed .. 1 expanded
    private float downY, downSlide;
    private boolean dragging;
    private ValueAnimator animator;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPanelSlideListener(PanelSlideListener l) {
        listeners.add(l);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        settle(newState == PanelState.EXPANDED ? 1f : 0f);
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    // Height the collapsed panel shows: its handle (first child), else 48dp.
    private int peek() {
        View p = panel();
        // The library takes the collapsed height from its panel-height attribute instead; this
        // stub reads no XML attributes.
        if (p instanceof ViewGroup && ((ViewGroup) p).getChildCount() > 0) return ((ViewGroup) p).getChildAt(0).getMeasuredHeight();
        return (int) (48 * getResources().getDisplayMetrics().density);
    }

    private int panelTop() {
        View p = panel();
        int travel = p == null ? 0 : p.getMeasuredHeight() - peek();
        return Math.round(getHeight() - peek() - slide * travel);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(w, h);
        View p = panel();
        if (p != null) measurePanel(p, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        if (getChildCount() > 0) getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, h - (p == null ? 0 : peek())), MeasureSpec.EXACTLY));
    }

    private void measurePanel(View child, int widthSpec, int heightSpec) {
        LayoutParams lp = child.getLayoutParams();
        int hs = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lp.height, MeasureSpec.getSize(heightSpec)), MeasureSpec.EXACTLY)
                : lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.EXACTLY) : heightSpec;
        child.measure(widthSpec, hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View c = getChildAt(0);
            c.layout(0, 0, c.getMeasuredWidth(), c.getMeasuredHeight());
        }
        View p = panel();
        if (p != null) p.layout(0, panelTop(), p.getMeasuredWidth(), panelTop() + p.getMeasuredHeight());
    }

    private boolean onPanel(MotionEvent ev) {
        View p = panel();
        return p != null && ev.getY() >= p.getTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downSlide = slide;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop && downY >= panelTop() && downY <= panelTop() + peek()) dragging = true;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View p = panel();
        if (p == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downSlide = slide;
                return onPanel(ev);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    float travel = Math.max(1, p.getMeasuredHeight() - peek());
                    setSlide(Math.max(0, Math.min(1, downSlide + (downY - ev.getY()) / travel)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) settle(slide > 0.5f ? 1f : 0f);
                else if (state == PanelState.COLLAPSED && onPanel(ev)) settle(1f);   // tap on the handle
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle(downSlide);
                dragging = false;
                return true;
        }
        return false;
    }

    private void setSlide(float value) {
        slide = value;
        requestLayout();
        for (PanelSlideListener l : new ArrayList<>(listeners)) l.onPanelSlide(panel(), slide);
    }

    private void settle(float target) {
        if (animator != null) animator.cancel();
        PanelState newState = target >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED;
        animator = ValueAnimator.ofFloat(slide, target).setDuration(250);
        animator.addUpdateListener(a -> setSlide((Float) a.getAnimatedValue()));
        animator.start();
        // The new state is reported as the animation starts, whereas the library passes through
        // DRAGGING and reports EXPANDED or COLLAPSED once the panel has stopped.
        if (newState != state) {
            PanelState previous = state;
            state = newState;
            for (PanelSlideListener l : new ArrayList<>(listeners)) l.onPanelStateChanged(panel(), previous, newState);
        }
    }
}
