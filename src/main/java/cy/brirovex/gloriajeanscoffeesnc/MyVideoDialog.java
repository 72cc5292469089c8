/*
 * Plays the video at the "url" extra in a VideoView with standard media controls, and closes when
 * the close image is tapped.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

public class MyVideoDialog extends Activity {
    ImageView img_close;
    VideoView video;
    MediaController mc;
    String url;

    Activity m_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;

        Intent intent = getIntent();
        // When the extra is absent, url is null and the Uri.parse call below throws.
        url = intent.getStringExtra("url");

        setContentView(R.layout._a_my_video_dialog);

        img_close = findViewById(R.id.img_close);
        img_close.setImageResource(R.drawable.b_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        video = findViewById(R.id.video);
        MediaController controller = new MediaController(m_activity);
        // Anchoring to the video places the play/pause and seek controls over it when they are
        // shown.
        controller.setAnchorView(video);
        video.setMediaController(controller);
        Uri.parse(url);
        video.setVideoPath(url);
        // VideoView defers playback until the path is prepared, so calling start right after
        // setVideoPath begins playback once loading completes.
        video.start();

    }
}
