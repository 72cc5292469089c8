// Stand-in for com.github.lguipeng.library.animcheckbox (not served by Maven Central), written
// from this app's calls: a round check box that toggles on click, draws its tick with a short
// animation and tells its listener the new state.
package com.github.lguipeng.library.animcheckbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

public class AnimCheckBox extends View {
    public interface OnCheckedChangeListener {
        void onChange(AnimCheckBox animCheckBox, boolean checked);
    }

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG), tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path(), part = new Path();
    private boolean checked;
    private float fraction;                      // how much of the tick is drawn, 0..1
    private OnCheckedChangeListener listener;

    public AnimCheckBox(Context context) {
        this(context, null);
    }

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 2 * getResources().getDisplayMetrics().density;
        circle.setStrokeWidth(stroke);
        circle.setColor(0xFF9E9E9E);
        circle.setStyle(Paint.Style.STROKE);
        tick.setStrokeWidth(stroke);
        tick.setColor(0xFFFFFFFF);
        tick.setStyle(Paint.Style.STROKE);
        tick.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        ValueAnimator a = ValueAnimator.ofFloat(fraction, checked ? 1f : 0f).setDuration(250);
        a.addUpdateListener(v -> {
            fraction = (Float) v.getAnimatedValue();
            invalidate();
        });
        a.start();
        if (listener != null) listener.onChange(this, checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float s = Math.min(w, h), x = (w - s) / 2, y = (h - s) / 2;
        tickPath.reset();
        tickPath.moveTo(x + s * 0.28f, y + s * 0.52f);
        tickPath.lineTo(x + s * 0.44f, y + s * 0.68f);
        tickPath.lineTo(x + s * 0.74f, y + s * 0.36f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - circle.getStrokeWidth();
        circle.setStyle(fraction > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        circle.setColor(fraction > 0 ? 0xFF4CAF50 : 0xFF9E9E9E);
        canvas.drawCircle(cx, cy, r, circle);
        if (fraction > 0) {
            PathMeasure m = new PathMeasure(tickPath, false);
            part.reset();
            m.getSegment(0, m.getLength() * fraction, part, true);
            canvas.drawPath(part, tick);
        }
    }
}
