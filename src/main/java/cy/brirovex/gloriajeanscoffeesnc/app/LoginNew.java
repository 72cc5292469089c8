/*
 * Plays a raw video behind three choices: skip straight to NewLogin, open NewLogin with
 * "call_type" "1" for a result, or open NewUser for a result. An "OK" result from either of the
 * last two opens Main and closes this screen. The starting playback position comes from the
 * caller's "time" extra.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cy.brirovex.gloriajeanscoffeesnc.R;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TextureVideoView;

public class LoginNew extends Activity {

    private Activity m_activity;
    private TextureVideoView mTextureVideoView;

    MyTextView tv_skip;
    MyTextView tv_old;
    MyTextView tv_new;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is absent; it is final so the delayed runnable can read it.
        final int time = getIntent().getIntExtra("time", 0);

        m_activity = this;

        setContentView(R.layout.z_login_new);

        tv_skip = (MyTextView) findViewById(R.id.tv_skip);
        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skipping finishes this screen, so Back from NewLogin does not return here.
                Intent myIntent = new Intent(m_activity, NewLogin.class);
                startActivity(myIntent);

                finish();
            }
        });

        tv_old = (MyTextView) findViewById(R.id.tv_old);
        tv_old.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(m_activity, NewLogin.class).putExtra("call_type", "1");
                startActivityForResult(myIntent, 1);
            }
        });

        tv_new = (MyTextView) findViewById(R.id.tv_new);
        tv_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(m_activity, NewUser.class);
                startActivityForResult(myIntent, 2);
            }
        });

        mTextureVideoView = (TextureVideoView) findViewById(R.id.cropTextureView);

        mTextureVideoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);

        AssetFileDescriptor s = getResources().openRawResourceFd(R.raw.videowall);

        mTextureVideoView.setDataSource(s);

        try {
            // The descriptor is closed right after being handed to the view, and any close failure
            // is ignored.
            s.close();
        } catch (Exception e) {
        }

        mTextureVideoView.play();

        Handler handler = new Handler();
        // The seek is posted 100 ms after play() instead of made at once; with the default time of
        // 0 it seeks to the start.
        handler.postDelayed(new Runnable() {
            public void run() {

                mTextureVideoView.seekTo(time);

                return;
            }
        }, 100);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1 and 2 match the tv_old and tv_new launches. A cancelled result, or any
        // result other than "OK", leaves this screen open.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                // On RESULT_OK the returned intent is expected to carry a "result" string extra.
                String result = data.getStringExtra("result");

                if (result.contentEquals("OK")) {

                    Intent myIntent = new Intent(m_activity, Main.class);
                    startActivity(myIntent);

                    finish();

                }

            }

        } else if (requestCode == 2) {

            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");

                if (result.contentEquals("OK")) {

                    Intent myIntent = new Intent(m_activity, Main.class);
                    startActivity(myIntent);

                    finish();
                }
            }
        }

        return;
    }
}
