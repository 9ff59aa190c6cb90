/*
 * A mutable record of one camera file, with public fields and no checks on what is stored.
 */
package dji.sdk.api.media;

import android.graphics.Bitmap;

import dji.sdk.api.media.DJIMediaTypeDef.MediaType;

/** One file in the camera's listing; thumbnail is null until fetched. */
public class DJIMedia {
    public String fileName;
    public String createTime;
    public long fileSize;
    public MediaType mediaType;
    public String mediaURL;
    public Bitmap thumbnail;

    /**
     * Values, nulls included, are stored as given. thumbnail is left unset; JPGThumbnail or
     * MP4Thumbnail can build one from a URL such as mediaURL.
     */
    public DJIMedia(String fileName, String createTime, long fileSize, MediaType mediaType, String mediaURL) {
        this.fileName = fileName;
        this.createTime = createTime;
        this.fileSize = fileSize;
        this.mediaType = mediaType;
        this.mediaURL = mediaURL;
    }
}
