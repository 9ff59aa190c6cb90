/*
 * Callback receiving the camera's pushed file-name info as DJICameraFileNamePushInfo.
 */
package dji.sdk.interfaces;

import dji.sdk.api.Camera.DJICameraFileNamePushInfo;

public interface DJICameraFileNameInfoCallBack {
    void onResult(DJICameraFileNamePushInfo info);
}
