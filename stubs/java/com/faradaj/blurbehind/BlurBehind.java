// Stand-in for the com.faradaj.blurbehind library (not served by Maven Central), written from
// this app's calls. execute() takes a picture of the calling activity's window, blurs it and
// calls back; setBackground() lays that picture, at the chosen alpha over the chosen filter
// colour, behind the next activity's content.
package com.faradaj.blurbehind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

public class BlurBehind {
    private static final int SCALE = 8;   // the picture is taken at 1/8 size, then blurred
    private static final int RADIUS = 3;
    private static BlurBehind instance;
    private static Bitmap blurred;        // kept between the two activities

    private int alpha = 255;
    private int filterColor = 0;          // 0: no colour layer under the picture

    public static synchronized BlurBehind getInstance() {
        if (instance == null) instance = new BlurBehind();
        return instance;
    }

    public BlurBehind withAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public BlurBehind withFilterColor(int color) {
        this.filterColor = color;
        return this;
    }

    public void execute(Activity activity, OnBlurCompleteListener listener) {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() / SCALE, h = decor.getHeight() / SCALE;
        if (w > 0 && h > 0) {
            Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            canvas.scale(1f / SCALE, 1f / SCALE);
            decor.draw(canvas);
            blurred = blur(shot);
        } else {
            blurred = null;
        }
        if (listener != null) listener.onBlurComplete();
    }

    public void setBackground(Activity activity) {
        Drawable picture = null;
        if (blurred != null) {
            picture = new BitmapDrawable(activity.getResources(), blurred);
            picture.setAlpha(alpha);
        }
        Drawable background;
        if (filterColor != 0 && picture != null) background = new LayerDrawable(new Drawable[]{new ColorDrawable(filterColor), picture});
        else if (filterColor != 0) background = new ColorDrawable(filterColor);
        else background = picture;
        if (background != null) activity.getWindow().setBackgroundDrawable(background);
    }

    // Box blur, one horizontal and one vertical pass.
    private static Bitmap blur(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        src.getPixels(a, 0, w, 0, 0, w, h);
        pass(a, b, w, h, 1, w);
        pass(b, a, h, w, w, 1);
        src.setPixels(a, 0, w, 0, 0, w, h);
        return src;
    }

    // Averages each run of 'len' pixels (stride 'step') over a window of 2*RADIUS+1; 'lines'
    // runs, each 'lineStep' apart.
    private static void pass(int[] in, int[] out, int len, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int sa = 0, sr = 0, sg = 0, sb = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
                    int p = in[base + k * step];
                    sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff; n++;
                }
                out[base + i * step] = (sa / n) << 24 | (sr / n) << 16 | (sg / n) << 8 | (sb / n);
            }
        }
    }
}
