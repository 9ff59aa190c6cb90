/*
 * Joins a drone's Wi-Fi network by matching SSIDs from a JSON list against networks already saved
 * on the device, then waits for Android to report Wi-Fi connected. connect enables the first match
 * and requests a reconnect, while verifyDroneConnection repeatedly checks isWifiConnected.
 */
package com.calvino.dji2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiConnection implements Connection {
    private DJILogger LOGGER = DJILogger.getLogger();

    @Override
    public void verifyDroneConnection(Context context) {
        // Polls once a second with no time limit, so this call blocks until the Wi-Fi network
        // reports connected.
        while (!isWifiConnected(context)) {
            LOGGER.info("Waiting for connection");
            DDUtil.sleepThread(1000);
        }
    }

    @Override
    public boolean connect(JSONArray ssids, Context context) throws JSONException {
        boolean result = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredWifiConfigs = wifiManager.getConfiguredNetworks();
        // null while Wi-Fi is switched off: there is no network to join.
        if (configuredWifiConfigs == null) {
            return false;
        }

        LOGGER.info("iterating through ssids");
        // The outer loop sets priority, so the earliest list entry that matches any saved network
        // wins. Each entry must be a JSONObject with an "SSID" key, or a cast error or
        // JSONException is thrown.
        for (int ssidIndex = 0; ssidIndex < ssids.length(); ssidIndex++) {
            JSONObject remoteSSID = (JSONObject) ssids.get(ssidIndex);
            for (WifiConfiguration wifiConfig : configuredWifiConfigs) {
                // Saved SSIDs carry surrounding double quotes, so a stored "Drone" in quotes
                // becomes Drone before comparing.
                String localSSID =  wifiConfig.SSID.replace("\"", "");
                LOGGER.info("comparing " + localSSID + " with " + remoteSSID.get("SSID"));
                if (localSSID.equals(remoteSSID.get("SSID"))) {
                    // Passing true asks Android to disable other networks so this one is
                    // preferred.
                    result = wifiManager.enableNetwork(wifiConfig.networkId, true);
                    wifiManager.reconnect();
                    LOGGER.info("connect result is " + result);
                    return true;
                }
            }
        }
        // Reached when nothing matched, including an empty list.
        return false;
    }

    /**
     * A null NetworkInfo, such as on a device without Wi-Fi, counts as not connected.
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnected()) {
            return true;
        }
        return false;
    }
}
