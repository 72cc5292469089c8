package tr.brirovex.transformations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomOutTransformation implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.65f;
    private static final float MIN_ALPHA = 0.3f;

    @Override
    public void transformPage(View page, float position) {

        // Pages outside [-1,1] are only hidden, and keep whatever scale they last had.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(0);
        } else if (position <= 1) { // [-1,1]

            // Scale shrinks with distance but never below 0.65. For example, position 0.2 gives
            // 0.8, and 0.5 or more gives 0.65.
            page.setScaleX(Math.max(MIN_SCALE, 1 - Math.abs(position)));
            page.setScaleY(Math.max(MIN_SCALE, 1 - Math.abs(position)));
            // Alpha never drops below 0.3, so neighbouring pages stay faintly visible.
            page.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(0);
        }

    }

}
