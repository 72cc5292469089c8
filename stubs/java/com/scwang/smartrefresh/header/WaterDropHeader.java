// Stand-in for com.scwang.smartrefresh (1.x package names, not served by Maven Central): the
// header that SmartRefreshLayout opens above its content. It fills the height the layout gives it
// with a water drop stretched by the pull; while the layout refreshes (the header is activated)
// it shows a refresh arc instead.
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class WaterDropHeader extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path drop = new Path();
    private final float radius = 14 * getResources().getDisplayMetrics().density;

    public WaterDropHeader(Context context) {
        super(context);
        paint.setColor(0xFF9E9E9E);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), cx = getWidth() / 2f;
        if (h <= 0) return;
        if (isActivated()) {
            float r = Math.min(radius, h / 3f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 4f);
            canvas.drawArc(new RectF(cx - r, h / 2f - r, cx + r, h / 2f + r), -90, 270, false, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        float top = Math.min(radius, h / 2f);                    // the drop's head
        float stretch = Math.max(0, h - 2 * top) / (h + 1);      // 0 .. 1 as the pull grows
        float tail = top * (1 - 0.7f * stretch);                  // the drop's tail narrows
        float headY = top, tailY = Math.max(headY, h - tail);
        canvas.drawCircle(cx, headY, top, paint);
        canvas.drawCircle(cx, tailY, tail, paint);
        drop.reset();
        drop.moveTo(cx - top, headY);
        drop.quadTo(cx - tail, (headY + tailY) / 2f, cx - tail, tailY);
        drop.lineTo(cx + tail, tailY);
        drop.quadTo(cx + tail, (headY + tailY) / 2f, cx + top, headY);
        drop.close();
        canvas.drawPath(drop, paint);
    }
}
