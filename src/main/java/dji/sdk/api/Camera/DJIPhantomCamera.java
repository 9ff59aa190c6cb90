/*
 * Implements the camera interface by forwarding each setting, query and capture command to
 * VisionCmd and reporting the outcome through callbacks. Every setter wraps the integer VisionCmd
 * returns in a DJIError and calls back at once on the caller's thread; getters first check the
 * returned number against an enum range and cache it in a property object shared by all instances.
 * A static Timer runs CameraTimeTask, which decodes the camera status bitmask and SD card buffer
 * into shared static objects and pushes them to registered callbacks. Media is listed, previewed
 * and downloaded over HTTP from the camera's web server on background threads, with the volatile
 * mLoading flag allowing only one listing at a time. Each public entry point first checks
 * DJIDrone.getLevel() and, when the level is too low, returns with no callback and no error.
 */
package dji.sdk.api.Camera;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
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
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.DJICameraContinuousPhotoParam;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.api.media.DJIMediaTypeDef.MediaType;
import dji.sdk.api.media.JPGThumbnail;
import dji.sdk.api.media.MP4Thumbnail;
import dji.sdk.interfaces.DJICameraFileNameInfoCallBack;
import dji.sdk.interfaces.DJICameraSdCardInfoCallBack;
import dji.sdk.interfaces.DJICameraSystemStateCallBack;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMediaFetchCallBack;
import dji.sdk.interfaces.DJIReceivedFileDataCallBack;
import dji.sdk.interfaces.DJIReceivedVideoDataCallBack;
import dji.sdk.natives.CamShow;
import dji.sdk.tcp.vision.VisionCmd;
import dji.sdk.tcp.vision.VisionCmd.ContinueParam;
import dji.sdk.tcp.vision.VisionCmd.RecParam;
import dji.sdk.util.BytesUtil;
import dji.sdk.util.DjiLocationCoordinate2D;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class DJIPhantomCamera extends DJICamera {
	public static final String TAG = "DJIPhantomCamera";
	/**
	 * Caps the directory-listing retries in loadFileThread: times counts from 0 and the loop stops
	 * once it exceeds 8, so loadFileName runs at most 9 times, with a 500 ms sleep after each pass
	 * that finds nothing.
	 */
	private static final int RECONNECT_MAX_TIME = 8;
	/**
	 * Static, so one status timer serves every instance; startUpdateTimer declines to create a
	 * second one while this is non-null.
	 */
	private static Timer mTimer;
	/**
	 * Created on the first fetch and cleared on later ones, then filled by the loader thread. The
	 * callback receives this same list object, so the next fetchMediaList call empties the list an
	 * earlier callback was given.
	 */
	private List<DJIMedia> mMediaList;
	/**
	 * Replaced with a fresh list on every loadFileName call, so a failed attempt never leaves
	 * names from an earlier one.
	 */
	private List<String> mFileNameList;
	/**
	 * Volatile because it is set on the caller's thread and cleared on the loader thread;
	 * fetchMediaList reads it to refuse overlapping loads.
	 */
	private volatile boolean mLoading;
	/**
	 * Shared by every instance: each constructor call replaces it and destroy sets it to null for
	 * all of them.
	 */
	private static DJICameraProperty mDjiCameraProperty;
	/**
	 * Filled by refreshCameraSdcardInfo and handed to the SD card callback as the same object on
	 * each tick.
	 */
	private static DJICameraSDCardInfo mDjiCameraSDCardInfo;
	/**
	 * Written by the timer refresh, by getCameraSytemState, and as single flags by isScardExist
	 * and isUsbMode.
	 */
	private static DJICameraSystemState mDjiCameraSystemState;
	/**
	 * Static like the other callbacks, so whichever instance set it last receives updates, and
	 * destroy on any instance clears it.
	 */
	private static DJICameraSdCardInfoCallBack mCameraSdCardInfoCallBack = null;
	private static DJICameraSystemStateCallBack mCameraSystemStateCallBack = null;
	/**
	 * Read by the static onVideoRecv, which has no instance to consult.
	 */
	private static DJIReceivedVideoDataCallBack mReceivedVideoDataCallBack = null;
	
	// maps a preview resolution value to the native stream type flag
	private int getType(int value) {
		// Each value n from 0 to 3 becomes the single bit 1 << n, so 2 gives 4 and 3 gives 8; any
		// other value, negatives included, falls back to 1, the same flag as 0.
		if(value == 0) {
			return 1;
		}
		if(value == 1) {
			return 2;
		}
		if(value == 2) {
			return 4;
		}
		if(value == 3) {
			return 8;
		}
		return 1;
	}
	
	/**
	 * Passes for any level of 1 or more; nearly every public method returns silently when this
	 * fails.
	 */
	private static boolean checkLevel1IsValid() {
		boolean ret = false;
		if (DJIDrone.getLevel() >= 1) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Needs the level to be exactly 2, so a level above 2 passes the level-1 check but fails this
	 * one.
	 */
	private static boolean checkLevel2IsValid() {
		boolean ret = false;
		if (DJIDrone.getLevel() == 2) {
			ret = true;
		}
		return ret;
	}

	/**
	 * When the level check or the link fails, this returns false without touching the cached
	 * state. When VisionCmd returns -1 the result is also false and the cached flag is left
	 * unchanged. Otherwise bit 0x800 of the status word decides both the cached flag and the
	 * result; a status of 0x802, for example, gives true here and true in isUsbMode.
	 */
	private boolean isScardExist() {
		boolean isScardExist = false;
		if (!DJIPhantomCamera.checkLevel1IsValid()
				|| !VisionCmd.getCameraConnectionIsOk()) {
			return isScardExist;
		}

		int cameraState = VisionCmd.getCameraSystemStateInfo();
		if (cameraState != -1) {
			mDjiCameraSystemState.isSDCardExist = isScardExist = ((cameraState & 0x800) != 0);
			isScardExist = mDjiCameraSystemState.isSDCardExist;
		}
		return isScardExist;
	}

	/**
	 * Works like isScardExist but on bit 0x2. A -1 status leaves the cached flag as it was and
	 * still returns false, which makes loadFileThread request USB mode again.
	 */
	private boolean isUsbMode() {
		boolean isUsbMode = false;
		if (!DJIPhantomCamera.checkLevel1IsValid()
				|| !VisionCmd.getCameraConnectionIsOk()) {
			return isUsbMode;
		}

		int cameraState = VisionCmd.getCameraSystemStateInfo();
		if (cameraState != -1) {
			mDjiCameraSystemState.isUSBMode = isUsbMode = ((cameraState & 0x2) != 0);
			isUsbMode = mDjiCameraSystemState.isUSBMode;
		}
		return isUsbMode;
	}

	/**
	 * Decodes the whole status word into the shared state. Unlike the single-flag helpers, it does
	 * not check the link first. The mask 0x180 covers two bits, and either one sets
	 * isSeriousError. As a worked case, 0x8020 sets isRecording and isTakingContinusPhoto and
	 * clears every other flag. It returns false only when the level check fails or the status is
	 * -1, and in both cases the state is left untouched. Callers must make sure
	 * mDjiCameraSystemState is non-null first.
	 */
	private boolean refreshCameraSytemState() {
		boolean ret = false;
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return ret;

		int cameraState = VisionCmd.getCameraSystemStateInfo();
		if (cameraState == -1)
			return ret;
		ret = true;
		mDjiCameraSystemState.isTakingRawPhoto = ((cameraState & 0x10000) != 0);
		mDjiCameraSystemState.isTakingContinusPhoto = ((cameraState & 0x8000) != 0);
		mDjiCameraSystemState.isTakingMultiPhoto = ((cameraState & 0x10) != 0);
		mDjiCameraSystemState.isTakingOnePhoto = ((cameraState & 0x8) != 0);
		mDjiCameraSystemState.isTimeSynced = ((cameraState & 0x4) != 0);
		mDjiCameraSystemState.isRecording = ((cameraState & 0x20) != 0);
		mDjiCameraSystemState.isCameraOverHeated = ((cameraState & 0x4000) != 0);
		mDjiCameraSystemState.isCameraSensorError = ((cameraState & 0x2000) != 0);
		mDjiCameraSystemState.isInvalidOperation = ((cameraState & 0x1000) != 0);
		mDjiCameraSystemState.isSeriousError = ((cameraState & 0x180) != 0);
		mDjiCameraSystemState.isSDCardExist = ((cameraState & 0x800) != 0);
		mDjiCameraSystemState.isUSBMode = ((cameraState & 0x2) != 0);
		mDjiCameraSystemState.isConnectedToPC = ((cameraState & 0x80000) != 0);
		return ret;
	}

	private void updateCameraSystemState() {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		// With a callback set, the callback fires only after a successful decode, so a -1 status
		// produces no callback. Without one, the state is still refreshed, so the cached flags
		// stay current for anyone polling getDjiCameraProperty's companions.
		if (mCameraSystemStateCallBack != null) {
			if (mDjiCameraSystemState != null) {
				if (refreshCameraSytemState()) {
					mCameraSystemStateCallBack
							.onResult(mDjiCameraSystemState);
				}
			}
		} else { // need refresh all camer state
			if (mDjiCameraSystemState != null) {
				refreshCameraSytemState();
			}
		}
	}

	/**
	 * Expects a buffer of at least 13 bytes: byte 0 holds the status flags, bytes 1–4 the total
	 * size, 5–8 the free size and 9–12 a photo count. The cached fields are only overwritten when
	 * VisionCmd returns a non-null buffer, and the method returns true exactly in that case. The
	 * byte order of the size fields is whatever BytesUtil.getInt uses.
	 */
	private boolean refreshCameraSdcardInfo() {
		boolean ret = false;
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return ret;

		byte[] sdcardBuf = VisionCmd.getSDCardInfo();
		if (sdcardBuf != null) {
			ret = true;
			int sdcardState = BytesUtil.getInt(sdcardBuf[0]);

			byte[] total = BytesUtil.readBytes(sdcardBuf, 1, 4);
			int totalSize = BytesUtil.getInt(total);
			byte[] free = BytesUtil.readBytes(sdcardBuf, 5, 4);
			int freeSize = BytesUtil.getInt(free);
			byte[] photoNum = BytesUtil.readBytes(sdcardBuf, 9, 4);
			BytesUtil.getInt(photoNum);

			// One bit per flag in the first byte; a status byte of 0x03, for example, marks the
			// card as inserted and valid and clears every other flag.
			mDjiCameraSDCardInfo.hasError = ((sdcardState & 0x80) != 0);
			mDjiCameraSDCardInfo.readOnly = ((sdcardState & 0x40) != 0);
			mDjiCameraSDCardInfo.invalidFormat = ((sdcardState & 0x20) != 0);
			mDjiCameraSDCardInfo.isFormated = ((sdcardState & 0x10) != 0);
			mDjiCameraSDCardInfo.isFormating = ((sdcardState & 0x8) != 0);
			mDjiCameraSDCardInfo.isFull = ((sdcardState & 0x4) != 0);
			mDjiCameraSDCardInfo.isValid = ((sdcardState & 0x2) != 0);
			mDjiCameraSDCardInfo.isInserted = ((sdcardState & 0x1) != 0);
			mDjiCameraSDCardInfo.totalSize = totalSize;
			mDjiCameraSDCardInfo.remainSize = freeSize;
		}
		return ret;
	}

	private void updateCameraSdardInfo() {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		// Same pattern as the system-state update: a callback fires only after a successful
		// refresh, and without a callback the shared object is still refreshed.
		if (mCameraSdCardInfoCallBack != null) {
			if (mDjiCameraSDCardInfo != null) {
				if (refreshCameraSdcardInfo()) {
					mCameraSdCardInfoCallBack
							.onResult(mDjiCameraSDCardInfo);
				}
			}
		} else { // need call refresh all camer state
			if (mDjiCameraSDCardInfo != null) {
				refreshCameraSdcardInfo();
			}
		}
	}

	@Override
	public boolean startUpdateTimer(int timeIntervalMs) {
		// Returns false both when the level check fails and when a timer is already running, so
		// changing the interval means calling stopUpdateTimer first.
		boolean ret = false;
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return ret;
		if (mTimer == null) {
			int timeInterval = timeIntervalMs;
			// Intervals under one second are raised to 1000 ms, so a request for 200 ms polls once
			// per second. The first run starts immediately because the delay is 0, and
			// Timer.schedule with a period measures each gap from the end of the previous run.
			if (timeInterval < 1000)
				timeInterval = 1000;
			mTimer = new Timer();

			CameraTimeTask mWorkTask = new CameraTimeTask();
			mTimer.schedule(mWorkTask, 0, timeInterval);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean stopUpdateTimer() {
		// Returns true only when a running timer was actually stopped; stopping twice gives false
		// the second time.
		boolean ret = false;
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return ret;
		if (mTimer != null) {
			if (mTimer != null) {
				// A cancelled java.util.Timer cannot take new tasks, so the field is cleared to
				// let startUpdateTimer build a new one.
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Replaces the shared static objects, so building a second instance discards values cached by
	 * the first. The GPS starts at 0,0 until getCameraGps copies a real fix into it.
	 */
	public DJIPhantomCamera() {
		mDjiCameraProperty = new DJICameraProperty();
		mDjiCameraSDCardInfo = new DJICameraSDCardInfo();
		mDjiCameraSystemState = new DJICameraSystemState();

		mDjiCameraProperty.mContinuousPhotoParam = new DJICameraContinuousPhotoParam();
		mDjiCameraProperty.cameraGps = new DjiLocationCoordinate2D(0.0, 0.0);
	}

	/**
	 * Stops polling and drops all callbacks before clearing the shared objects. After this, the
	 * timer refresh and getters that write into the shared objects have nothing to write into
	 * until a new instance is constructed.
	 */
	public void destroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		mCameraSdCardInfoCallBack = null;
		mCameraSystemStateCallBack = null;
		mReceivedVideoDataCallBack = null;

		// The property is shared by every instance, so a second destroy finds it cleared.
		if (mDjiCameraProperty != null) {
			mDjiCameraProperty.mContinuousPhotoParam = null;
			mDjiCameraProperty.cameraGps = null;
		}
		mDjiCameraProperty = null;
		mDjiCameraSDCardInfo = null;
		mDjiCameraSystemState = null;
	}

	/**
	 * Static entry point for decoded frames. A frame is forwarded only when a callback is set, the
	 * buffer is non-null and the length is positive. The buffer is passed through as the same
	 * array.
	 */
	public static void onVideoRecv(byte[] yuvFrame, int length) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		if (mReceivedVideoDataCallBack != null) {
			if (yuvFrame != null && length > 0) {
				mReceivedVideoDataCallBack.onResult(yuvFrame, length);
			}
		}
	}

	// support level 1 functions
	@Override
	public DJICameraProperty getDjiCameraProperty() {
		// Returns the shared object itself rather than a copy. Its fields are filled only by the
		// matching get* calls or the timer refresh, and it is null after destroy.
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return null;
		return mDjiCameraProperty;
	}

	@Override
	public void setDjiCameraFileNameInfoCallBack(
			DJICameraFileNameInfoCallBack mCameraFileNameInfoCB) {
		// Needs level 2. The callback is stored inside VisionCmd rather than in this class, so
		// destroy does not clear it.
		if (!DJIPhantomCamera.checkLevel2IsValid()) {
			return;
		}
		VisionCmd.setDJICameraFileNameInfoCallBack(mCameraFileNameInfoCB);
	}

	@Override
	public void setDjiCameraSdcardInfoCallBack(
			DJICameraSdCardInfoCallBack mCameraSdcardInfoCB) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		// Called from the timer thread on each tick, and only while startUpdateTimer's timer runs
		// and the camera link is up.
		mCameraSdCardInfoCallBack = mCameraSdcardInfoCB;
	}

	@Override
	public void setDjiCameraSystemStateCallBack(
			DJICameraSystemStateCallBack mCameraSystemStateCB) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		// Like the SD card callback, this fires from the timer thread only while the timer runs.
		mCameraSystemStateCallBack = mCameraSystemStateCB;
	}

	@Override
	public void setReceivedVideoDataCallBack(
			DJIReceivedVideoDataCallBack mReceivedVideoDataCB) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		mReceivedVideoDataCallBack = mReceivedVideoDataCB;
	}

	@Override
	public void setCameraPhotoSize(CameraPhotoSizeType photoSize,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// Setters pass VisionCmd's return value through unchanged as errorCode and call back
		// synchronously before returning, so mCall must be non-null. No cached property is
		// updated; a getter call is needed to refresh getDjiCameraProperty.
		result = VisionCmd.setCameraPhotoSize(photoSize.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraPhotoSize(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraPhotoSize();
		// In-range values are cached and turned into errorCode 0. Any number outside the range is
		// reported as the error code itself. Caching indexes values() by the returned number, so
		// the enum's declaration order must match value(); for example, a return of 2 stores
		// values()[2].
		if ((result >= CameraPhotoSizeType.Camera_Photo_Size_Default.value())
				&& (result <= CameraPhotoSizeType.Camera_Photo_Size_4608x3456
						.value())) {
			mDjiCameraProperty.photoSize = CameraPhotoSizeType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraISO(CameraISOType isoType, DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// Same pattern as setCameraPhotoSize; the ISO cache is only updated by getCameraISO.
		result = VisionCmd.setCameraIsoPara(isoType.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraISO(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraIsoPara();
		// The accepted range runs from the auto entry to the 3200 entry. Any value outside it,
		// including VisionCmd's failure codes, becomes the reported error code with the cache
		// unchanged.
		if ((result >= CameraISOType.Camera_ISO_Auto.value())
				&& (result <= CameraISOType.Camera_ISO_3200.value())) {
			mDjiCameraProperty.iso = CameraISOType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraWhiteBalance(CameraWhiteBalanceType whiteBalance,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraWhiteBalance(whiteBalance.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraWhiteBalance(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraWhiteBalance();
		// Range check from the auto entry to the indoor entry, then ordinal indexing as in
		// getCameraPhotoSize.
		if ((result >= CameraWhiteBalanceType.Camera_White_Balance_Auto
				.value())
				&& (result <= CameraWhiteBalanceType.Camera_White_Balance_Indoor
						.value())) {
			mDjiCameraProperty.whiteBalance = CameraWhiteBalanceType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraExposureMetering(
			CameraExposureMeteringType meteringType,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraExposureMetering(meteringType.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraExposureMetering(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraExposureMetering();
		// Accepts values from the center entry through the point entry; anything else is passed on
		// as the error code.
		if ((result >= CameraExposureMeteringType.Camera_Exposure_Metering_Center
				.value())
				&& (result <= CameraExposureMeteringType.Camera_Exposure_Metering_Point
						.value())) {
			mDjiCameraProperty.exposureMetering = CameraExposureMeteringType
					.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraRecordingParam(
			CameraRecordingResolutionType resolution,
			CameraRecordingFovType fov, DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// Resolution and FOV go to the camera in one command, so they succeed or fail together.
		result = VisionCmd.setCameraRecordPara(resolution.value(), fov.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraRecordingParam(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		// Uses its own codes instead of passing VisionCmd's through: -2 when no parameters come
		// back, and 231 when either the resolution or the FOV is out of range. Both fields must be
		// valid before either is cached, so a bad FOV leaves the cached resolution unchanged too.
		RecParam mRecParam = VisionCmd.getCameraRecordPara();
		if (mRecParam != null) {
			if ((mRecParam.type >= CameraRecordingResolutionType.Camera_Recording_Resolution_Default
					.value())
					&& (mRecParam.type <= CameraRecordingResolutionType.Camera_Recording_Resolution_1920x1080_60i
							.value())
					&& (mRecParam.fov >= CameraRecordingFovType.Camera_Recording_FOV0
							.value())
					&& (mRecParam.fov <= CameraRecordingFovType.Camera_Recording_FOV2
							.value())) {
				mDjiCameraProperty.recordingResolution = CameraRecordingResolutionType
						.values()[mRecParam.type];
				mDjiCameraProperty.recordingFov = CameraRecordingFovType
						.values()[mRecParam.fov];
				result = 0;
			} else {
				result = 231;
			}
		} else {
			result = -2;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraExposureCompensation(
			CameraExposureCompensationType compensationType,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraExposureCompensation(compensationType
				.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraExposureCompensation(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraExposureCompensation();
		// Range from the default entry through the +2.0 entry, cached by ordinal as in the other
		// getters.
		if ((result >= CameraExposureCompensationType.Camera_Exposure_Compensation_Default
				.value())
				&& (result <= CameraExposureCompensationType.Camera_Exposure_Compensation_P_2_0
						.value())) {
			mDjiCameraProperty.exposureCompensation = CameraExposureCompensationType
					.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraAntiFlicker(CameraAntiFlickerType antiFlickerType,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraAntiFlicker(antiFlickerType.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraAntiFlicker(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraAntiFlicker();
		// Range from the auto entry through the 50Hz entry; out-of-range values are reported as
		// error codes.
		if ((result >= CameraAntiFlickerType.Camera_Anti_Flicker_Auto.value())
				&& (result <= CameraAntiFlickerType.Camera_Anti_Flicker_50Hz
						.value())) {
			mDjiCameraProperty.antiFlicker = CameraAntiFlickerType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraSharpness(CameraSharpnessType sharpness,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraSharpness(sharpness.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraSharpness(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraSharpness();
		// Range from the standard entry through the soft entry, the same bounds as contrast.
		if ((result >= CameraSharpnessType.Camera_Sharpness_Standard
				.value())
				&& (result <= CameraSharpnessType.Camera_Sharpness_Soft.value())) {
			mDjiCameraProperty.sharpness = CameraSharpnessType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraContrast(CameraContrastType contrast,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraContrast(contrast.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraContrast(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraContrast();
		// Range from the standard entry through the soft entry; out-of-range values pass through
		// as error codes.
		if ((result >= CameraContrastType.Camera_Contrast_Standard.value())
				&& (result <= CameraContrastType.Camera_Contrast_Soft.value())) {
			mDjiCameraProperty.contrast = CameraContrastType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void syncTime(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		// Reports VisionCmd's code unchanged; the isTimeSynced status bit shows the outcome on
		// later refreshes.
		result = VisionCmd.sync_time();
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraGps(DjiLocationCoordinate2D gps,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// The coordinate is handed to VisionCmd as given; nothing here checks it or updates the
		// cached GPS.
		result = VisionCmd.setCameraGps(gps);
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraGps(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		// A null result gives -2. Otherwise both fields are copied into the existing cameraGps
		// object rather than replacing it, so a caller holding that object sees the new fix.
		DjiLocationCoordinate2D mCoordinate2d = VisionCmd.getCameraGps();
		if (mCoordinate2d != null) {
			mDjiCameraProperty.cameraGps.longitude = mCoordinate2d.longitude;
			mDjiCameraProperty.cameraGps.latitude = mCoordinate2d.latitude;
			result = 0;
		} else {
			result = -2;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setMutiPhotoCount(CameraMultiShotCount count,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setMutiPhotoCount(count.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getMutiPhotoCount(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getMutiPhotoCount();
		// Only the 3-shot and 5-shot values are accepted. Any other return, error or not, is
		// reported as the error code with the cache unchanged.
		if (result == CameraMultiShotCount.Camera_Multi_Shot_3.value()
				|| result == CameraMultiShotCount.Camera_Multi_Shot_5.value()) {
			if (result == CameraMultiShotCount.Camera_Multi_Shot_3.value()) {
				mDjiCameraProperty.multiShotCount = CameraMultiShotCount.Camera_Multi_Shot_3;
			} else if (result == CameraMultiShotCount.Camera_Multi_Shot_5
					.value()) {
				mDjiCameraProperty.multiShotCount = CameraMultiShotCount.Camera_Multi_Shot_5;
			}
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setCameraActionWhenConnectionBroken(
			CameraActionWhenBreak action, DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.setCameraWhenBreakState(action.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraActionWhenConnectionBroken(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		result = VisionCmd.getCameraWhenBreakState();
		// Range from the keep-current-state entry through the enter-recording entry, cached by
		// ordinal like the other getters.
		if ((result >= CameraActionWhenBreak.Camera_Keep_Current_State
				.value())
				&& (result <= CameraActionWhenBreak.Camera_Enter_Recording
						.value())) {
			mDjiCameraProperty.cameraAction = CameraActionWhenBreak.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);

	}

	@Override
	public void saveCameraConfig(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		// The callback goes to VisionCmd, so when and on which thread it fires is decided there
		// rather than synchronously here. The same holds for taking photos and recording below.
		VisionCmd.saveCameraConfig(mCall);
	}

	@Override
	public void restoreCameraDefaultSettings(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// Returns synchronously like the setters. Cached properties are not reset, so they keep
		// their old values until the getters run again.
		result = VisionCmd.setCameraSettingRestore();
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void formatSDCard(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// Reports VisionCmd's code directly; SD card state changes show up on the next timer
		// refresh.
		result = VisionCmd.setCameraFormatSdcard();
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void startTakePhoto(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		// Delegates the callback as saveCameraConfig does.
		VisionCmd.startTakePhoto(mCall);

	}

	@Override
	public void stopTakePhoto(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		VisionCmd.stopTakePhoto(mCall);
	}

	@Override
	public void startRecord(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		// Delegates the callback; isRecording in the status word reflects the result on the next
		// refresh.
		VisionCmd.startRecord(mCall);
	}

	@Override
	public void stopRecord(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;
		VisionCmd.stopRecord(mCall);
	}

	@Override
	public void setCameraMode(CameraMode mode, DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		// The mode is sent as a raw value. loadFileThread uses the same VisionCmd call to force
		// USB mode before listing media.
		result = VisionCmd.setCameraMode(mode.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	/**
	 * Performs the same decoding as refreshCameraSytemState but reports the outcome: -5 when the
	 * status read returns -1 and 0 otherwise. The decoded flags go into the shared state object,
	 * not into the callback's argument.
	 */
	public void getCameraSytemState(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		DJIError mErr = new DJIError();
		int cameraState = VisionCmd.getCameraSystemStateInfo();
		if (cameraState == -1) {
			mErr.errorCode = -5;
		} else {
			mDjiCameraSystemState.isTakingRawPhoto = ((cameraState & 0x10000) != 0);
			mDjiCameraSystemState.isTakingContinusPhoto = ((cameraState & 0x8000) != 0);
			mDjiCameraSystemState.isTakingMultiPhoto = ((cameraState & 0x10) != 0);
			mDjiCameraSystemState.isTakingOnePhoto = ((cameraState & 0x8) != 0);
			mDjiCameraSystemState.isTimeSynced = ((cameraState & 0x4) != 0);
			mDjiCameraSystemState.isRecording = ((cameraState & 0x20) != 0);
			mDjiCameraSystemState.isCameraOverHeated = ((cameraState & 0x4000) != 0);
			mDjiCameraSystemState.isCameraSensorError = ((cameraState & 0x2000) != 0);
			mDjiCameraSystemState.isInvalidOperation = ((cameraState & 0x1000) != 0);
			mDjiCameraSystemState.isSeriousError = ((cameraState & 0x180) != 0);
			mDjiCameraSystemState.isSDCardExist = ((cameraState & 0x800) != 0);
			mDjiCameraSystemState.isUSBMode = ((cameraState & 0x2) != 0);
			mDjiCameraSystemState.isConnectedToPC = ((cameraState & 0x80000) != 0);
			mErr.errorCode = 0;
		}

		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public String getCameraVersion() {

		String cameraVersion;
		// null signals a failed level check, unlike the void methods, which stay silent.
		if (!DJIPhantomCamera.checkLevel1IsValid()) {
			cameraVersion = null;
		} else {
			cameraVersion = VisionCmd.getCamVer();
		}
		return cameraVersion;
	}

	@Override
	public CameraVisionType getVisionType() {
		CameraVisionType visionType;
		if (!DJIPhantomCamera.checkLevel1IsValid()) {
			visionType = null;
		} else {
			// Only two answers are possible once the level check passes; the VisionCmd flag alone
			// picks between them.
			if (VisionCmd.isVisionPlus()) {
				visionType = CameraVisionType.Camera_Type_Plus;
			} else {
				visionType = CameraVisionType.Camera_Type_Vision;
			}
		}
		return visionType;
	}

	@Override
	public boolean getCameraConnectIsOk() {
		boolean cameraConnectIsOk;

		if (!DJIPhantomCamera.checkLevel1IsValid()) {
			cameraConnectIsOk = false;
		} else {
			// Reports false both when the level check fails and when the link is down, so callers
			// cannot tell the two apart.
			cameraConnectIsOk = VisionCmd.getCameraConnectionIsOk();
		}
		return cameraConnectIsOk;
	}

	@Override
	public void setCameraPhotoFormat(CameraPhotoFormatType photoFormat,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		// Sent through VisionCmd's picture-format command; the value is passed as the enum's
		// value().
		result = VisionCmd.setCameraPictureFormat(photoFormat.value());
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getCameraPhotoFormat(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		result = VisionCmd.getCameraPictureFormat();
		// Accepts values from RAW through JPEG and caches them by ordinal.
		if ((result >= CameraPhotoFormatType.Camera_Photo_RAW.value())
				&& result <= CameraPhotoFormatType.Camera_Photo_JPEG.value()) {
			mDjiCameraProperty.photoFormat = CameraPhotoFormatType.values()[result];
			result = 0;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void setContinuousPhotoParam(int count, int interval, DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		// count and interval go through unchecked; only the getter enforces bounds.
		result = VisionCmd.setCameraContinuePara(count, interval);
		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	@Override
	public void getContinuousPhotoParam(DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();
		ContinueParam mContinueParam = VisionCmd.getCameraContinuePara();
		if (mContinueParam != null) {
			// Accepts a count from 1 to 255 and an interval from 1 to 65535; for example, a count
			// of 0 gives 231 and leaves both cached values unchanged. A null result gives -2.
			if ((mContinueParam.count >= 1) && (mContinueParam.count <= 255)
					&& (mContinueParam.interval >= 1)
					&& (mContinueParam.interval <= 65535)) {
				mDjiCameraProperty.mContinuousPhotoParam.count = mContinueParam.count;
				mDjiCameraProperty.mContinuousPhotoParam.interval = mContinueParam.interval;
				result = 0;
			} else {
				result = 231;
			}
		} else {
			result = -2;
		}

		mErr.errorCode = result;
		mErr.errorDescription = DJIError
				.getErrorDescriptionByErrcode(mErr.errorCode);
		mCall.onResult(mErr);
	}

	/**
	 * A negative length means the size is unknown, which HttpURLConnection.getContentLength
	 * reports as -1; the loop then reads until end of stream. With a known length, each read is
	 * capped at the bytes still missing, so nothing past the length is consumed. For example, with
	 * a length of 10000, the first read asks for 8192 bytes and the next for at most 1808. An
	 * early end of stream returns the shorter array.
	 */
	private static byte[] readResponseBody(InputStream inStream, int length)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		while (length < 0 || out.size() < length) {
			int want = chunk.length;
			if (length >= 0) {
				want = Math.min(want, length - out.size());
			}
			int numRead = inStream.read(chunk, 0, want);
			if (numRead < 0) {
				break;
			}
			out.write(chunk, 0, numRead);
		}
		return out.toByteArray();
	}

	/**
	 * Host and port come from the dji.camera.http system property, with a built-in default. A
	 * non-200 answer or an IOException returns 0, and the caller treats 0 as "retry".
	 */
	private int loadFileName() {
		mFileNameList = new ArrayList<String>();
		String htmlStr = "";
		boolean LoadFlagErrFlag = false;
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://" + System.getProperty("dji.camera.http", "192.168.1.1:81") + "/DCIM/");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return 0;
			}
			InputStream inStream = conn.getInputStream();
			byte[] htmlBuffer = readResponseBody(inStream,
					conn.getContentLength());
			htmlStr = EncodingUtils.getString(htmlBuffer, "UTF-8");
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// The flag makes the finally block return 0 after disconnecting, so no parsing happens
			// on a partial page.
			LoadFlagErrFlag = true;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (LoadFlagErrFlag) {
				return 0;
			}
		}

		// Only table rows whose type cell reads Directory are taken; group 1 is the link target.
		// Without DOTALL, '.' stops at line breaks, so each match must sit within one line of the
		// page.
		Pattern p = Pattern
				.compile("href=\"(.+?)\".*<td class=\"m\">(.+?)</td><td class=\"s\">(.+?)</td><td class=\"t\">Directory</td>");
		Matcher m = p.matcher(htmlStr);
		while (m.find()) {
			MatchResult mr = m.toMatchResult();
			String name = mr.group(1);
			// The parent-directory link matches the pattern too and is dropped here so it is never
			// fetched as a folder.
			if (!"../".equals(name)) {
				mFileNameList.add(name);
			}
		}
		return mFileNameList.size();
	}

	/**
	 * Appends the files of one directory page to mMediaList. It returns false for a non-200
	 * answer or an IOException, so the caller asks for the page again.
	 */
	private boolean loadMediaList(String path) {
		boolean ret = false;
		String htmlStr = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setDoInput(true);
			conn.connect();
			if (conn.getResponseCode() != 200) {
				return ret;
			}
			InputStream inStream = conn.getInputStream();
			byte[] htmlBuffer = readResponseBody(inStream,
					conn.getContentLength());
			htmlStr = EncodingUtils.getString(htmlBuffer, "UTF-8");
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Takes rows whose size cell ends in "b": group 2 is the time text, and group 3 is the
		// size digits in front of the b, parsed as a long. Directory rows lack that suffix and are
		// skipped.
		Pattern p = Pattern
				.compile("href=\"(.+?)\".*<td class=\"m\">(.+?)</td><td class=\"s\">(.+?)b</td>");
		Matcher m = p.matcher(htmlStr);
		while (m.find()) {
			MatchResult mr = m.toMatchResult();
			String name = mr.group(1);
			String time = mr.group(2);
			String size = mr.group(3);

			// Names are compared in lower case, so .JPG and .jpg are treated alike. RAW and DNG
			// entries fall into this empty branch and are not added.
			if ((name.toLowerCase().endsWith(".raw"))
					|| (name.toLowerCase().endsWith(".dng"))) {
				// raw files are not listed
			} else if (name.toLowerCase().endsWith(".jpg")) {
				// Each entry is inserted at index 0, so rows end up in reverse page order, and
				// directories loaded later appear ahead of earlier ones. The media URL is the page
				// URL followed directly by the href.
				mMediaList.add(
						0,
						new DJIMedia(name, time, Long.parseLong(size),
								MediaType.MediaTypeJPG, path + name));
			} else if (name.toLowerCase().endsWith(".mp4")) {
				mMediaList.add(
						0,
						new DJIMedia(name, time, Long.parseLong(size),
								MediaType.MediaTypeMP4, path + name));
			} else if (name.toLowerCase().endsWith(".mov")) {
				mMediaList.add(
						0,
						new DJIMedia(name, time, Long.parseLong(size),
								MediaType.MediaTypeMOV, path + name));
			} else if (name.toLowerCase().endsWith(".m4v")) {
				mMediaList.add(
						0,
						new DJIMedia(name, time, Long.parseLong(size),
								MediaType.MediaTypeM4V, path + name));
			} else {
				mMediaList
						.add(0,
								new DJIMedia(name, time, Long.parseLong(size),
										MediaType.MediaTypeUnknown, path + name));
			}
		}
		ret = true;
		return ret;
	}

	private void loadFileThread(final DJIMediaFetchCallBack mCall) {
		// Only one load runs at a time. fetchMediaList answers a call made while loading with -13.
		if (mLoading == true)
			return;
		else
			mLoading = true;

		// The loader thread first loops until the directory index yields at least one folder,
		// asking for USB mode on each pass where it is not yet active. After 9 empty attempts it
		// reports -8 and stops if the camera still is not in USB mode. If USB mode is active, it
		// goes on with whatever names it has, which may be none. It then loads each folder page
		// and reports the list.
		new Thread() {
			int times = 0;

			@Override
			public void run() {
				while (mLoading) {
					if (!DJIPhantomCamera.this.isUsbMode()) {
						VisionCmd
								.setCameraMode(CameraMode.Camera_USB_Mode.value());
					}
					if (times > RECONNECT_MAX_TIME) {
						if (!DJIPhantomCamera.this.isUsbMode()) {
							DJIError mErr = new DJIError();
							mErr.errorCode = -8;
							mErr.errorDescription = DJIError
									.getErrorDescriptionByErrcode(mErr.errorCode);
							mCall.onResult(null, mErr);
							mLoading = false;
							return;
						}
						break;
					}
					times++;

					int filecnt = loadFileName();
					if (filecnt > 0) {
						break;
					}
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (mFileNameList != null) {
					// A folder that fails all 5 attempts is skipped without any error, and the
					// list simply lacks its files.
					for (int i = 0; i < DJIPhantomCamera.this.mFileNameList.size(); i++) {
						// Each directory page gets up to 5 attempts, retrying on non-200 answers
						// and I/O errors.
						int cycle = 5;
						while ((cycle--) > 0) {
							boolean ret = loadMediaList("http://" + System.getProperty("dji.camera.http", "192.168.1.1:81") + "/DCIM/"
									+ mFileNameList.get(i));
							if (ret) {
								break;
							}
						}
					}
				}
				// An empty list still reaches the callback, paired with -12 instead of 0.
				if (mMediaList.size() > 0) {
					DJIError mErr = new DJIError();
					mErr.errorCode = 0;
					mErr.errorDescription = DJIError
							.getErrorDescriptionByErrcode(mErr.errorCode);
					mCall.onResult(mMediaList, mErr);
				} else {
					DJIError mErr = new DJIError();
					mErr.errorCode = -12;
					mErr.errorDescription = DJIError
							.getErrorDescriptionByErrcode(mErr.errorCode);
					mCall.onResult(mMediaList, mErr);
				}
				// The flag clears only after the callback returns, so a fetchMediaList call made
				// from inside the callback receives -13.
				mLoading = false;
			}
		}.start();
	}

	private void getThumbnailThread(final DJIExecuteResultCallback mCall,
			final DJIMedia mDjiMedia) {

		// Runs on its own thread, so the callback arrives off the caller's thread. Only JPG
		// entries use JPGThumbnail; every other type, including MOV and unknown ones, goes through
		// MP4Thumbnail. The bitmap is stored on the media object itself, and -9 reports a null
		// result.
		new Thread() {
			@Override
			public void run() {
				DJIError mErr = new DJIError();
				if (mDjiMedia.mediaType == MediaType.MediaTypeJPG) {
					mDjiMedia.thumbnail = JPGThumbnail.getThumbnailBitmap(mDjiMedia.mediaURL);
				} else {
					mDjiMedia.thumbnail = MP4Thumbnail.getThumbnailBitmap(mDjiMedia.mediaURL);
				}

				if (mDjiMedia.thumbnail != null) {
					mErr.errorCode = 0;
					mErr.errorDescription = DJIError.getErrorDescriptionByErrcode(mErr.errorCode);
					mCall.onResult(mErr);
				} else {
					mErr.errorCode = -9;
					mErr.errorDescription = DJIError.getErrorDescriptionByErrcode(mErr.errorCode);
					mCall.onResult(mErr);
				}
			}
		}.start();
	}

	private void downloadFileDataThread(
			final DJIReceivedFileDataCallBack mCall, final String Url) {

		// Streams the file to the callback chunk by chunk on a new thread. A non-200 answer gives
		// -11; an unknown or zero length, or any exception, gives -10 with a null buffer.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream inStream = null;

				DJIError mErr = new DJIError();

				try {
					URL url = new URL(Url);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.connect();

					if (conn.getResponseCode() != 200) {
						mErr.errorCode = -11;
						mErr.errorDescription = DJIError
								.getErrorDescriptionByErrcode(mErr.errorCode);
						mCall.onResult(null, 0, 0, mErr);
						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
						return;
					}
					int length = conn.getContentLength();

					if (length > 0) {
						inStream = conn.getInputStream();

						int hasRead = 0;
						int ret = 0;
						// This single 1 MiB buffer is reused for every read, so the callback must
						// consume its ret bytes before returning; later reads overwrite them.
						byte[] buffer = new byte[1024 * 1024];
						while (hasRead < length) {
							ret = inStream.read(buffer);
							if (ret <= 0) {
								break;
							}
							hasRead += ret;

							// The 1.0 factor forces floating-point division so progress is not
							// truncated to 0. For example, if a read brings the total to 1,048,576
							// of a 3,000,000-byte file, the rate is about 0.349 and the progress
							// is 34. Each read may return fewer bytes than the buffer holds.
							double rate = hasRead * 1.0 / length;
							int progress = (int) (rate * 100.0);

							mErr.errorCode = 0;
							mErr.errorDescription = DJIError
									.getErrorDescriptionByErrcode(mErr.errorCode);
							mCall.onResult(buffer, ret, progress, mErr);
						}
						inStream.close();
					} else {
						mErr.errorCode = -10;
						mErr.errorDescription = DJIError
								.getErrorDescriptionByErrcode(mErr.errorCode);
						mCall.onResult(null, 0, 0, mErr);
						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
						return;
					}
				} catch (Exception e) {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					e.printStackTrace();
					if (conn != null) {
						conn.disconnect();
						conn = null;
					}
					mErr.errorCode = -10;
					mErr.errorDescription = DJIError
							.getErrorDescriptionByErrcode(mErr.errorCode);
					mCall.onResult(null, 0, 0, mErr);
					return;
				}

				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
			}
		}.start();
	}

	/**
	 * -5 when the link is down, 232 when no card is present and -13 while an earlier call still
	 * loads. These are reported at once on the calling thread.
	 */
	@Override
	public void fetchMediaList(DJIMediaFetchCallBack mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		DJIError mErr = new DJIError();
		// Checks run in a fixed order: the link, then the SD card, then a running load, so a link
		// failure is reported even while a load is underway.
		if (VisionCmd.getCameraConnectionIsOk() == false) {
			mErr.errorCode = -5;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(null, mErr);
		} else if (isScardExist() == false) {
			mErr.errorCode = 232;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(null, mErr);
		} else if (mLoading) {
			mErr.errorCode = -13;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(null, mErr);
		} else {
			// The list is reset before the thread starts, so results from a previous fetch are
			// gone once a new fetch is accepted.
			if (mMediaList == null) {
				mMediaList = new ArrayList<DJIMedia>();
			} else {
				mMediaList.clear();
			}
			loadFileThread(mCall);
		}
	}

	@Override
	public void fetchMediaThumbnail(DJIMedia mDjiMedia,
			DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		DJIError mErr = new DJIError();
		// A null media object gives -1 before the link is checked; in both error cases the
		// callback fires synchronously.
		if (mDjiMedia == null) {
			mErr.errorCode = -1;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(mErr);
		} else if (VisionCmd.getCameraConnectionIsOk() == false) {
			mErr.errorCode = -5;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(mErr);
		} else {
			// load thread
			getThumbnailThread(mCall, mDjiMedia);
		}
	}

	@Override
	public void fetchMediaData(DJIMedia mDjiMedia,
			DJIReceivedFileDataCallBack mCall) {
		if (!DJIPhantomCamera.checkLevel1IsValid())
			return;

		DJIError mErr = new DJIError();
		// The same checks as for thumbnails, with error callbacks carrying a null buffer and zero
		// length and progress.
		if (mDjiMedia == null) {
			mErr.errorCode = -1;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(null, 0, 0, mErr);
		} else if (VisionCmd.getCameraConnectionIsOk() == false) {
			mErr.errorCode = -5;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(null, 0, 0, mErr);
		} else {
			// load thread
			downloadFileDataThread(mCall, mDjiMedia.mediaURL);
		}
	}
	
	@Override
	public boolean  setStreamType(final CameraPreviewResolustionType type) {
		// There is no level check here, and true is returned before the switch happens. The stream
		// is paused, the type flag from getType is set, and the stream resumes, all on a
		// background thread. The trailing one-second sleep only delays the end of that thread.
		new Thread() {
			@Override
			public void run() {
				CamShow.native_pauseStream(true);
				CamShow.native_setType(getType(type.value()));
				CamShow.native_pauseStream(false);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		return true;
	}

	private boolean checkFilePrefix(String str) {
		// Matches only upper-case letters A–Z and underscores across the whole string; "ABC_"
		// passes, while "abc1" and "AB-C" fail.
		String strPattern = "[A-Z_]*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	@Override
	public void setCameraFilePrefix(String mPrefix, DJIExecuteResultCallback mCall) {
		if (!DJIPhantomCamera.checkLevel2IsValid())
			return;

		int result;
		DJIError mErr = new DJIError();

		// A null prefix, a length other than 4 or any other characters gives -1 without contacting
		// the camera; this method also needs level 2.
		if (mPrefix == null || mPrefix.length() != 4
				|| !checkFilePrefix(mPrefix)) {

			mErr.errorCode = -1;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(mErr);
		} else {
			result = VisionCmd.setCameraFilePrefix(mPrefix);
			mErr.errorCode = result;
			mErr.errorDescription = DJIError
					.getErrorDescriptionByErrcode(mErr.errorCode);
			mCall.onResult(mErr);
		}
	}

	/**
	 * Runs on the Timer's own thread, so both status callbacks are invoked there. Nothing is
	 * polled while the link is down, and the system state is always refreshed before the SD card
	 * on each tick.
	 */
	class CameraTimeTask extends TimerTask {

		@Override
		public void run() {
			if (!DJIPhantomCamera.checkLevel1IsValid())
				return;

			if (VisionCmd.getCameraConnectionIsOk()) {
				updateCameraSystemState();
				updateCameraSdardInfo();
			}
		}

	}

}
