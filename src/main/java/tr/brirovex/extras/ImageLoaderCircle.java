package tr.brirovex.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * An ImageLoader that shows each picture cropped to a circle: the centre square of the picture
 * with the corners outside the circle left transparent.
 */
public class ImageLoaderCircle extends ImageLoader {
	public ImageLoaderCircle(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(Bitmap source) {
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		m.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
		shader.setLocalMatrix(m);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(out).drawCircle(side / 2f, side / 2f, side / 2f, paint);
		return out;
	}
}
