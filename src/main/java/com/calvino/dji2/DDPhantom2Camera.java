/*
 * Drives a drone camera through the DJI SDK by turning each asynchronous SDK call into a blocking
 * step: a method sets blockThread, issues the call, and waitForBlock polls until the callback
 * clears the flag or the timeout passes. setUpCamera first reads the starting media count and then
 * applies the mode, capture, format, size, disconnect and sharpness settings. startCapturing and
 * stopCapturing run their sequences on the Cordova thread pool and use cameraResponsePending to
 * ignore repeat requests while one is running. Camera error codes are passed to DDWarnings, and
 * for some calls only while sendWarnings is true.
 */
package com.calvino.dji2;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMediaFetchCallBack;

import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class DDPhantom2Camera {

    /**
     * Bounds used by initialize, which clamps any requested delay into the range 3..25 seconds.
     */
    private static final int MAX_CAPTURE_DELAY = 25;
    private static final int MIN_CAPTURE_DELAY = 3;
    /**
     * Picture count passed to setContinuousPhotoParam together with delaySeconds.
     */
    private static final int NUM_PICTURES = 255;
    /**
     * Used when initialize receives 0, and restored by resetState.
     */
    private static final int DEFAULT_CAMERA_DELAY = 5;
    
    private int startImageCount;
    private boolean cameraCapturing = false;
    /**
     * True while a start or stop sequence is queued or running on the thread pool, and both
     * startCapturing and stopCapturing return early while it is set.
     */
    private boolean cameraResponsePending = false;
    /**
     * Handshake between a method that issues an SDK call and that call's callback. It is volatile
     * so the polling loop in waitForBlock sees the write made on the callback's thread.
     */
    private volatile boolean blockThread = false;
    /**
     * When false, failures from takePicture and setCameraMode are logged but not passed to the
     * warning manager.
     */
    private boolean sendWarnings = true;
    /**
     * Result slot written by the callbacks of setCaptureMode and setPhotoFormat. It is reset to
     * false before each call, so a reply that never arrives reads as failure.
     */
    private boolean commandSucceeded = false;
    private int delaySeconds;

    private DJILogger LOGGER = DJILogger.getLogger();

    private DDWarnings warningManager;
    private CordovaInterface cordova;

    public DDPhantom2Camera(CordovaInterface cordova, DDWarnings warningManager) {
        this.cordova = cordova;
        this.warningManager = warningManager;
    }

    /**
     * Stops any capture without waiting for the reply, then clamps the delay. For example, 0
     * becomes 5, 1 becomes 3, 40 becomes 25, and 10 stays 10.
     */
    public void initialize(int requestedDelay) {
        LOGGER.info("Setting up camera.");
        stopTakePicture(false);
        
        if (requestedDelay == 0){
            requestedDelay = DEFAULT_CAMERA_DELAY;
        }    

        delaySeconds = Math.max(Math.min(requestedDelay, MAX_CAPTURE_DELAY), MIN_CAPTURE_DELAY);
        LOGGER.info("Set capture delay seconds to: " + delaySeconds);
    }

    /**
     * The flags below are cleared right after stopCapturing returns. Any stop it queued still runs
     * on the pool, and its callback can set cameraCapturing again later.
     */
    public void resetState() {
        stopCapturing();

        cameraCapturing = false;
        cameraResponsePending = false;
        blockThread = false;
        sendWarnings = true;
        commandSucceeded = false;
        startImageCount = 0;
        delaySeconds = DEFAULT_CAMERA_DELAY;
    }


    /**
     * Parameters are applied only after the starting media count has been read. On failure the
     * pool thread sleeps three seconds and calls setUpCamera again, which queues a fresh attempt,
     * so it keeps retrying until a count is obtained.
     */
    public synchronized void setUpCamera() {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                LOGGER.info("Camera version = " + DJIDrone.getDjiCamera().getCameraVersion());

                getStartImageCount().done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        setCameraParameters();
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        LOGGER.warn("Unable to determine initial image count, trying again.");
                        DDUtil.sleepThread(3000);
                        DDPhantom2Camera.this.setUpCamera();
                    }
                });
            }
        });
    }

    public void destroy() {
        DJIDrone.getDjiCamera().destroy();
    }

    public void disableCameraWarnings() {
        sendWarnings = false;
    }

    public void enableCameraWarnings() {
        sendWarnings = true;
    }

    public int getInitialImageCount() {
        return startImageCount;
    }

    /**
     * The background sequence sets the mode and the disconnect action whatever their results. It
     * takes pictures only if both the format and the continuous-capture parameters report success,
     * and it clears cameraResponsePending at the end in every case.
     */
    public synchronized void startCapturing() {
        if (cameraCapturing || cameraResponsePending) {
            return;
        }

        cameraResponsePending = true;
        LOGGER.info("Starting camera capture.");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                setCameraMode();
                setCameraDisconnect();
                boolean formatSet = setPhotoFormat();
                boolean continuousCaptureSet = setCaptureMode();
                if (continuousCaptureSet && formatSet) {
                    takePicture();
                }
                cameraResponsePending = false;
            }
        });
    }

    /**
     * The stop runs on the pool and blocks that pool thread, not the caller, while it waits for
     * the reply.
     */
    public void stopCapturing() {
        if (!cameraCapturing || cameraResponsePending) {
            return;
        }

        cameraResponsePending = true;
        LOGGER.info("Stopping camera capture.");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                stopTakePicture();
                cameraResponsePending = false;
            }
        });
    }

  /**
   * Applies the settings in order, each step blocking for its own wait. The results of
   * setCaptureMode and setPhotoFormat are ignored here.
   */
  private void setCameraParameters() {
        setCameraMode();
        setCaptureMode();
        setPhotoFormat();
        setPhotoSize();
        setCameraDisconnect();
        setImageSharpness();
    }

    // Waits until a camera callback clears blockThread, or until timeout seconds have passed
    private void waitForBlock(int timeout) {
        // elapsedTime truncates to whole seconds and the test is strictly greater. With timeout 5
        // the loop therefore exits at about six seconds, checking every 100 ms.
        long blockStartTime = System.nanoTime();
        while (blockThread) {
            DDUtil.sleepThread(100);
            if (DDUtil.elapsedTime(blockStartTime) > timeout) {
                break;
            }
        }
    }


    /**
     * cameraCapturing is set only inside the callback. If the reply comes after waitForBlock gives
     * up, startCapturing finishes while cameraCapturing is still false.
     */
    private void takePicture() {
        LOGGER.info("Attempting to take picture.");

        blockThread = true;
        DJIDrone.getDjiCamera().startTakePhoto(new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError mErr) {
                blockThread = false;
                if (mErr.errorCode == 0) {
                    LOGGER.info("Camera successfully started.");
                    // canClear true lets a success remove any stored Camera warning or error.
                    warningManager.checkCameraWarning(mErr.errorCode, true);
                    cameraCapturing = true;
                } else {
                    LOGGER.warn("Camera Error: Camera failed to start with code: " + mErr.errorCode);
                    cameraCapturing = false;
                     if (sendWarnings) {
                        warningManager.checkCameraWarning(mErr.errorCode);
                    }

                }

            }
        });
        waitForBlock(5);

    }

    private void stopTakePicture() {
        stopTakePicture(true);
    }

    /**
     * With withBlock false, as used by initialize, the method returns right after issuing the stop
     * and never touches blockThread.
     */
    private void stopTakePicture(final boolean withBlock) {
        LOGGER.info("Attempting to stop taking pictures.");

        if (withBlock) blockThread = true;
        DJIDrone.getDjiCamera().stopTakePhoto(new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError mErr) {
                if (withBlock) blockThread = false;

                // Code 228, which DDWarnings logs as the camera not being in capture mode, is also
                // counted as stopped.
                if (mErr.errorCode == 0 || mErr.errorCode == 228) {
                    LOGGER.info("Camera successfully stopped.");
                    cameraCapturing = false;
                } else {
                    LOGGER.warn("Camera Error: Camera failed to stop with code: " + mErr.errorCode);
                    cameraCapturing = true;
                }
            }
        });

        if (withBlock) waitForBlock(5);
    }

    /**
     * Does not block, and setUpCamera chains on the returned promise. The promise resolves on
     * success and on -12, which counts as zero images, and rejects on any other code. Every code
     * is also passed to checkCameraWarning with canClear, so 0 and -12 clear the stored camera
     * items.
     */
    private Promise getStartImageCount() {
        LOGGER.info("Getting initital image count.");
        final Deferred deferred = new DeferredObject();
        Promise promise = deferred.promise();
        DJIDrone.getDjiCamera().fetchMediaList(new DJIMediaFetchCallBack() {
            @Override
            public void onResult(List<DJIMedia> mList, DJIError mError) {
                if (mError.errorCode == 0) {
                    LOGGER.info("fetchMediaList successful");
                    LOGGER.info("Initial medialist length: " + mList.size());
                    startImageCount = mList.size();
                    deferred.resolve(true);
                } else if (mError.errorCode == -12) {
                    LOGGER.info("No media found, setting initial size to 0.");
                    startImageCount = 0;
                    deferred.resolve(true);
                } else {
                    LOGGER.error("Camera Error: fetchMediaList failed,errorCode = " + mError.errorCode);
                    deferred.reject(false);
                }

                warningManager.checkCameraWarning(mError.errorCode, true);
            }
        });

        return promise;
    }

    private void setCameraMode() {
        LOGGER.info("Setting camera to capture mode.");

        blockThread = true;
        DJIDrone.getDjiCamera().setCameraMode(DJICameraSettingsTypeDef.CameraMode.Camera_Camera_Mode, new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError mErr) {
                blockThread = false;

                if (sendWarnings) {
                    warningManager.checkCameraWarning(mErr.errorCode);
                }
            }
        });
        waitForBlock(5);
    }

    /**
     * Returns false if the callback reports an error or does not arrive before waitForBlock gives
     * up.
     */
    private boolean setCaptureMode() {
        LOGGER.info("Setting up continuous capture with delay " + delaySeconds + "s, and num pictures = " + NUM_PICTURES);

        blockThread = true;
        commandSucceeded = false;
        DJIDrone.getDjiCamera().setContinuousPhotoParam(NUM_PICTURES, delaySeconds, new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError mErr) {
                if (mErr.errorCode == 0) {
                    commandSucceeded = true;
                } else {
                    LOGGER.info("Failed to set continuous capture mode with error: " + mErr.errorCode);
                }

                blockThread = false;
            }
        });
        waitForBlock(5);
        return commandSucceeded;
    }

    private void setImageSharpness() {
        LOGGER.info("Setting image sharpness.");

        blockThread = true;
        try {
            DJIDrone.getDjiCamera().setCameraSharpness(DJICameraSettingsTypeDef.CameraSharpnessType.Camera_Sharpness_Hard, new DJIExecuteResultCallback() {
                @Override
                public void onResult(DJIError mErr) {
                    blockThread = false;
                }
            });
        } catch (Exception e) {
            LOGGER.error("Camera Error: Unable to set image sharpness");
            blockThread = false;
        }
        waitForBlock(5);
    }

    /**
     * The callback's error code is ignored; the callback only releases the wait.
     */
    private void setCameraDisconnect() {
        LOGGER.info("Attempting to set camera disconnect action.");

        blockThread = true;
        DJIDrone.getDjiCamera().setCameraActionWhenConnectionBroken(DJICameraSettingsTypeDef.CameraActionWhenBreak.Camera_Keep_Current_State, new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError error) {
                blockThread = false;
            }
        });
        waitForBlock(5);
    }

    /**
     * Uses the same success handshake as setCaptureMode and returns false on an error code or when
     * no reply arrives in time.
     */
    private boolean setPhotoFormat() {
        LOGGER.info("Attempting to setup photo format");

        blockThread = true;
        commandSucceeded = false;
        DJIDrone.getDjiCamera().setCameraPhotoFormat(DJICameraSettingsTypeDef.CameraPhotoFormatType.Camera_Photo_JPEG,
                new DJIExecuteResultCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error.errorCode == 0) {
                            commandSucceeded = true;
                        }
                        blockThread = false;
                    }
                });
        waitForBlock(5);
        return commandSucceeded;
    }

    /**
     * The error code in the reply is ignored.
     */
    private void setPhotoSize() {
        LOGGER.info("Setting photo size.");

        blockThread = true;
        DJIDrone.getDjiCamera().setCameraPhotoSize(DJICameraSettingsTypeDef.CameraPhotoSizeType.Camera_Photo_Size_4608x3456, new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError error) {
                blockThread = false;
            }
        });
        waitForBlock(5);
    }
}
