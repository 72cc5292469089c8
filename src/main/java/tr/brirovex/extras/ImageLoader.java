package tr.brirovex.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from web addresses into ImageViews on background threads. Loaded pictures are
 * kept in a memory cache, so a recycled list row shows them again at once. When a view is asked
 * for a new address before an older load ends, the older picture is dropped.
 */
public class ImageLoader {
	/** Pictures are decoded down to about this many pixels on their longer side. */
	private static final int MAX_SIDE = 512;

	private final LruCache<String, Bitmap> cache;
	private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler main = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(kb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		if (imageView == null) return;
		wanted.put(imageView, url == null ? "" : url);
		Bitmap cached = (url == null || url.length() == 0) ? null : cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(null);
		if (url == null || url.length() == 0) return;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = download(url);
				if (b != null) {
					b = transform(b);
					cache.put(url, b);
				}
				final Bitmap result = b;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result != null && url.equals(wanted.get(imageView))) imageView.setImageBitmap(result);
					}
				});
			}
		});
	}

	/** The form a downloaded picture is shown and cached in; as it came here. */
	protected Bitmap transform(Bitmap source) {
		return source;
	}

	private static Bitmap download(String address) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(address).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setInstanceFollowRedirects(true);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
			}
			byte[] data = buf.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			int sample = 1;
			while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}
}
