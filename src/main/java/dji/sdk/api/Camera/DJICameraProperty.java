/*
 * Plain holder with one public field per camera setting, each typed by an enum from
 * DJICameraSettingsTypeDef, plus a continuous-shot parameter object and a location. It has no
 * methods, so nothing here checks or converts the values. A reader takes each field as it is and
 * must allow for null on any setting not yet read.
 */
package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraActionWhenBreak;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraAntiFlickerType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraContrastType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraExposureCompensationType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraExposureMeteringType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraISOType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraMultiShotCount;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoFormatType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoSizeType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraRecordingFovType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraRecordingResolutionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraSharpnessType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraWhiteBalanceType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.DJICameraContinuousPhotoParam;
import dji.sdk.util.DjiLocationCoordinate2D;

/** The camera settings last read back by the camera's get calls; null until read. */
public class DJICameraProperty {
    public CameraPhotoSizeType photoSize;
    public CameraISOType iso;
    public CameraWhiteBalanceType whiteBalance;
    public CameraExposureMeteringType exposureMetering;
    public CameraRecordingResolutionType recordingResolution;
    public CameraRecordingFovType recordingFov;
    public CameraExposureCompensationType exposureCompensation;
    public CameraAntiFlickerType antiFlicker;
    public CameraSharpnessType sharpness;
    public CameraContrastType contrast;
    /**
     * Unlike the other settings, this enum's value() is the shot count, 3 or 5, not its position,
     * so Camera_Multi_Shot_5.value() is 5 while its ordinal is 1.
     */
    public CameraMultiShotCount multiShotCount;
    public CameraActionWhenBreak cameraAction;
    public CameraPhotoFormatType photoFormat;
    /**
     * A nested object whose count and interval are plain ints with no range set here.
     */
    public DJICameraContinuousPhotoParam mContinuousPhotoParam;
    public DjiLocationCoordinate2D cameraGps;
}
