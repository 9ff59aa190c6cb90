package dji.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dji.frame.interfaces.V_CallBack_ReceiveData;

import dji.sdk.api.DJIDrone;

import java.net.InetAddress;

/** The phone's Wi-Fi state and a reachability check. */
public class WifiStateUtil {
    private static final int WIFI_LEVELS = 5;

    /** Whether the host answers within timeout ms. */
    public static boolean ping(String host, int timeout) {
        try {
            return InetAddress.getByName(host).isReachable(timeout);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** The connected network's name without quotes, or null. */
    public static String getWifiSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        return ssid.replace("\"", "");
    }

    /**
     * Hands the signal level (0 to 4) of the phone's link to a Phantom network to the callback,
     * on a thread of its own; 0 when the phone is on no Phantom network.
     */
    public static void getPhantomWifiLevel(final V_CallBack_ReceiveData callBack) {
        final Context context = DJIDrone.getContext();
        new Thread() {
            @Override
            public void run() {
                int level = 0;
                if (context != null) {
                    String ssid = getWifiSSID(context);
                    WifiInfo info = wifiInfo(context);
                    if (ssid != null && info != null && ssid.toLowerCase().startsWith("phantom")) {
                        level = WifiManager.calculateSignalLevel(info.getRssi(), WIFI_LEVELS);
                    }
                }
                callBack.exec(level);
            }
        }.start();
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }
}
