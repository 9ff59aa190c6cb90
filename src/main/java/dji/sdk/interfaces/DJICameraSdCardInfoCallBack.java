/*
 * Callback receiving the camera's SD card information as DJICameraSDCardInfo.
 */
package dji.sdk.interfaces;

import dji.sdk.api.Camera.DJICameraSDCardInfo;

public interface DJICameraSdCardInfoCallBack {
    void onResult(DJICameraSDCardInfo info);
}
