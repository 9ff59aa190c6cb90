package com.logentries.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Replacement for the outside Logentries Android library, written from DJILogger's calls.
 * Lines are buffered in memory, saved to (and loaded back from) a file in the app's storage, and
 * uploaded over plain TCP to the line receiver named by the system property
 * {@code logentries.endpoint} ("host:port"), each as "&lt;token&gt; &lt;line&gt;\n".
 * Unset or unreachable, the lines stay saved on the device.
 */
public class AndroidLogger {

    private static final String FILE_NAME = "logentries_saved_logs.log";
    private static final int TIMEOUT_MS = 3000;

    private final File file;
    private final String token;
    private final List<String> buffer = new ArrayList<String>();
    private volatile boolean immediateUpload;

    private AndroidLogger(Context context, String token, boolean immediateUpload) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
        this.token = token;
        this.immediateUpload = immediateUpload;
    }

    public static AndroidLogger getLogger(Context context, String token, boolean immediateUpload) {
        return new AndroidLogger(context, token, immediateUpload);
    }

    public void setImmediateUpload(boolean immediateUpload) {
        this.immediateUpload = immediateUpload;
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void debug(String message) {
        log("DEBUG", message);
    }

    public void warn(String message) {
        log("WARN", message);
    }

    public void error(String message) {
        log("ERROR", message);
    }

    private void log(String level, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
        synchronized (this) {
            buffer.add(time + " " + level + " " + String.valueOf(message).replaceAll("[\r\n]+", " "));
        }
        if (immediateUpload) {
            new Thread(new Runnable() {
                public void run() {
                    uploadAllLogs();
                }
            }).start();
        }
    }

    /** Appends the buffered lines to the saved-logs file and empties the buffer. */
    public synchronized void saveLogs() {
        if (buffer.isEmpty()) {
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            for (String line : buffer) {
                out.write(line + "\n");
            }
            buffer.clear();
        } catch (IOException e) {
            // the lines stay buffered
        }
    }

    /** Moves the saved lines back into the buffer, ahead of newer ones; returns them. */
    public synchronized List<String> getSavedLogs() {
        List<String> saved = new ArrayList<String>();
        if (!file.exists()) {
            return saved;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                saved.add(line);
            }
        } catch (IOException e) {
            return new ArrayList<String>();
        }
        file.delete();
        buffer.addAll(0, saved);
        return saved;
    }

    /** Sends the saved and buffered lines; if they cannot be sent they are saved again. */
    public void uploadAllLogs() {
        List<String> lines;
        synchronized (this) {
            getSavedLogs();
            lines = new ArrayList<String>(buffer);
            buffer.clear();
        }
        if (lines.isEmpty() || send(lines)) {
            return;
        }
        synchronized (this) {
            buffer.addAll(0, lines);
            saveLogs();
        }
    }

    private boolean send(List<String> lines) {
        String endpoint = System.getProperty("logentries.endpoint");
        int colon = endpoint == null ? -1 : endpoint.lastIndexOf(':');
        if (colon < 0) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(endpoint.substring(0, colon),
                    Integer.parseInt(endpoint.substring(colon + 1).trim())), TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(token).append(' ').append(line).append('\n');
            }
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
