package dji.sdk.api.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Thumbnail of a video on the camera: Android's retriever reads the file over the camera's HTTP
 * side and gives its first frame, scaled so the long side is JPGThumbnail.SIZE pixels. Null when
 * no frame can be had.
 */
public class MP4Thumbnail {

	public static Bitmap getThumbnailBitmap(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			Bitmap frame = retriever.getFrameAtTime();
			if (frame == null) {
				return null;
			}
			float scale = (float) JPGThumbnail.SIZE / Math.max(frame.getWidth(), frame.getHeight());
			if (scale >= 1) {
				return frame;
			}
			return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
					Math.max(1, Math.round(frame.getHeight() * scale)), true);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
