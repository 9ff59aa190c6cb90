/*
 * Declares the camera API as abstract methods only, so callers reach an implementation through
 * DJIDrone.getDjiCamera(), as Downloader does. Most requests return void and take a callback, so
 * their outcome arrives there rather than as a return value; only startUpdateTimer,
 * stopUpdateTimer, getDjiCameraProperty, getCameraVersion, getVisionType, getCameraConnectIsOk and
 * setStreamType answer directly. The set…CallBack methods register listeners instead of making one
 * request, and the getters that take mCall deliver their value through it.
 */
package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraActionWhenBreak;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraAntiFlickerType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraContrastType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraExposureCompensationType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraExposureMeteringType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraISOType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraMode;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraMultiShotCount;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoFormatType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoSizeType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPreviewResolustionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraRecordingFovType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraRecordingResolutionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraSharpnessType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraVisionType;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraWhiteBalanceType;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.interfaces.DJICameraFileNameInfoCallBack;
import dji.sdk.interfaces.DJICameraSdCardInfoCallBack;
import dji.sdk.interfaces.DJICameraSystemStateCallBack;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMediaFetchCallBack;
import dji.sdk.interfaces.DJIReceivedFileDataCallBack;
import dji.sdk.interfaces.DJIReceivedVideoDataCallBack;
import dji.sdk.util.DjiLocationCoordinate2D;

public abstract class DJICamera {
    /**
     * Answers with a boolean right away; DJIBattery declares the same start and stop pair.
     */
    public abstract boolean startUpdateTimer(int timeIntervalMs);

    public abstract boolean stopUpdateTimer();

    /**
     * Takes no callback and returns nothing, so the caller cannot observe when it completes.
     */
    public abstract void destroy();

    public abstract DJICameraProperty getDjiCameraProperty();

    /**
     * These setters store a listener for data the camera pushes; none of them takes a result
     * callback.
     */
    public abstract void setDjiCameraFileNameInfoCallBack(DJICameraFileNameInfoCallBack mCameraFileNameInfoCB);

    public abstract void setDjiCameraSdcardInfoCallBack(DJICameraSdCardInfoCallBack mCameraSdcardInfoCB);

    public abstract void setDjiCameraSystemStateCallBack(DJICameraSystemStateCallBack mCameraSystemStateCB);

    public abstract void setReceivedVideoDataCallBack(DJIReceivedVideoDataCallBack mReceivedVideoDataCB);

    public abstract void setCameraPhotoSize(CameraPhotoSizeType photoSize, DJIExecuteResultCallback mCall);

    public abstract void getCameraPhotoSize(DJIExecuteResultCallback mCall);

    public abstract void setCameraISO(CameraISOType isoType, DJIExecuteResultCallback mCall);

    public abstract void getCameraISO(DJIExecuteResultCallback mCall);

    public abstract void setCameraWhiteBalance(CameraWhiteBalanceType whiteBalance, DJIExecuteResultCallback mCall);

    public abstract void getCameraWhiteBalance(DJIExecuteResultCallback mCall);

    public abstract void setCameraExposureMetering(CameraExposureMeteringType meteringType, DJIExecuteResultCallback mCall);

    public abstract void getCameraExposureMetering(DJIExecuteResultCallback mCall);

    public abstract void setCameraRecordingParam(CameraRecordingResolutionType resolution, CameraRecordingFovType fov,
            DJIExecuteResultCallback mCall);

    public abstract void getCameraRecordingParam(DJIExecuteResultCallback mCall);

    public abstract void setCameraExposureCompensation(CameraExposureCompensationType compensationType,
            DJIExecuteResultCallback mCall);

    public abstract void getCameraExposureCompensation(DJIExecuteResultCallback mCall);

    public abstract void setCameraAntiFlicker(CameraAntiFlickerType antiFlickerType, DJIExecuteResultCallback mCall);

    public abstract void getCameraAntiFlicker(DJIExecuteResultCallback mCall);

    public abstract void setCameraSharpness(CameraSharpnessType sharpness, DJIExecuteResultCallback mCall);

    public abstract void getCameraSharpness(DJIExecuteResultCallback mCall);

    public abstract void setCameraContrast(CameraContrastType contrast, DJIExecuteResultCallback mCall);

    public abstract void getCameraContrast(DJIExecuteResultCallback mCall);

    public abstract void syncTime(DJIExecuteResultCallback mCall);

    public abstract void setCameraGps(DjiLocationCoordinate2D gps, DJIExecuteResultCallback mCall);

    public abstract void getCameraGps(DJIExecuteResultCallback mCall);

    public abstract void setMutiPhotoCount(CameraMultiShotCount count, DJIExecuteResultCallback mCall);

    public abstract void getMutiPhotoCount(DJIExecuteResultCallback mCall);

    public abstract void setCameraActionWhenConnectionBroken(CameraActionWhenBreak action, DJIExecuteResultCallback mCall);

    public abstract void getCameraActionWhenConnectionBroken(DJIExecuteResultCallback mCall);

    public abstract void saveCameraConfig(DJIExecuteResultCallback mCall);

    public abstract void restoreCameraDefaultSettings(DJIExecuteResultCallback mCall);

    /**
     * Formatting clears the media Downloader counts against; with fewer media than an initialCount
     * taken earlier, its selection loop picks nothing.
     */
    public abstract void formatSDCard(DJIExecuteResultCallback mCall);

    /**
     * Downloader treats photos beyond a media count as new, so that count has to be read before
     * this call for the new photo to be picked.
     */
    public abstract void startTakePhoto(DJIExecuteResultCallback mCall);

    public abstract void stopTakePhoto(DJIExecuteResultCallback mCall);

    public abstract void startRecord(DJIExecuteResultCallback mCall);

    public abstract void stopRecord(DJIExecuteResultCallback mCall);

    public abstract void setCameraMode(CameraMode mode, DJIExecuteResultCallback mCall);

    public abstract String getCameraVersion();

    public abstract CameraVisionType getVisionType();

    /**
     * Answers at once, so it can be polled without waiting on a callback.
     */
    public abstract boolean getCameraConnectIsOk();

    public abstract void setCameraPhotoFormat(CameraPhotoFormatType photoFormat, DJIExecuteResultCallback mCall);

    public abstract void getCameraPhotoFormat(DJIExecuteResultCallback mCall);

    public abstract void setContinuousPhotoParam(int count, int interval, DJIExecuteResultCallback mCall);

    public abstract void getContinuousPhotoParam(DJIExecuteResultCallback mCall);

    /**
     * Downloader waits up to 60 s for one call of this callback, takes error codes 0 and -12 as a
     * readable list, and reads the list newest first.
     */
    public abstract void fetchMediaList(DJIMediaFetchCallBack mCall);

    public abstract void fetchMediaThumbnail(DJIMedia mDjiMedia, DJIExecuteResultCallback mCall);

    /**
     * Downloader expects many calls of this callback, appends the first size bytes of each, and
     * takes progress of 100 or more as the end and any nonzero error code as failure.
     */
    public abstract void fetchMediaData(DJIMedia mDjiMedia, DJIReceivedFileDataCallBack mCall);

    /**
     * Returns its answer directly, unlike the other setters here.
     */
    public abstract boolean setStreamType(CameraPreviewResolustionType type);

    /**
     * Like the other requests, its outcome reaches the caller only through mCall.
     */
    public abstract void setCameraFilePrefix(String mPrefix, DJIExecuteResultCallback mCall);
}
