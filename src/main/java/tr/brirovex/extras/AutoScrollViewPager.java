/*
 * Paging runs as one Runnable posted on a main-looper Handler: each tick advances one page and
 * reposts itself, and startAutoScroll begins the chain. Window detach and attach stop and resume
 * it. A touch only sets a flag that the tick reads, so the timer keeps going under a finger.
 * setScrollDurationFactor swaps the pager's Scroller by reflection.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves to the next page every interval milliseconds once started, wrapping
 * from the last page to the first. A touch pauses it until the finger lifts.
 */
public class AutoScrollViewPager extends ViewPager {
	private long interval = 1500;
	private boolean running, pausedByTouch;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DurationScroller scroller;

	/**
	 * Each tick reposts itself even when it skips the move (one page, no adapter, or a held
	 * touch), so paging resumes on its own; on page 2 of 3, (2 + 1) % 3 gives 0, back to the
	 * first.
	 */
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			PagerAdapter adapter = getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			if (count > 1 && !pausedByTouch) {
				setCurrentItem((getCurrentItem() + 1) % count, true);
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void startAutoScroll() {
		startAutoScroll((int) interval);
	}

	/** Starts paging; the first move comes after delayMillis. */
	public void startAutoScroll(int delayMillis) {
		running = true;
		// Dropping any queued tick first keeps a second call from starting a parallel chain that
		// would page twice as often.
		handler.removeCallbacks(next);
		handler.postDelayed(next, delayMillis);
	}

	/**
	 * Makes the slide between pages last factor times as long as a plain ViewPager's.
	 */
	public void setScrollDurationFactor(double factor) {
		if (scroller == null) {
			try {
				// ViewPager's private scroller and interpolator are reached by reflection, and
				// only once; if either field is missing the method returns and slides keep their
				// usual length.
				Field field = ViewPager.class.getDeclaredField("mScroller");
				field.setAccessible(true);
				Field interp = ViewPager.class.getDeclaredField("sInterpolator");
				interp.setAccessible(true);
				scroller = new DurationScroller(getContext(), (Interpolator) interp.get(null));
				field.set(this, scroller);
			} catch (Exception e) {
				return;
			}
		}
		scroller.factor = factor;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reading the touch here, before the pager or its children handle it, pauses paging even
		// when a child consumes the gesture.
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			pausedByTouch = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pausedByTouch = false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(next);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The queued tick was dropped on detach, so a started pager waits one full interval after
		// reattaching before it moves again.
		if (running) {
			handler.removeCallbacks(next);
			handler.postDelayed(next, interval);
		}
	}

	private static class DurationScroller extends Scroller {
		double factor = 1;

		DurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
