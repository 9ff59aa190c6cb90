/*
 * Abstract contract for the flight controller: a polled update timer with state and error
 * callbacks, and a version query that returns directly. Its other settings report through result
 * callbacks typed by what they return: boolean, float or a general result.
 */
package dji.sdk.api.MainController;

import dji.sdk.interfaces.DJIExecuteBooleanResultCallback;
import dji.sdk.interfaces.DJIExecuteFloatResultCallback;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMcuErrorCallBack;
import dji.sdk.interfaces.DJIMcuUpdateStateCallBack;

public abstract class DJIMainController {
    public abstract boolean startUpdateTimer(int intervel);

    public abstract boolean stopUpdateTimer();

    public abstract void destroy();

    public abstract DJIMcuErrorCallBack getMcuErrorCallBack();

    public abstract void setMcuErrorCallBack(DJIMcuErrorCallBack mCallBack);

    public abstract DJIMcuUpdateStateCallBack getMcuUpdateStateCallBack();

    public abstract void setMcuUpdateStateCallBack(DJIMcuUpdateStateCallBack mCallBack);

    public abstract String getMcuVersion();

    public abstract void setNoFlyZone(DJIPhantomNoFlyZone zone, DJIExecuteBooleanResultCallback mCallBack);

    public abstract void setFlyLimitParameter(DJIPhantomFlyLimitParameter para, DJIExecuteBooleanResultCallback mCallBack);

    public abstract void setGohomeCmd(boolean goHome, DJIExecuteBooleanResultCallback mCallBack);

    public abstract void getSmartBatteryGohomeFlag(DJIExecuteBooleanResultCallback mCallBack);

    /**
     * Starts with a capital S, unlike its getter; an override must match this exact name.
     */
    public abstract void SetSmartBatteryGohomeFlag(boolean flag, DJIExecuteBooleanResultCallback mCallBack);

    public abstract void setStartCompassCalibration(DJIExecuteBooleanResultCallback mCallBack);

    /**
     * Unlike the other setters, it takes a DJIExecuteResultCallback rather than the boolean one.
     */
    public abstract void setAircraftHomeGpsLocation(double latitude, double longitude, DJIExecuteResultCallback mCallBack);

    /**
     * Paired with getGohomeAltitude, which reports through a float callback matching this float
     * parameter.
     */
    public abstract void setGohomeAltitude(float altitude, DJIExecuteBooleanResultCallback mCallBack);

    public abstract void getGohomeAltitude(DJIExecuteFloatResultCallback mCallBack);
}
