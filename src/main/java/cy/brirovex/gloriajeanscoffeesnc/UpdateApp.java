/*
 * Shows the update-required screen that StartMain opens when the server's version differs from the
 * installed one. Tapping the close view opens the app's store page. After a 100 ms delay the logo
 * flashes once, and the close view pulses again and again until the activity is destroyed.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

public class UpdateApp extends FragmentActivity
{
	private YoYo.YoYoString rope;
	/**
	 * Set in onDestroy and checked by the pulse listener, so the animation loop stops once the
	 * screen is gone.
	 */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.z_version);
		
		final ImageView logo = (ImageView) findViewById(R.id.logo);
		final LinearLayout close = (LinearLayout) findViewById(R.id.close);
		
		// Opens the app's Play Store page
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on StartMain.pInfo set during startup; a market: URI needs a store app,
				// and without one the ActivityNotFoundException shows a toast instead.
				Uri uri = Uri.parse("market://details?id=" + StartMain.pInfo.packageName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(UpdateApp.this,"Google Play Uygulaması yüklü değil...",Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The animations start 100 ms after onCreate rather than inside it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				rope = YoYo.with(Techniques.Flash).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						logo.setVisibility(1);
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {}
					
					@Override
					public void onAnimationEnd(Animator arg0) {}
					
					@Override
					public void onAnimationCancel(Animator arg0) {}
				}).playOn(logo);
				// Pulses the button by restarting the animation when it ends, until the screen is destroyed
				YoYo.with(Techniques.Pulse).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						if (destroyed) return;
						// Passes the same listener again, so each pulse's end starts the next one
						// and the loop continues.
						YoYo.with(Techniques.Pulse).duration(1200).interpolate(new AccelerateDecelerateInterpolator()).withListener(this).playOn(close);
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {}
				}).playOn(close);
			}
		}, 100);
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so that a pulse ending afterwards stops the loop.
		destroyed = true;
		super.onDestroy();
	}
}
