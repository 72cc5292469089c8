/*
 * Page transformer that swaps the pager's sideways slide for a flip about the vertical axis.
 * translationX cancels the slide so each page stays in place, and only the page within half a page
 * of the centre is drawn.
 */
package tr.brirovex.transformations;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalFlipTransformation implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

        page.setTranslationX(-position * page.getWidth());
        // A large camera distance limits perspective stretching while the page rotates.
        page.setCameraDistance(12000 );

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
            // Rotation is 180*(2-|position|), so it is 360 at 0, 270 at -0.5 and 180 at -1; the
            // right-hand branch below mirrors this with negative angles.
            page.setRotationY(180 * (1 - Math.abs(position) + 1 ));
        } else if (position <= 1) { // (0,1]
            page.setAlpha(1);
            page.setRotationY(-180 * (1 - Math.abs(position) + 1));
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(0);
        }

    }

}
