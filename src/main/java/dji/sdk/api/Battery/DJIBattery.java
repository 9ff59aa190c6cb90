/*
 * Declares the battery API that DJIPhantomBattery fills in: a timer's ticks hand readings to the
 * callback set here.
 */
package dji.sdk.api.Battery;

import dji.sdk.interfaces.DJIBatteryUpdateInfoCallBack;

public abstract class DJIBattery {
    public abstract boolean startUpdateTimer(int intervel);

    public abstract boolean stopUpdateTimer();

    public abstract void setBatteryUpdateInfoCallBack(DJIBatteryUpdateInfoCallBack mCallBack);

    public abstract void destroy();
}
