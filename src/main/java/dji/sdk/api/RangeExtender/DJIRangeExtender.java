/*
 * Abstract contract for a range extender: connect and disconnect, read its power level and
 * binding, and bind, rename or set its password. The four getters return their answer directly,
 * while connect, disconnect, bind, rename and password report their outcome later through
 * DJIRangeExtenderActionCallback with a RangeExtenderActionResult.
 */
package dji.sdk.api.RangeExtender;

import android.content.Context;

import dji.sdk.interfaces.DJIRangeExtenderActionCallback;

public abstract class DJIRangeExtender {
    public abstract void destroy();

    public abstract int getRangeExtenderPowerLevel();

    public abstract void connectRangeExtender(Context context, DJIRangeExtenderActionCallback mCallback);

    public abstract void disconnectRangeExtender(Context context, DJIRangeExtenderActionCallback mCallback);

    public abstract String getCurrentBindingMAC();

    public abstract String getCurrentBindingSSID();

    public abstract String getRangeExtenderWifiPassword();

    public abstract void bindRangeExtenderWithCameraMAC(String macAddr, String ssid, DJIRangeExtenderActionCallback mCallback);

    public abstract void renameSsidOfRangeExtender(String newSsid, DJIRangeExtenderActionCallback mCallback);

    public abstract void setRangeExtenderWifiPassword(String password, DJIRangeExtenderActionCallback mCallback);
}
