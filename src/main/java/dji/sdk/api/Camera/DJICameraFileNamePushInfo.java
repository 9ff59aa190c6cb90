package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraTypeDef.CameraFileNamePushType;

/** A file the camera has just written: its kind, folder (e.g. "DCIM\100MEDIA") and name. */
public class DJICameraFileNamePushInfo {
    public CameraFileNamePushType type;
    public String filePath;
    public String fileName;
}
