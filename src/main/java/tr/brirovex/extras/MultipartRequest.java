package tr.brirovex.extras;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends text fields and files to a URL as one multipart/form-data POST (the way a browser form
 * with a file input does) and hands back the reply body. Call it off the main thread.
 */
public class MultipartRequest {
	private static final String CRLF = "\r\n";
	private final List<String[]> strings = new ArrayList<String[]>();
	private final List<String[]> files = new ArrayList<String[]>();

	public MultipartRequest(Context context) {
	}

	public void addString(String name, String value) {
		strings.add(new String[]{name, value == null ? "" : value});
	}

	/** Adds the file at path as field name, sent under fileName. */
	public void addFile(String name, String path, String fileName) {
		files.add(new String[]{name, path, fileName});
	}

	/** Returns the reply body, or null when the file can't be read or the request fails. */
	public String execute(String url) {
		String boundary = "----Boundary" + System.currentTimeMillis();
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000);
			c.setDoOutput(true);
			c.setUseCaches(false);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream raw = c.getOutputStream(); DataOutputStream out = new DataOutputStream(raw)) {
				for (String[] s : strings) {
					out.write(("--" + boundary + CRLF
							+ "Content-Disposition: form-data; name=\"" + s[0] + "\"" + CRLF
							+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF).getBytes("UTF-8"));
					out.write(s[1].getBytes("UTF-8"));
					out.write(CRLF.getBytes("UTF-8"));
				}
				for (String[] f : files) {
					String type = URLConnection.guessContentTypeFromName(f[2]);
					out.write(("--" + boundary + CRLF
							+ "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + f[2] + "\"" + CRLF
							+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF).getBytes("UTF-8"));
					try (InputStream in = new FileInputStream(new File(f[1]))) {
						byte[] b = new byte[8192];
						for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
					}
					out.write(CRLF.getBytes("UTF-8"));
				}
				out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
				out.flush();
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
				return buf.toString("UTF-8");
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}
}
