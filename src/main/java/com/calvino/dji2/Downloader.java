/*
 * Turns the camera's callback-based media calls into one blocking worker: downloadImages and
 * downloadSingleImage each claim a shared flag under the object's lock, so at most one worker
 * runs, then start it on a new thread. The worker reads the media list, keeps the JPG entries
 * ahead of the initial count and fetches each in turn, every camera call made blocking by a
 * one-count latch with a timeout. Uploader uses sessionFolder, sendImageEvent and PART to find and
 * announce the same files.
 */
package com.calvino.dji2;

import android.os.Environment;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.api.media.DJIMediaTypeDef.MediaType;
import dji.sdk.interfaces.DJIMediaFetchCallBack;
import dji.sdk.interfaces.DJIReceivedFileDataCallBack;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the photos the camera took since a mission began into the session's folder,
 * <external storage>/dji2/<session>/, sending an imageDownloaded event for each one.
 */
public class Downloader {
    /** A file being downloaded carries this suffix until it is whole. */
    static final String PART = ".part";
    // The camera's media list retries for up to about 50 s; a file gets as long.
    private static final int TIMEOUT_SECONDS = 60;

    private DJILogger LOGGER = DJILogger.getLogger();
    /**
     * Set by initialize; download builds the folder path from it, so initialize must run before
     * any download.
     */
    private String session;
    private CallbackContext imageCallback;
    /**
     * Touched only inside the synchronized methods below, so the worker thread and the callers see
     * one value.
     */
    private boolean downloading = false;

    /**
     * For session "s1" this is <external storage>/dji2/s1; the folder is not created here.
     */
    static File sessionFolder(String session) {
        return new File(new File(Environment.getExternalStorageDirectory(), "dji2"), session);
    }

    /** Sends {"name":name,"session":session,"file":file} to the image callback, keeping it. */
    static void sendImageEvent(CallbackContext callback, String name, String session, String file) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("session", session);
            event.put("file", file);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
            // Keeping the callback lets one JavaScript callback take every later event, not only
            // the first.
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        } catch (JSONException e) {
        }
    }

    public void initialize(String session) {
        this.session = session;
    }

    public void registerImageCallback(CallbackContext callbackContext) {
        imageCallback = callbackContext;
    }

    public synchronized boolean isDownloading() {
        return downloading;
    }

    /**
     * Checks and sets the flag in one locked step, so two racing callers cannot both start a
     * worker.
     */
    private synchronized boolean startDownloading() {
        if (downloading) {
            return false;
        }
        downloading = true;
        return true;
    }

    private synchronized void stopDownloading() {
        downloading = false;
    }

    /**
     * Downloads every photo taken since the camera held initialCount media. Rejects with false
     * while another download runs, and with true when this one failed and should be retried.
     */
    public Promise downloadImages(final int initialCount) {
        final Deferred deferred = new DeferredObject();
        // Rejecting with false tells the caller nothing was tried, as opposed to the true of a
        // failed run.
        if (!startDownloading()) {
            deferred.reject(false);
            return deferred.promise();
        }
        // A thread of its own, since download can block up to 60 s on each camera call.
        new Thread() {
            @Override
            public void run() {
                boolean done = download(initialCount, false);
                // Cleared before the promise settles, so a handler that starts the next download
                // at once is not refused.
                stopDownloading();
                if (done) {
                    deferred.resolve(true);
                } else {
                    deferred.reject(true);
                }
            }
        }.start();
        return deferred.promise();
    }

    /** Downloads only the newest photo taken since the camera held initialCount media. */
    public void downloadSingleImage(final int initialCount) {
        if (!startDownloading()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                download(initialCount, true);
                stopDownloading();
            }
        }.start();
    }

    private boolean download(int initialCount, boolean newestOnly) {
        List<DJIMedia> media = fetchMediaList();
        if (media == null) {
            return false;
        }
        // The camera lists its media newest first, so those taken since the count lead the list.
        List<DJIMedia> photos = new ArrayList<DJIMedia>();
        // With 10 media and initialCount 7, indexes 0 to 2 are new; adding each at the front
        // reverses them, so the list runs oldest first and the newest JPG ends last. An
        // initialCount at or above the list size selects nothing.
        for (int i = 0; i < media.size() - initialCount; i++) {
            if (media.get(i).mediaType == MediaType.MediaTypeJPG) {
                photos.add(0, media.get(i));
            }
        }
        if (newestOnly && photos.size() > 1) {
            // The last element is the newest photo because of the reversal above.
            photos = photos.subList(photos.size() - 1, photos.size());
        }
        LOGGER.info("Downloading " + photos.size() + " images for session " + session);
        File folder = sessionFolder(session);
        // Its result is not checked; a folder that exists already is fine, and one that cannot be
        // made surfaces as a failed write.
        folder.mkdirs();
        for (DJIMedia photo : photos) {
            if (!fetch(photo, folder)) {
                return false;
            }
        }
        return true;
    }

    /** The camera's media list, newest first; null when it could not be read. */
    private List<DJIMedia> fetchMediaList() {
        // Filled by the callback, possibly on another thread; the latch orders those writes before
        // await returns.
        final List<DJIMedia> list = new ArrayList<DJIMedia>();
        final boolean[] read = {false};
        final CountDownLatch latch = new CountDownLatch(1);
        DJIDrone.getDjiCamera().fetchMediaList(new DJIMediaFetchCallBack() {
            @Override
            public void onResult(List<DJIMedia> mList, DJIError mError) {
                // -12 means the card holds no media.
                if (mError.errorCode == 0 || mError.errorCode == -12) {
                    list.addAll(mList);
                    read[0] = true;
                } else {
                    LOGGER.error("Camera Error: fetchMediaList failed, errorCode = " + mError.errorCode);
                }
                latch.countDown();
            }
        });
        return await(latch) && read[0] ? list : null;
    }

    private boolean fetch(DJIMedia photo, File folder) {
        final String name = photo.fileName;
        File part = new File(folder, name + PART);
        final boolean[] whole = {false};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            final OutputStream out = new FileOutputStream(part);
            try {
                DJIDrone.getDjiCamera().fetchMediaData(photo, new DJIReceivedFileDataCallBack() {
                    @Override
                    public void onResult(byte[] buffer, int size, int progress, DJIError mError) {
                        // Counts down with whole still false, so the part is deleted below.
                        if (mError.errorCode != 0) {
                            LOGGER.error("Camera Error: fetchMediaData of " + name + " failed, errorCode = " + mError.errorCode);
                            latch.countDown();
                            return;
                        }
                        try {
                            // Only the first size bytes of each chunk belong to the file.
                            out.write(buffer, 0, size);
                        } catch (IOException e) {
                            latch.countDown();
                            return;
                        }
                        if (progress >= 100) {
                            whole[0] = true;
                            latch.countDown();
                        }
                    }
                });
                await(latch);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LOGGER.error("Could not write " + part + ": " + e.getMessage());
        }
        // Only a complete file gets the camera's name; otherwise the part is removed and the run
        // fails.
        if (!whole[0] || !part.renameTo(new File(folder, name))) {
            part.delete();
            return false;
        }
        // Sent only after the rename, so the event always names a file that is whole.
        sendImageEvent(imageCallback, "imageDownloaded", session, name);
        return true;
    }

    private static boolean await(CountDownLatch latch) {
        try {
            return latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
