/*
 * Works on the folders Downloader fills: a session's images are the regular files in its folder
 * whose names lack the .part suffix, taken in name order. uploadPreviousSession sends them one at
 * a time, checkForUploads lists the sessions that still hold any, and deleteAllImages drops them
 * unsent. The server address is read at each upload call, not stored.
 */
package com.calvino.dji2;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Uploads a session's images from its folder to the upload server (system property
 * dji2.upload.url), one PUT of <url>/<session>/<file> each, removing each image once stored and
 * sending an imageUploaded event.
 */
public class Uploader {
    private DJILogger LOGGER = DJILogger.getLogger();
    private CallbackContext imageCallback;

    public void initialize(String session) {
        Downloader.sessionFolder(session).mkdirs();
    }

    public void registerImageCallback(CallbackContext callbackContext) {
        imageCallback = callbackContext;
    }

    /** Throws when no upload server is set or an image could not be stored; the rest stay. */
    public void uploadPreviousSession(String session) throws IOException {
        String url = System.getProperty("dji2.upload.url");
        if (url == null || url.isEmpty()) {
            throw new IOException("No upload server set (dji2.upload.url).");
        }
        File folder = Downloader.sessionFolder(session);
        for (File image : images(folder)) {
            LOGGER.info("Uploading " + image);
            // For session "day 1" and image "p.jpg" the path added to the server address is
            // /day%201/p.jpg.
            put(url + "/" + encode(session) + "/" + encode(image.getName()), image);
            // Reached only after put returned, meaning a 2xx answer; when put throws, this image
            // is neither deleted nor announced.
            image.delete();
            Downloader.sendImageEvent(imageCallback, "imageUploaded", session, image.getName());
        }
        // Removing a folder succeeds only once it is empty, so a leftover part file keeps it.
        folder.delete();
    }

    /** Answers the ids of the sessions whose folders still hold images. */
    public void checkForUploads(CallbackContext callbackContext) {
        JSONArray sessions = new JSONArray();
        File[] folders = Downloader.sessionFolder("").listFiles();
        if (folders != null) {
            // listFiles gives no set order, so sorting keeps the answer in name order.
            Arrays.sort(folders);
            for (File folder : folders) {
                // A folder holding only part files or subfolders is left out.
                if (images(folder).length > 0) {
                    sessions.put(folder.getName());
                }
            }
        }
        callbackContext.success(sessions);
    }

    public void deleteAllImages(String session) {
        File folder = Downloader.sessionFolder(session);
        for (File image : images(folder)) {
            image.delete();
        }
        folder.delete();
        LOGGER.info("Deleted images of session " + session);
    }

    /** The whole images in a folder, by name; none when it is no folder. */
    private static File[] images(File folder) {
        File[] images = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !file.getName().endsWith(Downloader.PART);
            }
        });
        // listFiles answers null when the path is not a folder or cannot be read.
        if (images == null) {
            return new File[0];
        }
        Arrays.sort(images);
        return images;
    }

    private static String encode(String segment) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as +, which a path would read literally; a real + is already
        // %2B, so only spaces turn into %20.
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    private static void put(String url, File image) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // Streams the body with a known length instead of buffering the whole file.
            conn.setFixedLengthStreamingMode(image.length());
            try (InputStream in = new FileInputStream(image); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            int code = conn.getResponseCode();
            // Any answer outside 200 to 299, such as 404, throws after the body was sent.
            if (code / 100 != 2) {
                throw new IOException("Upload of " + image.getName() + " answered HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }
}
