// Stand-in for com.prush.bndrsntchtimer (not served by Maven Central), written from this app's
// calls: a bar that shrinks towards its centre over the given time. It follows the screen's
// lifecycle: paused with the screen, resumed with it, stopped when it is destroyed.
package com.prush.bndrsntchtimer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;

public class BndrsntchTimer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float remaining = 1f;                // share of the time left, 1..0
    private ValueAnimator animator;
    private final LifecycleEventObserver observer = (owner, event) -> {
        if (animator == null) return;
        if (event == Lifecycle.Event.ON_PAUSE) animator.pause();
        else if (event == Lifecycle.Event.ON_RESUME) animator.resume();
        else if (event == Lifecycle.Event.ON_DESTROY) animator.cancel();
    };

    public BndrsntchTimer(Context context) {
        this(context, null);
    }

    public BndrsntchTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF8F00);
    }

    public LifecycleObserver getLifecycleObserver() {
        return observer;
    }

    public void start(long durationMillis) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(1f, 0f).setDuration(durationMillis);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            remaining = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void reset() {
        if (animator != null) animator.cancel();
        animator = null;
        remaining = 1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() * remaining, left = (getWidth() - w) / 2;
        canvas.drawRect(left, 0, left + w, getHeight(), paint);
    }
}
