/*
 * Shows a message screen with an animated logo. onCreate reads the "message" extra, shows its
 * first two "[#]"-separated pieces on two lines, and starts the logo loop 100 ms later through
 * animHandler. The close control finishes the activity, and onDestroy stops the loop.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import tr.brirovex.extras.MyTextView;

public class Repair extends FragmentActivity {

    private String part2;
    Animator.AnimatorListener ac2 = null;
    Animator.AnimatorListener ac1 = null;
    /**
     * Holds the delayed starts of the loop so onDestroy can drop them all with one call.
     */
    private final Handler animHandler = new Handler();
    /**
     * Set in onDestroy; both listeners check it before starting or scheduling the next animation.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        part2 = getIntent().getExtras().getString("message");
        setContentView(R.layout.z_repair);
        final LinearLayout close = (LinearLayout) findViewById(R.id.close);
        final ImageView logo = (ImageView) findViewById(R.id.logo);

        final MyTextView tv2 = (MyTextView) findViewById(R.id.tv2);
        // The separator is a regex, so the brackets are escaped. For example "A[#]B[#]C" shows "A"
        // and "B" on two lines and drops "C", while text with no separator shows the whole text
        // followed by an empty line.
        String[] metin = part2.split("\\[#\\]");
        tv2.setText((metin.length > 0 ? metin[0] : "") + "\n" + (metin.length > 1 ? metin[1] : ""));
        close.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        // ac1 and ac2 chain each other so the logo keeps zooming in and out
        this.ac1 = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                logo.setVisibility(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (destroyed) {
                    return;
                }
                // Holds the zoomed-in logo for 5000 ms before the zoom-out.
                animHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                YoYo.with(Techniques.ZoomOutDown).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(ac2).playOn(logo);

                            }
                        }, 5000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        this.ac2 = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                logo.setVisibility(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (destroyed) {
                    return;
                }
                // The next zoom-in starts as soon as the zoom-out ends, giving a cycle of 1200 +
                // 5000 + 1200 ms. The chain ends once the activity is destroyed.
                YoYo.with(Techniques.ZoomInDown).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(ac1).playOn(logo);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
        // First zoom-in, 100 ms after creation; ac1 then carries the loop on.
        animHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.ZoomInDown).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(ac1).playOn(logo);
                    }
                }, 100);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops pending zoom starts, including a 5000 ms hold, so none runs after destruction; the
        // flag covers animations that are still playing.
        animHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
