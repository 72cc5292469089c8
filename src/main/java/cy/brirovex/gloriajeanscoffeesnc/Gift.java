/*
 * Shows a gift dialog over a blurred copy of the screen behind it, filled from the "infos" extra
 * split on "[-]" into title, description and button text, and plays the "right" sound once. Five
 * star images and one large gift image fly across two holder views, and each fly method's end
 * listener calls the same method again, so the animations keep restarting while the dialog is
 * shown. Tapping the button or the main layout finishes the activity with the grow transitions.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.faradaj.blurbehind.BlurBehind;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.zero.Direction;
import tr.brirovex.zero.ZeroGravityAnimation;

public class Gift extends Activity {

    MyTextView title, desc, ok;
    LinearLayout main;
    /**
     * Parts of the "infos" extra after the split: index 0 is the title, 1 the description and 2
     * the button text.
     */
    public String[] infos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_dialog_star_gift);

        // Sets the screen behind as a blurred background with alpha 100 and a white filter colour.
        BlurBehind.getInstance()
            .withAlpha(100)
            .withFilterColor(Color.parseColor("#ffffff"))
            .setBackground(Gift.this);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // The brackets and dash are escaped because split takes a regex, so "Well done[-]You
        // won[-]OK" gives three parts; with fewer parts the views below get an empty string
        // instead of throwing.
        infos = extras.get("infos").toString().split("\\[-\\]");

        title = (MyTextView) findViewById(R.id.title);
        title.setText(infos.length > 0 ? infos[0] : "");

        desc = (MyTextView) findViewById(R.id.desc);
        desc.setText(infos.length > 1 ? infos[1] : "");

        ok = (MyTextView) findViewById(R.id.ok);
        ok.setText(infos.length > 2 ? infos[2] : "");
        ok.setOnClickListener(new MyTextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so these exit animations replace the default transition.
                Gift.this.overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
            }
        });

        main = (LinearLayout) findViewById(R.id.main);
        // Tapping anywhere on the main layout dismisses the dialog the same way as the button
        // does.
        main.setOnClickListener(new LinearLayout.OnClickListener(){
            @Override
            public void onClick (View v) {
                finish();
                Gift.this.overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
            }
        });

        setAnim();

        // The player releases itself when playback completes, so the sound plays once and frees
        // its resources.
        MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.right);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private void setAnim() {
        // Starts five independent stars; each restarts itself when it ends, so five stay in
        // flight.
        for(int i=0; i<5; i++){
            flyStars(R.drawable.filled_star);
        }
        // The gift rises from bottom to top over 2500 ms at twice its size, and restarts after
        // each run.
        flyObject(R.drawable.zore_gift, 2500, Direction.BOTTOM, Direction.TOP, 2);
    }

    /**
     * Flies one star at scale 0.3 between random edges into star_animation_holder; the end
     * listener restarts it with filled_star whatever resId was given.
     */
    public void flyStars(final int resId) {
        ZeroGravityAnimation animation = new ZeroGravityAnimation();
        animation.setCount(1);
        animation.setScalingFactor(0.3f);
        animation.setOriginationDirection(Direction.RANDOM);
        animation.setDestinationDirection(Direction.RANDOM);
        animation.setImage(resId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flyStars(R.drawable.filled_star);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.play(this, (ViewGroup) findViewById(R.id.star_animation_holder));
    }

    /**
     * Flies one image between the given edges into animation_bigger_objects_holder; the end
     * listener passes the same arguments back in, so the image repeats the same path and duration.
     */
    public void flyObject(final int resId, final int duration, final Direction from, final Direction to, final float scale) {
        ZeroGravityAnimation animation = new ZeroGravityAnimation();
        animation.setCount(1);
        animation.setScalingFactor(scale);
        animation.setOriginationDirection(from);
        animation.setDestinationDirection(to);
        animation.setImage(resId);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flyObject(resId, duration, from, to, scale);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.play(this, (ViewGroup) findViewById(R.id.animation_bigger_objects_holder));
    }
}
