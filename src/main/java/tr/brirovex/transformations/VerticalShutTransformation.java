/*
 * Page transformer that rotates pages about the horizontal axis in place of sliding them.
 * translationX cancels the pager's slide, only the page within half a page of the centre is
 * visible, and rotation runs from 360 degrees at the centre to 180 at either edge.
 */
package tr.brirovex.transformations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalShutTransformation implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

        page.setTranslationX(-position * page.getWidth());
        // The very large camera distance makes the rotation show almost no perspective.
        page.setCameraDistance(1000000000);

        if ( position < 0.5 && position > -0.5 ) {
            page.setVisibility(View.VISIBLE);
        } else {
            page.setVisibility(View.INVISIBLE);
        }

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            page.setAlpha(1);
            page.setRotationX(180 * (1 - Math.abs(position) + 1 ));
        } else if (position <= 1) { // (0,1]
            page.setAlpha(1);
            // At position 0.5 this gives -180*1.5 = -270 degrees.
            page.setRotationX(-180 * (1 - Math.abs(position) + 1));
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(0);
        }

    }

}
