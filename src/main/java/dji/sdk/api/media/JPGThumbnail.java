package dji.sdk.api.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thumbnail of a JPG on the camera: fetches the file over the camera's HTTP side and decodes it
 * at a reduced size, the long side at least SIZE pixels. Null when the file cannot be had.
 */
public class JPGThumbnail {
	public static final int SIZE = 160;

	public static Bitmap getThumbnailBitmap(String url) {
		byte[] data = fetch(url);
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (side / (opts.inSampleSize * 2) >= SIZE) {
			opts.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** The file's bytes, or null on a non-200 answer or an error. */
	static byte[] fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
