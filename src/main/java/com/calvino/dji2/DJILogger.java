/*
 * Process-wide logger that prefixes each message with any user and session and writes it both to a
 * java.util.logging console logger and to an AndroidLogger. initialize must run before any logging
 * call, because both loggers are created there. It also schedules uploadAllLogs every ten seconds
 * on one background thread. onPause and the scheduled task both change logsSaved, and both are
 * synchronized.
 */
package com.calvino.dji2;

import android.content.Context;

import com.logentries.android.AndroidLogger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DJILogger {

    /**
     * Eager singleton, so getLogger returns this same instance every time.
     */
    private static final DJILogger instance = new DJILogger();

    private Logger consoleLogger;
    private AndroidLogger androidLogger;
    private String username = null;
    private String sessionId = null;
    private String logPrefix;
    private boolean logsSaved = false;
    private Context context;
    /**
     * A single thread with a fixed delay, so scheduled runs never overlap.
     */
    private final ScheduledThreadPoolExecutor executor_ = new ScheduledThreadPoolExecutor(1);

    private DJILogger() {
    }

    public static DJILogger getLogger() {
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;
        logPrefix = "DJI: ";
        consoleLogger = Logger.getLogger("DJI");
        androidLogger = AndroidLogger.getLogger(context, "YOUR_LOGENTRIES_TOKEN", false);
        androidLogger.setImmediateUpload(false);
        
        //upload the logs every ten seconds
        executor_.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
              uploadAllLogs();
            }
          }, 0L, 10L, TimeUnit.SECONDS);
    }

    /**
     * Either order of setSessionId and setUsername ends with the same prefix, for example "User:
     * name, Session: id, DJI: ".
     */
    public void setSessionId(String id) {
        sessionId = id;
        if (username == null) {
            logPrefix = "Session: " + id + " DJI: ";
        } else {
            logPrefix = "User: " + username + ", Session: " + id + ", DJI: ";
        }
    }

    public void setUsername(String name) {
        username = name;
        if (sessionId == null) {
            logPrefix = "User: " + name + " DJI: ";
        } else {
            logPrefix = "User: " + name + ", Session: " + sessionId + ", DJI: ";
        }
    }

    public void info(String message) {
        consoleLogger.log(Level.INFO, logPrefix + message);
        androidLogger.info(logPrefix + message);
    }

    public void debug(String message) {
        consoleLogger.log(Level.CONFIG, logPrefix + message);
        androidLogger.debug(logPrefix + message);
    }

    public void error(String message) {
        consoleLogger.log(Level.SEVERE, logPrefix + message);
        androidLogger.error(logPrefix + message);
    }

    public void warn(String message) {
        consoleLogger.log(Level.WARNING, logPrefix + message);
        androidLogger.warn(logPrefix + message);
    }

    // Alternates between saving logs to disk and loading them back; uploads only
    // when not connected to the drone's network
    public synchronized void uploadAllLogs() {
        // Since each tick flips logsSaved and only a loading tick can upload, uploads happen at
        // most every other tick, about every 20 seconds. Quotes are stripped from the network name
        // before the "Phantom" check.
        try {
            String networkName = DDConnectionManager.getConnectionManager().getCurrentNetwork();
            
            if (logsSaved){
                consoleLogger.log(Level.INFO, logPrefix + "Loading saved logs from disk.");

                androidLogger.getSavedLogs();

                logsSaved = false;
            }else {
                logsSaved = true;
                consoleLogger.log(Level.INFO, logPrefix + "Saving logs to disk.");
                androidLogger.saveLogs();
            }

            if (!logsSaved && !networkName.replace("\"", "").contains("Phantom")) {
                 consoleLogger.log(Level.INFO, logPrefix + "Uploading saved logs.");
                androidLogger.uploadAllLogs();
            }
        } catch (RuntimeException e) {
            //logger or connection manager not available; do nothing
        }

    }

    /**
     * Setting logsSaved means the next scheduled tick loads the saved logs and may upload them,
     * rather than saving again.
     */
    public synchronized void onPause() {
        try {
             logsSaved = true;
             consoleLogger.log(Level.INFO, logPrefix + "Saving logs to disk.");
            androidLogger.saveLogs();
        } catch (RuntimeException e) {
            //logger not available; do nothing
        }

    }
}
