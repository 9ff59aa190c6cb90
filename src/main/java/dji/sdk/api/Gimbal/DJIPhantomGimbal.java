package dji.sdk.api.Gimbal;

import dji.sdk.api.DJIDrone;
import dji.sdk.interfaces.DJIGimbalUpdateAttitudeCallBack;
import dji.sdk.tcp.vision.VisionCmd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Phantom implementation of DJIGimbal: moves go out through VisionCmd.setGimbalAttitude, and on
 * each tick of its timer the angles VisionCmd polls are handed to the update callback. Nothing is
 * done below level 1.
 */
public class DJIPhantomGimbal extends DJIGimbal {
    private static final DJIGimbalRotation NONE = new DJIGimbalRotation(false, false, false, 0);
    private volatile DJIGimbalUpdateAttitudeCallBack mAttitudeCallBack;
    private final DJIGimbalAttitude mAttitude = new DJIGimbalAttitude();
    private Timer mTimer;

    private static boolean checkLevel1IsValid() {
        return DJIDrone.getLevel() >= 1;
    }

    /** Skips a tick while the link is down or before the aircraft has reported. */
    private void updateAttitude() {
        DJIGimbalUpdateAttitudeCallBack callBack = mAttitudeCallBack;
        if (!checkLevel1IsValid() || callBack == null || !VisionCmd.getCameraConnectionIsOk()
                || VisionCmd.getCraft_info(15) != 0) {
            return;
        }
        mAttitude.pitch = VisionCmd.getCraft_info(17);
        mAttitude.roll = VisionCmd.getCraft_info(26);
        mAttitude.yaw = VisionCmd.getCraft_info(21);
        callBack.onResult(mAttitude);
    }

    /** Returns false below level 1 or while a timer runs; the interval is at least 100 ms. */
    @Override
    public boolean startUpdateTimer(int intervel) {
        if (!checkLevel1IsValid() || mTimer != null) {
            return false;
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateAttitude();
            }
        }, 0, Math.max(intervel, 100));
        return true;
    }

    @Override
    public boolean stopUpdateTimer() {
        if (!checkLevel1IsValid() || mTimer == null) {
            return false;
        }
        mTimer.cancel();
        mTimer = null;
        return true;
    }

    @Override
    public void setGimbalUpdateAttitudeCallBack(DJIGimbalUpdateAttitudeCallBack mCallBack) {
        if (checkLevel1IsValid()) {
            mAttitudeCallBack = mCallBack;
        }
    }

    /** A null axis is left where it is. Ignored below level 1 or while the link is down. */
    @Override
    public void updateGimbalAttitude(DJIGimbalRotation pitch, DJIGimbalRotation roll, DJIGimbalRotation yaw) {
        if (!checkLevel1IsValid() || !VisionCmd.getCameraConnectionIsOk()) {
            return;
        }
        DJIGimbalRotation p = pitch == null ? NONE : pitch;
        DJIGimbalRotation r = roll == null ? NONE : roll;
        DJIGimbalRotation y = yaw == null ? NONE : yaw;
        VisionCmd.setGimbalAttitude(y.enable, y.direction, y.type, y.angle,
                p.enable, p.direction, p.type, p.angle,
                r.enable, r.direction, r.type, r.angle);
    }

    /** Not gated by the level check. */
    @Override
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mAttitudeCallBack = null;
    }
}
