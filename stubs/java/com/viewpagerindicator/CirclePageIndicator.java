// Stand-in for com.viewpagerindicator (Maven Central has only an apklib, which Maven can't use
// here), written from this app's calls: a row of dots, one per page of the ViewPager it follows,
// the current page's dot filled and moving with the swipe.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one outlined dot per adapter page, spaced three radii apart and centred, and a filled dot
 * at page plus swipe offset, so it glides between dots (page 1, offset 0.5 sits between the second
 * and third dots). In this stub the radius and colours are fixed and a pager without an adapter is
 * accepted.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private int page;
    private float offset;
    private final DataSetObserver pagesChanged = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(radius / 4);
        stroke.setColor(0xFF9E9E9E);
        fill.setColor(0xFF616161);
    }

    public void setViewPager(ViewPager viewPager) {
        if (pager != null) pager.removeOnPageChangeListener(this);
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        if (pager.getAdapter() != null) pager.getAdapter().registerDataSetObserver(pagesChanged);
        page = pager.getCurrentItem();
        offset = 0;
        requestLayout();
        invalidate();
    }

    private int count() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int n = count();
        int w = (int) (getPaddingLeft() + getPaddingRight() + n * 2 * radius + Math.max(0, n - 1) * radius + 1);
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        if (n == 0) return;
        float step = 3 * radius, total = n * 2 * radius + (n - 1) * radius;
        float x0 = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < n; i++) canvas.drawCircle(x0 + i * step, cy, radius, stroke);
        canvas.drawCircle(x0 + (page + offset) * step, cy, radius, fill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        page = position;
        offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (offset == 0) {
            page = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
