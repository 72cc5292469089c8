package tr.brirovex.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a picked photo with a square frame that the user drags into place. "Use" saves the framed
 * part as a JPEG in the app's cache folder, sets output_path and output_uri to it and closes; any
 * other way of closing leaves output_uri null.
 */
public class MyCropImageDialog extends Dialog {
	public Uri output_uri;
	public String output_path;

	private final Activity activity;
	private final Bitmap source;
	private final CropView cropView;

	public MyCropImageDialog(Activity activity, Uri photo) {
		super(activity, android.R.style.Theme_Black_NoTitleBar);
		this.activity = activity;
		setContentView(R.layout._a_my_crop_image_dialog);
		source = decode(activity, photo);
		cropView = new CropView(activity, source);
		((FrameLayout) findViewById(R.id.crop_area)).addView(cropView);
		findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				dismiss();
			}
		});
	}

	private void save() {
		if (source == null) return;
		Rect r = cropView.cropRect();
		Bitmap cropped = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
		File file = new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			output_path = file.getAbsolutePath();
			output_uri = Uri.fromFile(file);
		} catch (Exception e) {
			output_path = null;
			output_uri = null;
		}
	}

	/** Decodes the photo, scaled down by powers of two to at most 2048 px a side; null if it can't be read. */
	private static Bitmap decode(Context context, Uri photo) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (InputStream in = context.getContentResolver().openInputStream(photo)) {
				BitmapFactory.decodeStream(in, null, o);
			}
			o.inSampleSize = 1;
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2048) o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			try (InputStream in = context.getContentResolver().openInputStream(photo)) {
				return BitmapFactory.decodeStream(in, null, o);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Draws the photo fitted into the view and a square frame (as large as the photo allows) that follows the finger. */
	static class CropView extends View {
		private final Bitmap bitmap;
		private final RectF fit = new RectF(), frame = new RectF();
		private final Paint shade = new Paint(), border = new Paint();
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			shade.setColor(0x99000000);
			border.setColor(Color.WHITE);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(3);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (bitmap == null || w == 0 || h == 0) return;
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
			fit.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
			float side = Math.min(bw, bh);
			frame.set(fit.centerX() - side / 2, fit.centerY() - side / 2, fit.centerX() + side / 2, fit.centerY() + side / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null || fit.isEmpty()) return;
			canvas.drawBitmap(bitmap, null, fit, null);
			canvas.drawRect(fit.left, fit.top, fit.right, frame.top, shade);
			canvas.drawRect(fit.left, frame.bottom, fit.right, fit.bottom, shade);
			canvas.drawRect(fit.left, frame.top, frame.left, frame.bottom, shade);
			canvas.drawRect(frame.right, frame.top, fit.right, frame.bottom, shade);
			canvas.drawRect(frame, border);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = Math.max(fit.left - frame.left, Math.min(fit.right - frame.right, e.getX() - lastX));
				float dy = Math.max(fit.top - frame.top, Math.min(fit.bottom - frame.bottom, e.getY() - lastY));
				frame.offset(dx, dy);
				invalidate();
			}
			lastX = e.getX();
			lastY = e.getY();
			return true;
		}

		/** The frame in the photo's pixels; the centred square while the view has not been laid out. */
		Rect cropRect() {
			int w = bitmap.getWidth(), h = bitmap.getHeight(), side = Math.min(w, h);
			if (fit.isEmpty()) return new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
			float scale = w / fit.width();
			int left = Math.round((frame.left - fit.left) * scale), top = Math.round((frame.top - fit.top) * scale);
			left = Math.max(0, Math.min(w - side, left));
			top = Math.max(0, Math.min(h - side, top));
			return new Rect(left, top, left + side, top + side);
		}
	}
}
