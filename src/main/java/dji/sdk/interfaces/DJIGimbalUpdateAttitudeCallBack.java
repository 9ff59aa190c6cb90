/*
 * Callback receiving the gimbal's attitude as a DJIGimbalAttitude per update.
 */
package dji.sdk.interfaces;

import dji.sdk.api.Gimbal.DJIGimbalAttitude;

public interface DJIGimbalUpdateAttitudeCallBack {
    void onResult(DJIGimbalAttitude attitude);
}
