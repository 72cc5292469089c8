/*
 * Shows a brief win dialog. It blurs the screen behind it, fills a title, a round image and a
 * description from one delimited intent extra, plays a sound once and starts looping floating
 * animations. The dialog closes on a tap on the main layout or when a timer runs out, and both
 * paths use the same exit transition. Each animation's end callback starts a new animation, so the
 * loops have no stop of their own.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.faradaj.blurbehind.BlurBehind;

import cy.brirovex.gloriajeanscoffeesnc.R;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.zero.Direction;
import tr.brirovex.zero.ZeroGravityAnimation;

public class MajorWeekly extends Activity {

	public String[] infos;
	MyTextView title,desc;
	LinearLayout main;
	ShapedImageView img;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_dialog_major_win);
		  BlurBehind.getInstance()
          .withAlpha(100)
          .withFilterColor(Color.parseColor("#ffffff"))
          .setBackground(this);
		// Requires the intent to carry an "infos" extra; toString turns whatever type it holds
		// into the text to split, and the brackets are escaped because they are regex
		// metacharacters.
		String message = MajorWeekly.this.getIntent().getExtras().get("infos").toString();
		// infos: title [#] image url [#] description
		infos = message.split("\\[#\\]");
		
		title=(MyTextView) findViewById(R.id.title);
		// The length checks let missing parts become empty text, so "A" alone gives title A with
		// no image url and no description.
		title.setText(infos.length>0?infos[0]:"");
		
		desc=(MyTextView) findViewById(R.id.desc);
		desc.setText(infos.length>2?infos[2]:"");
		
		img=(ShapedImageView) findViewById(R.id.img);
		Main.imageLoadeCircler.DisplayImage(infos.length>1?infos[1]:"", img);
		
		 
		main = (LinearLayout) findViewById(R.id.main);
		main.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MajorWeekly.this.finish();
				overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);

			}
		});

		setAnim();
		// The completion listener releases the player once the sound has played once.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.right);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		// closes the dialog automatically after three seconds
		new CountDownTimer(3000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				MajorWeekly.this.finish();
				overridePendingTransition(R.anim.grow_from_bottom, R.anim.grow_from_top);
			}
		}.start();
	}
	
	//set up the flying gift and star animations.

    private void setAnim() {
        // Five gift icons start together, and each one is replaced by a star when it ends, so five
        // stars keep flying from then on.
        for (int i = 0; i < 5; i++) {
            flyStars(R.drawable.zore_gift);
        }
        // One star at double scale rises from bottom to top every 2.5 seconds, in its own holder.
        flyObject(R.drawable.filled_star, 2500, Direction.BOTTOM, Direction.TOP, 2f);
    }

    public void flyStars(int resId) {
            ZeroGravityAnimation a = new ZeroGravityAnimation();
            a.setCount(1);
            a.setScalingFactor(0.3f);
            a.setOriginationDirection(Direction.RANDOM);
            a.setDestinationDirection(Direction.RANDOM);
            a.setImage(resId);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Passes filled_star whatever resId was, so only the first round uses the
                    // caller's image.
                    flyStars(R.drawable.filled_star);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            a.play(MajorWeekly.this, (ViewGroup) findViewById(R.id.star_animation_holder));
    }


    public void flyObject(int resId, final int duration, final Direction from, final Direction to, final float scale) {
            ZeroGravityAnimation a = new ZeroGravityAnimation();
            a.setCount(1);
            a.setScalingFactor(scale);
            a.setOriginationDirection(from);
            a.setDestinationDirection(to);
            a.setImage(resId);
            a.setDuration(duration);
            // resId is not final, so this copy lets the listener replay the same image with the
            // same settings.
            final int finalResId = resId;
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    flyObject(finalResId, duration, from, to, scale);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            a.play(MajorWeekly.this, (ViewGroup) findViewById(R.id.animation_bigger_objects_holder));
    }
}
