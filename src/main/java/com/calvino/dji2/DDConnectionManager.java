package com.calvino.dji2;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the phone between the drone's network and the one it was on before. Drone networks are
 * those whose SSID starts with "Phantom".
 */
public class DDConnectionManager {
    private static final DDConnectionManager instance = new DDConnectionManager();
    private static final String PHANTOM_PREFIX = "Phantom";

    private DJILogger LOGGER = DJILogger.getLogger();
    private Context context;
    private WifiManager wifiManager;
    private Connection connection;
    private volatile int originalNetworkId = -1;
    private volatile String droneSSID = null;
    // Set when the app is paused on the drone's network; cleared when it leaves it on purpose.
    private volatile boolean returnToDroneOnResume = false;

    public static DDConnectionManager getConnectionManager() {
        return instance;
    }

    /** type 0 is a Wi-Fi connection, the only kind there is. */
    public void initialize(Context context, CordovaInterface cordova, int type) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (type != 0) {
            LOGGER.warn("Unknown connection type " + type + ", using Wi-Fi.");
        }
        connection = new WiFiConnection();
        originalNetworkId = -1;
        droneSSID = null;
        returnToDroneOnResume = false;
    }

    /** Records the network the phone is on, unless it is a drone's, to return to after the flight. */
    public void initializeDJI() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1 && !connectedToPhantom()) {
            originalNetworkId = info.getNetworkId();
            LOGGER.info("Original network is " + getCurrentNetwork());
        }
    }

    public boolean connectedToPhantom() {
        return isPhantom(getCurrentNetwork());
    }

    /** The SSID as Android gives it (in quotes), or null without a connection. */
    public String getCurrentNetwork() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    private static boolean isPhantom(String ssid) {
        return ssid != null && ssid.replace("\"", "").startsWith(PHANTOM_PREFIX);
    }

    /** ssids holds {"SSID":…} objects; true when one of them is a configured network. */
    public boolean connect(JSONArray ssids) {
        try {
            return connection.connect(ssids, context);
        } catch (JSONException e) {
            LOGGER.error("Invalid SSID list: " + e.getMessage());
            return false;
        }
    }

    /** Answers [{"SSID":"Phantom_…"}, …] for the drone networks in the last scan. */
    public void getNearbyDrones(CallbackContext callbackContext, boolean djiInitialized) {
        if (!djiInitialized) {
            callbackContext.error("DJI is not initialized.");
            return;
        }
        wifiManager.startScan();
        Set<String> ssids = new LinkedHashSet<String>();
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult result : results == null ? new ArrayList<ScanResult>() : results) {
            if (isPhantom(result.SSID)) {
                ssids.add(result.SSID);
            }
        }
        JSONArray drones = new JSONArray();
        try {
            for (String ssid : ssids) {
                drones.put(new JSONObject().put("SSID", ssid));
            }
        } catch (JSONException e) {
        }
        LOGGER.info("Nearby drones: " + drones);
        callbackContext.success(drones);
    }

    public void connectToDrone(String ssid) {
        droneSSID = ssid;
        LOGGER.info("Connecting to drone " + ssid);
        connectTo(ssid);
    }

    private boolean connectTo(String ssid) {
        try {
            return connect(new JSONArray().put(new JSONObject().put("SSID", ssid)));
        } catch (JSONException e) {
            return false;
        }
    }

    /** Goes back to the drone chosen in connectToDrone; true when the phone is or will be on it. */
    public boolean reconnectToDrone() {
        if (droneSSID == null) {
            LOGGER.warn("No drone chosen to reconnect to.");
            return false;
        }
        String current = getCurrentNetwork();
        if (current != null && current.replace("\"", "").equals(droneSSID)) {
            return true;
        }
        return connectTo(droneSSID);
    }

    public void verifyDroneConnection() {
        connection.verifyDroneConnection(context);
    }

    /** Disables the other drone networks, so the phone does not move to another drone. */
    public void disablePhantomNetworks() {
        String current = getCurrentNetwork();
        for (WifiConfiguration config : configuredNetworks()) {
            if (isPhantom(config.SSID) && !config.SSID.equals(current)) {
                wifiManager.disableNetwork(config.networkId);
            }
        }
    }

    /** Forgets every drone network, so the phone does not join one after the flight. */
    public void removePhantomNetworks() {
        for (WifiConfiguration config : configuredNetworks()) {
            if (isPhantom(config.SSID)) {
                wifiManager.removeNetwork(config.networkId);
            }
        }
        wifiManager.saveConfiguration();
    }

    private List<WifiConfiguration> configuredNetworks() {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        return configs == null ? new ArrayList<WifiConfiguration>() : configs;
    }

    public void connectToOriginalNetwork() {
        returnToDroneOnResume = false;
        if (originalNetworkId == -1) {
            LOGGER.warn("No original network to return to.");
            return;
        }
        LOGGER.info("Returning to the original network.");
        wifiManager.enableNetwork(originalNetworkId, true);
        wifiManager.reconnect();
    }

    /** The flight is over: the drone is no longer wanted. */
    public void release() {
        droneSSID = null;
        returnToDroneOnResume = false;
    }

    public void onPause() {
        returnToDroneOnResume = droneSSID != null && connectedToPhantom();
    }

    /** Back on the drone if the phone left its network while the app was paused on it. */
    public void onResume() {
        if (returnToDroneOnResume && !connectedToPhantom()) {
            LOGGER.info("Left the drone's network while paused, reconnecting.");
            reconnectToDrone();
        }
        returnToDroneOnResume = false;
    }
}
