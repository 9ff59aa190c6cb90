/*
 * Callback receiving the camera's system state as a DJICameraSystemState.
 */
package dji.sdk.interfaces;

import dji.sdk.api.Camera.DJICameraSystemState;

public interface DJICameraSystemStateCallBack {
    void onResult(DJICameraSystemState state);
}
