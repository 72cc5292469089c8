/*
 * The picture's whole placement lives in one Matrix. fitImage resets it when the picture or the
 * view size changes, pinches scale it about the fingers' focus, and one-finger drags translate it.
 * After each pinch or drag, fixTranslation pulls the picture back into place and tells the
 * listener; zoom tracks the scale so it can be clamped and reported.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture starts fitted to the view and can be pinched to zoom (1x to 4x)
 * and dragged while zoomed. A listener hears every move.
 */
public class TouchImageView extends ImageView {
	public interface OnTouchImageViewListener {
		void onMove();
	}

	private static final float MIN_ZOOM = 1f, MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private float zoom = 1f;
	private final PointF last = new PointF();
	private boolean dragging;
	private ScaleGestureDetector scaleDetector;
	private OnTouchImageViewListener listener;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The requested factor is cut so zoom stays between 1 and 4: at zoom 3.5, a factor
				// of 1.5 would give 5.25, so target becomes 4 and the applied factor is 4 / 3.5,
				// about 1.14.
				float factor = detector.getScaleFactor();
				float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
				factor = target / zoom;
				zoom = target;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
		this.listener = listener;
	}

	public float getCurrentZoom() {
		return zoom;
	}

	public boolean isZoomed() {
		// A pinch that goes at or below 1 clamps zoom to exactly 1f, so this test turns false
		// again after zooming fully out.
		return zoom != 1f;
	}

	/**
	 * The part of the picture now visible, with the picture's sides at 0 and 1.
	 */
	public RectF getZoomedRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return new RectF(0, 0, 1, 1);
		// The inverse maps the view's rectangle into picture pixels. Dividing by the intrinsic
		// size turns it into fractions, and clamping trims the margin around a picture smaller
		// than the view.
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		RectF r = new RectF(0, 0, getWidth(), getHeight());
		inverse.mapRect(r);
		float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		return new RectF(clamp(r.left / w), clamp(r.top / h), clamp(r.right / w), clamp(r.bottom / h));
	}

	/**
	 * The point of the picture at the view's centre, with the picture's sides at 0 and 1.
	 */
	public PointF getScrollPosition() {
		RectF r = getZoomedRect();
		return new PointF(r.centerX(), r.centerY());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				dragging = true;
				// The parent is asked not to intercept, so a scrolling parent cannot take over the
				// drag or pinch until the finger lifts.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger ends the drag, so dropping back to one finger does not move the
				// picture; a new drag needs a new ACTION_DOWN.
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					fixTranslation();
				}
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				getParent().requestDisallowInterceptTouchEvent(false);
				// Any gesture that ends with the finger lifted at zoom 1 clicks, a drag included;
				// at any other zoom, lifting never clicks.
				if (event.getActionMasked() == MotionEvent.ACTION_UP && !isZoomed()) performClick();
				break;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** Fits the whole picture in the view, centred, at zoom 1. */
	private void fitImage() {
		Drawable d = getDrawable();
		// ImageView's constructor may call setImageDrawable before this class's fields are set, so
		// matrix can still be null here.
		if (matrix == null) return;
		matrix.reset();
		zoom = 1f;
		// Before layout the size is 0 and the matrix stays identity; onSizeChanged fits the
		// picture again once the view has a size.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Keeps the picture on screen: a side smaller than the view is centred, a larger one may not
	 * leave a gap at either edge.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
		if (listener != null) listener.onMove();
	}

	/**
	 * Gives the shift along one axis. In a view of 1000, a picture spanning 100 to 700 is
	 * narrower, so it moves by 400 / 2 - 100 = 100; a wider one spanning 50 to 1550 moves by -50
	 * to close the left gap.
	 */
	private static float fix(float start, float end, float viewSize) {
		float size = end - start;
		if (size <= viewSize) return (viewSize - size) / 2f - start;
		if (start > 0) return -start;
		if (end < viewSize) return viewSize - end;
		return 0;
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}
}
