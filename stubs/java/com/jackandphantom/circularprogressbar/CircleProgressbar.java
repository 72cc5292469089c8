// Stand-in for com.jackandphantom.circularprogressbar (not served by Maven Central), written from
// this app's calls: a ring that fills clockwise from the top to a percentage (0-100), animated.
package com.jackandphantom.circularprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressbar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private ValueAnimator animator;

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    /**
     * Stroke width and colours are fixed here and attrs reaches only View, so XML styling
     * attributes meant for the library's bar change nothing.
     */
    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{track, bar}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
        }
        bar.setStrokeCap(Paint.Cap.ROUND);
        track.setColor(0xFFE0E0E0);
        bar.setColor(0xFFFF8F00);
    }

    public void setProgressWithAnimation(float target, int duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, Math.max(0, Math.min(100, target))).setDuration(duration);
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = track.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half, (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        canvas.drawArc(oval, 0, 360, false, track);
        canvas.drawArc(oval, -90, 360 * progress / 100, false, bar);
    }
}
