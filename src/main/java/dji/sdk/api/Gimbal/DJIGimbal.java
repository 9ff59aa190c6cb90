/*
 * Abstract gimbal contract. DJIPhantomGimbal implements it, sending moves through VisionCmd and
 * reporting angles to the callback on each timer tick after startUpdateTimer.
 */
package dji.sdk.api.Gimbal;

import dji.sdk.interfaces.DJIGimbalUpdateAttitudeCallBack;

public abstract class DJIGimbal {
    public abstract boolean startUpdateTimer(int intervel);

    public abstract boolean stopUpdateTimer();

    public abstract void setGimbalUpdateAttitudeCallBack(DJIGimbalUpdateAttitudeCallBack mCallBack);

    public abstract void updateGimbalAttitude(DJIGimbalRotation pitch, DJIGimbalRotation roll, DJIGimbalRotation yaw);

    public abstract void destroy();
}
