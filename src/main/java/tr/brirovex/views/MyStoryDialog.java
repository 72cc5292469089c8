package tr.brirovex.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import cy.brirovex.gloriajeanscoffeesnc.R;

/**
 * Full-screen story viewer: shows the stories' large images one after another, starting at the
 * tapped one. Each stays STORY_MILLIS ms or until it is tapped; the bar on top shows how far along
 * the stories are. After the last story, or on the close button, the dialog closes.
 */
public class MyStoryDialog extends Dialog {

    static final int STORY_MILLIS = 5000;

    ArrayList<String> images;
    int position;
    ImageView img;
    ProgressBar progress;
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable next = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public MyStoryDialog(Context context, ArrayList<String> images, int position) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout._a_my_story_dialog);
        this.images = images;
        img = findViewById(R.id.img);
        progress = findViewById(R.id.progress);
        progress.setMax(images.size());
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        showStory(position);
    }

    private void showStory(int pos) {
        position = pos;
        progress.setProgress(pos + 1);
        Ion.with(img).error(R.drawable.logo).load(images.get(pos));
        handler.removeCallbacks(next);
        handler.postDelayed(next, STORY_MILLIS);
    }

    private void showNext() {
        if (position + 1 < images.size()) showStory(position + 1);
        else dismiss();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(next);
        super.dismiss();
    }
}
