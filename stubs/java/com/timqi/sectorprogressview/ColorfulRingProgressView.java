// Stand-in for com.timqi.sectorprogressview (not served by Maven Central), written from this
// app's calls: a ring that fills clockwise from the top to a percentage (0-100) with a colour
// sweep along the filled part.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a faint full ring, then an arc from twelve o'clock clockwise over percent × 3.6 degrees
 * (25 gives 90); setPercent clamps to 0–100. Stroke width and colours are fixed in this stub.
 */
public class ColorfulRingProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{track, bar}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
        }
        track.setColor(0x33000000);
    }

    public void setPercent(float percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float half = track.getStrokeWidth() / 2, size = Math.min(w, h);
        oval.set((w - size) / 2 + half, (h - size) / 2 + half, (w + size) / 2 - half, (h + size) / 2 - half);
        SweepGradient sweep = new SweepGradient(w / 2f, h / 2f, new int[]{0xFFFFC107, 0xFFFF5722, 0xFFFFC107}, null);
        Matrix turn = new Matrix();
        turn.setRotate(-90, w / 2f, h / 2f);
        sweep.setLocalMatrix(turn);
        bar.setShader(sweep);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(oval, 0, 360, false, track);
        canvas.drawArc(oval, -90, 360 * percent / 100, false, bar);
    }
}
