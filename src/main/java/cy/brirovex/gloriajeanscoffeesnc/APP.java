/*
 * Holds the app-wide state that screens read through static fields, plus the helpers they share.
 * onCreate runs first: it sets up Fresco, derives the backend addresses, picks the language id and
 * restores the signed-in user from shared preferences, so the statics keep their defaults until it
 * has run. Screens post forms with post1 or post2, encode and decode values with base64Encode and
 * base64Decode, and report outcomes with show_status.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.CountryItem;

/**
 * The Application: the state and helpers that every screen reads. path and online come from the
 * backend_url setting (string resource), which the system property backend.url overrides.
 */
public class APP extends Application {
	public static String path, online;
	public static USER main_user;
	/**
	 * "1" for Turkish, "2" otherwise; onCreate recomputes it from the default locale.
	 */
	public static String language_id = "2";
	public static String android_id = "", device_id = "";
	public static String welcome = "yes";
	public static String package_name;
	public static String file_prefix = "photos";
	public static Typeface type2 = Typeface.DEFAULT_BOLD;
	public static ArrayList<CountryItem> countries = new ArrayList<>();
	public static SharedPreferences myPrefs;
	/**
	 * Editor of myPrefs, made once in onCreate and shared; nothing is stored until a caller
	 * commits or applies it.
	 */
	public static SharedPreferences.Editor e;

	/** Videos on the intro and main screens play in a loop, muted. */
	public static final MediaPlayer.OnPreparedListener PreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.setLooping(true);
			mp.setVolume(0f, 0f);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Images are held in Java buffers and transcoded in Java: the native memory chunks and
		// transcoder need libraries that only devices have.
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
		// A backend.url system property, when set, replaces the resource value; online is that
		// base with /online.php appended.
		String base = System.getProperty("backend.url", getString(R.string.backend_url));
		path = base;
		online = base + "/online.php";
		package_name = getPackageName();
		language_id = Locale.getDefault().getLanguage().equals("tr") ? "1" : "2";
		myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		e = myPrefs.edit();
		String json = myPrefs.getString("USER", null);
		// No stored USER string leaves main_user null; otherwise Gson turns the JSON back into a
		// USER.
		main_user = json == null ? null : new Gson().fromJson(json, USER.class);
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Null from settings becomes an empty string, so callers never get null.
		return id == null ? "" : id;
	}

	public static String base64Encode(String text) {
		// Null gives ""; otherwise the UTF-8 bytes are encoded without line breaks, e.g. "A" gives
		// "QQ==".
		if (text == null) return "";
		return Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String base64Decode(String text) {
		if (text == null) return "";
		try {
			// Malformed input makes decode throw IllegalArgumentException, which also gives "".
			return new String(Base64.decode(text, Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return "";
		}
	}

	/** POSTs the form to url and returns the reply body, or null when the request fails. */
	public static String post2(List<? extends NameValuePair> params, String url) {
		List<Pair<String, String>> pairs = new ArrayList<>();
		// Keeps the order of the pairs and leaves building and sending the request to post1.
		for (NameValuePair p : params) pairs.add(new Pair<>(p.getName(), p.getValue()));
		return post1(pairs, url);
	}

	public static String post1(List<Pair<String, String>> params, String url) {
		try {
			StringBuilder body = new StringBuilder();
			for (Pair<String, String> p : params) {
				// Form body: pairs joined by &, keys and values URL-encoded as UTF-8, null values
				// sent empty; a=1 and b="x y" give a=1&b=x+y.
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(p.first, "UTF-8")).append('=')
						.append(URLEncoder.encode(p.second == null ? "" : p.second, "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// Any status other than 200 gives null without reading the body.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				// Reads 8 KB chunks until the stream ends and decodes the whole reply as UTF-8
				// once, so characters split across chunks stay whole.
				for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
				return buf.toString("UTF-8");
			}
		} catch (Exception ex) {
			// Any exception, e.g. a bad URL, a timeout or an I/O error, gives null, as a non-200
			// reply does.
			return null;
		}
	}

	/** The text of the first element named tag anywhere in the document, "" when there is none. */
	public static String getElement(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		// getTextContent joins the text of all descendants of that element.
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
	}

	public static boolean isValidEmail(CharSequence mail) {
		return mail != null && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
	}

	/** Milliseconds as m:ss. */
	public static String parseTime(long millis) {
		long s = millis / 1000;
		// Seconds are floored and minutes are not capped: 125000 ms is 125 s, shown as 2:05;
		// 3725000 ms gives 62:05.
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	public static String formatFigureTwoPlaces(double value) {
		// Locale.US keeps a dot as the decimal separator whatever the device language: 3.456 gives
		// 3.46.
		return String.format(Locale.US, "%.2f", value);
	}

	/** A status panel: 0 success, 1 error, 2 warning, 3 information. A tap closes it. */
	public static Dialog show_status(Context context, int type, String message) {
		final Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setGravity(Gravity.CENTER);
		// Icon, colour and title are picked together from type; any value other than 0, 1 or 2
		// gets the information set.
		int icon = type == 0 ? R.drawable.s_success : type == 1 ? R.drawable.s_error : type == 2 ? R.drawable.s_warning : R.drawable.icon_info1;
		int colour = type == 0 ? R.color.a_success11 : type == 1 ? R.color.a_error11 : type == 2 ? R.color.a_warning11 : R.color.a_orange21;
		int title = type == 0 ? R.string.s_basarili : type == 1 ? R.string.s_hata : type == 2 ? R.string.s_uyari : R.string.s_bilgi;
		lay.setBackgroundColor(context.getResources().getColor(colour));
		ImageView img = new ImageView(context);
		img.setImageResource(icon);
		lay.addView(img);
		TextView tv_title = new TextView(context);
		tv_title.setText(title);
		tv_title.setTextSize(20);
		lay.addView(tv_title);
		TextView tv_message = new TextView(context);
		tv_message.setText(message);
		tv_message.setGravity(Gravity.CENTER);
		lay.addView(tv_message);
		// The listener covers the whole panel, so a tap anywhere dismisses it.
		lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.setContentView(lay);
		d.show();
		return d;
	}

	public static void show_status_with_dismiss(Context context, int type, String message, DialogInterface.OnDismissListener listener) {
		// The panel is shown before the listener is attached; the listener runs when a tap
		// dismisses it.
		show_status(context, type, message).setOnDismissListener(listener);
	}
}
