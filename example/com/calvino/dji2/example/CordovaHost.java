package com.calvino.dji2.example;

import android.app.Activity;
import android.os.Looper;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Cordova host's part, run under Robolectric: an Activity with Cordova's interface and web
 * view, the plugin registered as a Cordova app's config.xml feature registers it. Each action
 * goes through PluginManager.exec as the JavaScript bridge sends it, and every PluginResult is
 * printed. Run by `mvn -Phost test -Dhost.actions='name [args]; name [args]' -Dhost.seconds=N`.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    public final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<Activity> controller;
    private CordovaWebViewImpl webView;
    private int callbacks = 0;

    public void start() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                String line = callbackId + " " + PluginResult.Status.values()[result.getStatus()]
                        + " " + result.getMessage();
                System.out.println(line);
                results.add(line);
                super.sendPluginResult(result, callbackId);
            }
        };
        List<PluginEntry> entries = new ArrayList<PluginEntry>();
        entries.add(new PluginEntry("dji2", "com.calvino.dji2.dji2", false));
        webView.init(cordova, entries, preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    /** Sends one action with its JSON args; returns its callback id. */
    public String exec(String action, String args) {
        String callbackId = "dji2" + (++callbacks);
        System.out.println(callbackId + " -> " + action + " " + args);
        webView.getPluginManager().exec("dji2", action, callbackId, args);
        return callbackId;
    }

    /** Keeps the main looper running for a while, so callbacks posted to it are delivered. */
    public void loop(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public void stop() {
        webView.handlePause(false);
        controller.pause();
        webView.handleDestroy();
        controller.stop().destroy();
    }

    @Test
    public void run() throws Exception {
        start();
        for (String command : System.getProperty("host.actions", "test []").split(";")) {
            String trimmed = command.trim();
            int space = trimmed.indexOf(' ');
            exec(space < 0 ? trimmed : trimmed.substring(0, space), space < 0 ? "[]" : trimmed.substring(space + 1).trim());
        }
        loop(1000L * Integer.parseInt(System.getProperty("host.seconds", "3")));
        stop();
    }
}
