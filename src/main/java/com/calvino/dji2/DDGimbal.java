package com.calvino.dji2;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.Gimbal.DJIGimbalAttitude;
import dji.sdk.api.Gimbal.DJIGimbalRotation;
import dji.sdk.interfaces.DJIGimbalUpdateAttitudeCallBack;

/**
 * Keeps the camera pointing straight down for the survey photos. Once initialized it watches the
 * reported pitch every second and points the camera down again when it was moved away.
 */
public class DDGimbal {
    /** Absolute pitch, in degrees below the horizon. */
    private static final int STRAIGHT_DOWN = 90;
    private static final double PITCH_TOLERANCE = 2.0;

    private DJILogger LOGGER = DJILogger.getLogger();
    private DJIGimbalUpdateAttitudeCallBack attitudeCallback = null;
    private volatile boolean pointingDown = false;

    public void initialize() {
        LOGGER.info("Pointing the camera straight down.");
        pointDown();
        if (attitudeCallback == null) {
            attitudeCallback = new DJIGimbalUpdateAttitudeCallBack() {
                @Override
                public void onResult(DJIGimbalAttitude attitude) {
                    boolean down = Math.abs(attitude.pitch - STRAIGHT_DOWN) <= PITCH_TOLERANCE;
                    if (down && !pointingDown) {
                        LOGGER.info("Camera is pointing straight down.");
                    } else if (!down) {
                        pointDown();
                    }
                    pointingDown = down;
                }
            };
        }
        DJIDrone.getDjiGimbal().setGimbalUpdateAttitudeCallBack(attitudeCallback);
        DJIDrone.getDjiGimbal().startUpdateTimer(1000);
    }

    private void pointDown() {
        DJIDrone.getDjiGimbal().updateGimbalAttitude(new DJIGimbalRotation(true, false, false, STRAIGHT_DOWN), null, null);
    }

    public void resetState() {
        pointingDown = false;
    }

    /** Stops watching the pitch; the camera stays where it is. */
    public void release() {
        DJIDrone.getDjiGimbal().stopUpdateTimer();
    }

    public void destroy() {
        DJIDrone.getDjiGimbal().destroy();
    }
}
