/*
 * Abstract contract for waypoint tasks and direct flight control. Most commands return nothing and
 * take a callback, and each kind of command has its own callback type. A start, stop and destroy
 * trio handles a polled update timer, and flying info is delivered through the callback set with
 * setGroundStationFlyingInfoCallBack.
 */
package dji.sdk.api.GroundStation;

import dji.sdk.interfaces.DJIGroundStationExecutCallBack;
import dji.sdk.interfaces.DJIGroundStationFlyingInfoCallBack;
import dji.sdk.interfaces.DJIGroundStationGoHomeCallBack;
import dji.sdk.interfaces.DJIGroundStationHoverCallBack;
import dji.sdk.interfaces.DJIGroundStationOneKeyFlyCallBack;
import dji.sdk.interfaces.DJIGroundStationResumeCallBack;
import dji.sdk.interfaces.DJIGroundStationTakeOffCallBack;

public abstract class DJIGroundStation {
    public abstract boolean startUpdateTimer(int intervel);

    public abstract boolean stopUpdateTimer();

    public abstract void destroy();

    public abstract void openGroundStation(DJIGroundStationExecutCallBack mCallBack);

    public abstract void closeGroundStation(DJIGroundStationExecutCallBack mCallBack);

    /**
     * The task's mWaypointsList order is its flying order, so waypoints must be added in the order
     * they are to be flown.
     */
    public abstract void uploadGroundStationTask(DJIGroundStationTask task, DJIGroundStationExecutCallBack mCallBack);

    public abstract void downloadGroundStationTask(DJIGroundStationExecutCallBack mCallBack);

    public abstract void startGroundStationTask(DJIGroundStationTakeOffCallBack mCallBack);

    public abstract void pauseGroundStationTask(DJIGroundStationHoverCallBack mCallBack);

    public abstract void oneKeyFly(DJIGroundStationOneKeyFlyCallBack mCallBack);

    public abstract void continueGroundStationTask(DJIGroundStationResumeCallBack mCallBack);

    public abstract void goHome(DJIGroundStationGoHomeCallBack mCallBack);

    public abstract void setAircraftYawSpeed(int yawSpeed, DJIGroundStationExecutCallBack mCallBack);

    public abstract void setAircraftPitchSpeed(int pitchSpeed, DJIGroundStationExecutCallBack mCallBack);

    public abstract void setAircraftRollSpeed(int rollSpeed, DJIGroundStationExecutCallBack mCallBack);

    public abstract void setAircraftThrottle(int throttle, DJIGroundStationExecutCallBack mCallBack);

    /**
     * Bundles the four single-axis setters into one call with the same parameter names and int
     * types; their units are not fixed here.
     */
    public abstract void setAircraftJoystick(int yawSpeed, int pitchSpeed, int rollSpeed, int throttle,
            DJIGroundStationExecutCallBack mCallBack);

    /**
     * Getter paired with setGroundStationFlyingInfoCallBack, so a caller can read back the
     * callback now registered.
     */
    public abstract DJIGroundStationFlyingInfoCallBack getGroundStationFlyingInfoCallBack();

    public abstract void setGroundStationFlyingInfoCallBack(DJIGroundStationFlyingInfoCallBack mCallBack);

    public abstract DJIGroundStationTask getDJIGroundStationTask();
}
