package tr.brirovex.zero;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * Floats copies of an image across a holder view, as if weightless: each copy enters off one
 * side and drifts off the other, then is removed. The listener hears the start of the first copy
 * and the end of the last.
 */
public class ZeroGravityAnimation {
    private static final Random RANDOM = new Random();

    private int count = 1;
    private float scalingFactor = 1f;
    private Direction origination = Direction.RANDOM, destination = Direction.RANDOM;
    private int imageResId;
    private int duration = -1;
    private Animation.AnimationListener listener;

    public void setCount(int count) {
        this.count = count;
    }

    public void setScalingFactor(float scalingFactor) {
        this.scalingFactor = scalingFactor;
    }

    public void setOriginationDirection(Direction origination) {
        this.origination = origination;
    }

    public void setDestinationDirection(Direction destination) {
        this.destination = destination;
    }

    public void setImage(int resId) {
        this.imageResId = resId;
    }

    /**
     * Milliseconds for one crossing. Left unset, each copy takes a random 4 to 8 seconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the copies to holder (the activity's content view when holder is null) and starts them.
     */
    public void play(Activity activity, ViewGroup holder) {
        if (holder == null) holder = (ViewGroup) activity.findViewById(android.R.id.content);
        final ViewGroup parent = holder;
        Drawable d = activity.getResources().getDrawable(imageResId, activity.getTheme());
        int w = Math.max(1, Math.round((d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48) * scalingFactor));
        int h = Math.max(1, Math.round((d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48) * scalingFactor));
        int pw = parent.getWidth() > 0 ? parent.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int ph = parent.getHeight() > 0 ? parent.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        final int[] running = {count};
        for (int i = 0; i < count; i++) {
            final ImageView view = new ImageView(activity);
            view.setImageDrawable(d.getConstantState() != null ? d.getConstantState().newDrawable().mutate() : d);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            parent.addView(view, layoutParams(parent, w, h));

            Direction from = pick(origination, null);
            Direction to = pick(destination, from);
            float[] start = point(from, pw, ph, w, h);
            float[] end = point(to, pw, ph, w, h);
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.ABSOLUTE, start[0], Animation.ABSOLUTE, end[0],
                    Animation.ABSOLUTE, start[1], Animation.ABSOLUTE, end[1]);
            anim.setDuration(duration > 0 ? duration : 4000 + RANDOM.nextInt(4000));
            anim.setInterpolator(new LinearInterpolator());
            anim.setFillAfter(true);
            final boolean first = i == 0;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (first && listener != null) listener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Removing a child while the parent draws it is not allowed, so wait a frame.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            view.clearAnimation();
                            parent.removeView(view);
                        }
                    });
                    if (--running[0] == 0 && listener != null) listener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) listener.onAnimationRepeat(animation);
                }
            });
            view.startAnimation(anim);
        }
    }

    private static ViewGroup.LayoutParams layoutParams(ViewGroup parent, int w, int h) {
        if (parent instanceof FrameLayout) return new FrameLayout.LayoutParams(w, h);
        return new ViewGroup.MarginLayoutParams(w, h);
    }

    /**
     * Resolves RANDOM to a real side, never the side given as other.
     */
    private static Direction pick(Direction d, Direction other) {
        if (d != Direction.RANDOM && d != null) return d;
        Direction r;
        do {
            r = Direction.values()[RANDOM.nextInt(4)];
        } while (r == other);
        return r;
    }

    /**
     * A point just outside the given side of a pw x ph area, at a random place along that side.
     */
    private static float[] point(Direction side, int pw, int ph, int w, int h) {
        switch (side) {
            case TOP:
                return new float[]{RANDOM.nextInt(Math.max(1, pw - w)), -h};
            case BOTTOM:
                return new float[]{RANDOM.nextInt(Math.max(1, pw - w)), ph};
            case LEFT:
                return new float[]{-w, RANDOM.nextInt(Math.max(1, ph - h))};
            default:
                return new float[]{pw, RANDOM.nextInt(Math.max(1, ph - h))};
        }
    }
}
