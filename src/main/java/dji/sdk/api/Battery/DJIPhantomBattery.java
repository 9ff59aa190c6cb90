package dji.sdk.api.Battery;

import dji.sdk.api.DJIDrone;
import dji.sdk.interfaces.DJIBatteryUpdateInfoCallBack;
import dji.sdk.tcp.vision.VisionCmd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Phantom implementation of DJIBattery: on each tick of its timer it hands the smart battery's
 * last reading (polled by VisionCmd) to the update callback. Nothing is done below level 1.
 */
public class DJIPhantomBattery extends DJIBattery {
    private volatile DJIBatteryUpdateInfoCallBack mBatteryUpdateInfoCallBack;
    private final DJIBatteryProperty mBatteryProperty = new DJIBatteryProperty();
    private Timer mTimer;

    private static boolean checkLevel1IsValid() {
        return DJIDrone.getLevel() >= 1;
    }

    /** Skips a tick while the link is down or before the first smart battery reading. */
    private void updateBatteryInfo() {
        DJIBatteryUpdateInfoCallBack callBack = mBatteryUpdateInfoCallBack;
        if (!checkLevel1IsValid() || callBack == null || !VisionCmd.getCameraConnectionIsOk()) {
            return;
        }
        double percent = VisionCmd.getSmartBatteryInfo(7);
        if (percent < 0) {
            return;
        }
        mBatteryProperty.remainPowerPercent = (int) percent;
        callBack.onResult(mBatteryProperty);
    }

    /**
     * Returns false below level 1 or while a timer runs; the interval is at least one second. The
     * first tick comes after 100 ms, so a callback set right after the start gets it.
     */
    @Override
    public boolean startUpdateTimer(int intervel) {
        if (!checkLevel1IsValid() || mTimer != null) {
            return false;
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateBatteryInfo();
            }
        }, 100, Math.max(intervel, 1000));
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
    public void setBatteryUpdateInfoCallBack(DJIBatteryUpdateInfoCallBack mCallBack) {
        if (checkLevel1IsValid()) {
            mBatteryUpdateInfoCallBack = mCallBack;
        }
    }

    /** Not gated by the level check. */
    @Override
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mBatteryUpdateInfoCallBack = null;
    }
}
