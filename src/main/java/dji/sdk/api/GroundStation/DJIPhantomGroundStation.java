/*
 * Bridges a ground-station API to VisionGsCmd and VisionCmd calls for the aircraft. Each level-2
 * command checks DJIDrone.getLevel() and then runs its VisionGsCmd call on an AsyncTask worker
 * thread. The boolean or integer reply is turned into a result enum and handed to the caller's
 * callback in onPostExecute. The joystick setters instead check their ranges and call setJoyStick
 * straight away on the calling thread. A Timer created by startUpdateTimer polls attitude and
 * state on each tick, fills the one static DJIGroundStationFlyingInfo and passes it to the
 * registered callback. The task, flying info and callback are static, so every instance shares
 * them; destroy stops the timer and clears the task.
 */
package dji.sdk.api.GroundStation;

import android.os.AsyncTask;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationControlMode;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationGoHomeResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationGpsStatus;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationHoverResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationOneKeyFlyResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResumeResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationTakeOffResult;
import dji.sdk.interfaces.DJIGroundStationExecutCallBack;
import dji.sdk.interfaces.DJIGroundStationFlyingInfoCallBack;
import dji.sdk.interfaces.DJIGroundStationGoHomeCallBack;
import dji.sdk.interfaces.DJIGroundStationHoverCallBack;
import dji.sdk.interfaces.DJIGroundStationOneKeyFlyCallBack;
import dji.sdk.interfaces.DJIGroundStationResumeCallBack;
import dji.sdk.interfaces.DJIGroundStationTakeOffCallBack;
import dji.sdk.tcp.vision.VisionCmd;
import dji.sdk.tcp.vision.VisionGsCmd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The static fields below are shared by all instances, so constructing a second instance replaces
 * the task and flying info that earlier instances return.
 */
public class DJIPhantomGroundStation extends DJIGroundStation {
    public final static String TAG = "DJIGroundStationController";
    /**
     * Non-null only between a successful startUpdateTimer and a later stopUpdateTimer or destroy;
     * startUpdateTimer uses this null check to refuse to start a second timer.
     */
    private Timer mTimer;


    /**
     * Waypoint list that downloadGroundStationTask rebuilds and getDJIGroundStationTask returns;
     * uploads do not read it. After destroy sets it to null, downloads report failure.
     */
    private static DJIGroundStationTask mGroundStationTask;
    /**
     * Receiver for polled flight info; it can only be set while the level is 2, and while it is
     * null each timer tick does nothing.
     */
    private static DJIGroundStationFlyingInfoCallBack mGroundStationFlyingInfoCallBack;
    /**
     * One object is reused on every tick, so a callback that keeps the reference sees its values
     * overwritten by the next tick.
     */
    private static DJIGroundStationFlyingInfo mFlyingInfo;

    /**
     * Runs on the Timer's own background thread, so the flying-info callback is called there, not
     * on the main thread.
     */
    private class VisionGroundStationTimeTask extends TimerTask {
        @Override
        public void run() {
            // Checked on every tick, so a timer started at level 1 runs idle until the level
            // becomes exactly 2.
            if (checkLevel2IsValid()) {
                if (VisionCmd.getCameraConnectionIsOk()) {
                    updateGroundStationFlyingInfo();
                }
            }
        }
    }

    /**
     * True for any level of 1 or higher; only startUpdateTimer uses this looser gate.
     */
    private static boolean checkLevel1IsValid() {
        boolean result = false;
        if (DJIDrone.getLevel() >= 1) {
            result = true;
        }
        return result;
    }

    /**
     * True only when the level is exactly 2, so a level above 2 fails every gated call, just as a
     * level below 2 does.
     */
    private static boolean checkLevel2IsValid() {
        boolean result = false;
        if (DJIDrone.getLevel() == 2) {
            result = true;
        }
        return result;
    }

    /**
     * Replaces the shared static task and info each time, which drops waypoints downloaded through
     * an earlier instance.
     */
    public DJIPhantomGroundStation() {
        mGroundStationTask = new DJIGroundStationTask();
        mFlyingInfo = new DJIGroundStationFlyingInfo();
    }

    @Override
    public boolean startUpdateTimer(int intervel) {
        boolean result = false;

        if (checkLevel1IsValid()) {
            if (mTimer == null) {
                mTimer = new Timer();
                VisionGroundStationTimeTask mWorkTask = new VisionGroundStationTimeTask();
                // First tick runs at once, then every intervel ms.
                mTimer.schedule(mWorkTask, 0, intervel);

                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean stopUpdateTimer() {
        boolean result = false;

        if (checkLevel2IsValid() && mTimer != null) {
            if (mTimer != null) {
                // A cancelled Timer can't be scheduled again, so the field is set to null after
                // cancel and purge, and the next startUpdateTimer builds a new one.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            result = true;
        }
        return result;
    }

    @Override
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mGroundStationTask = null;
    }

    @Override
    public void openGroundStation(final DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return VisionGsCmd.open();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The callback must be non-null; it is called without a check, and a null here
                    // throws on the main thread.
                    super.onPostExecute(result);
                    GroundStationResult mGroundStationResult;
                    if (result) {
                        mGroundStationResult = GroundStationResult.GS_Result_Successed;
                    } else {
                        mGroundStationResult = GroundStationResult.GS_Result_Failed;
                    }
                    mCallBack.onResult(mGroundStationResult);
                }
            }.execute();
        }
    }

    @Override
    public void closeGroundStation(final DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return VisionGsCmd.close();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    GroundStationResult mGroundStationResult;
                    if (result) {
                        mGroundStationResult = GroundStationResult.GS_Result_Successed;
                    } else {
                        mGroundStationResult = GroundStationResult.GS_Result_Failed;
                    }
                    mCallBack.onResult(mGroundStationResult);
                }
            }.execute();
        }
    }

    @Override
    public void uploadGroundStationTask(final DJIGroundStationTask task, final DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {

                    VisionGsCmd.GsJob gsJob = new VisionGsCmd.GsJob();

                    // The header is always a single non-looping pass at speed 2.0, whatever speeds
                    // the waypoints carry.
                    gsJob.isLoop = false;
                    // The header count equals the list size, so an empty task sends num 0 and then
                    // a zero-length point array.
                    gsJob.num = task.mWaypointsList.size();
                    gsJob.speed = 2.0f;
                    VisionGsCmd.uploadJob(gsJob);

                    int count = task.mWaypointsList.size();
                    VisionGsCmd.GsPoint[] gsPoints = new VisionGsCmd.GsPoint[count];
                    for (int i = 0; i < count; i++) {
                        VisionGsCmd.GsPoint point = new VisionGsCmd.GsPoint();
                        // The point index is the waypoint's position in the list, starting at 0.
                        point.index = i;
                        // degrees to radians
                        point.latitude = task.mWaypointsList.get(i).latitude * Math.PI / 180.0;
                        // Same conversion for the longitude read from the lontitude field: for
                        // example, 22.5 degrees times pi over 180 gives about 0.3927 radians.
                        point.longitude = task.mWaypointsList.get(i).lontitude * Math.PI / 180.0;
                        // Altitude, speed, heading, maxReachTime and stayTime pass through without
                        // any unit conversion; maxReachTime becomes the point's timeOut.
                        point.height = task.mWaypointsList.get(i).altitude;
                        point.speed = task.mWaypointsList.get(i).speed;
                        point.angle = task.mWaypointsList.get(i).heading;
                        point.timeOut = task.mWaypointsList.get(i).maxReachTime;
                        point.stayTime = task.mWaypointsList.get(i).stayTime;
                        gsPoints[i] = point;
                    }
                    return VisionGsCmd.uploadPoints(gsPoints);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    GroundStationResult mGroundStationResult;
                    if (result) {
                        mGroundStationResult = GroundStationResult.GS_Result_Successed;
                    } else {
                        mGroundStationResult = GroundStationResult.GS_Result_Failed;
                    }
                    mCallBack.onResult(mGroundStationResult);
                }
            }.execute();
        }
    }

    @Override
    public void downloadGroundStationTask(final DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // A null job, or one with num of 0 or less, leaves the shared task untouched
                    // and reports failure, as does a task cleared by destroy.
                    VisionGsCmd.GsJob gsJob = VisionGsCmd.downloadJob();
                    boolean bResult = false;
                    if ((gsJob != null) && (gsJob.num > 0) && (mGroundStationTask != null)) {
                        // Old waypoints are removed before any point is fetched. If downloadPoint
                        // returns null partway, the loop stops, the list stays partial, and the
                        // result is still success.
                        mGroundStationTask.RemoveAllWaypoint();
                        // Points are fetched by index from 0 to num minus 1; for example, num 3
                        // asks for points 0, 1 and 2.
                        for (int i = 0; i < gsJob.num; i++) {
                            VisionGsCmd.GsPoint gsPoint = VisionGsCmd.downloadPoint(i);
                            if (gsPoint == null) {
                                break;
                            }
                            // radians to degrees
                            DJIGroundStationWaypoint mWaypoint = new DJIGroundStationWaypoint(gsPoint.latitude * 180.0 / Math.PI, gsPoint.longitude * 180.0 / Math.PI);
                            mWaypoint.altitude = gsPoint.height;
                            mWaypoint.speed = gsPoint.speed;
                            mWaypoint.heading = gsPoint.angle;
                            mWaypoint.maxReachTime = gsPoint.timeOut;
                            mWaypoint.stayTime = gsPoint.stayTime;
                            // The shared task is changed in place on the worker thread, so a
                            // reference from getDJIGroundStationTask sees points appear while the
                            // download runs.
                            mGroundStationTask.addWaypoint(mWaypoint);
                        }
                        bResult = true;
                    }
                    return bResult;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    GroundStationResult mGroundStationResult;
                    if (result) {
                        mGroundStationResult = GroundStationResult.GS_Result_Successed;
                    } else {
                        mGroundStationResult = GroundStationResult.GS_Result_Failed;
                    }
                    mCallBack.onResult(mGroundStationResult);
                }
            }.execute();
        }
    }

    @Override
    public void startGroundStationTask(final DJIGroundStationTakeOffCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    return VisionGsCmd.startFly();
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    GroundStationTakeOffResult mGroundStationTakeOffResult;
                    if (result == 0) {
                        mGroundStationTakeOffResult = GroundStationTakeOffResult.GS_Takeoff_Timeout;
                    } else if (result == 1) {
                        mGroundStationTakeOffResult = GroundStationTakeOffResult.GS_Takeoff_Successed;
                    } else if (result == 2) {
                        mGroundStationTakeOffResult = GroundStationTakeOffResult.GS_Takeoff_Gps_Not_Ready;
                    } else if (result == 3) {
                        mGroundStationTakeOffResult = GroundStationTakeOffResult.GS_Takeoff_Mode_Error;
                    } else {
                        mGroundStationTakeOffResult = GroundStationTakeOffResult.GS_Takeoff_Unknown;
                    }
                    mCallBack.onResult(mGroundStationTakeOffResult);
                }
            }.execute();
        }
    }

    @Override
    public void pauseGroundStationTask(final DJIGroundStationHoverCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    VisionGsCmd.clearJoyStick();
                    return VisionGsCmd.pausePoint(0);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    GroundStationHoverResult mGroundStationHoverResult;
                    // Unlike take-off, a reply of 0 here falls through to GS_Hover_Unknown; 1 is
                    // success, 2 motors not started, and 3 GPS not ready.
                    if (result == 1) {
                        mGroundStationHoverResult = GroundStationHoverResult.GS_Hover_Successed;
                    } else if (result == 2) {
                        mGroundStationHoverResult = GroundStationHoverResult.GS_Hover_Moto_Not_Start;
                    } else if (result == 3) {
                        mGroundStationHoverResult = GroundStationHoverResult.GS_Hover_Gps_Not_Ready;
                    } else {
                        mGroundStationHoverResult = GroundStationHoverResult.GS_Hover_Unknown;
                    }
                    mCallBack.onResult(mGroundStationHoverResult);
                }
            }.execute();
        }
    }

    @Override
    public void oneKeyFly(final DJIGroundStationOneKeyFlyCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    return VisionGsCmd.oneKeyFly();
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    GroundStationOneKeyFlyResult mGroundStationOneKeyFlyResult;
                    if (result == 1) {
                        mGroundStationOneKeyFlyResult = GroundStationOneKeyFlyResult.GS_One_Key_Fly_Successed;
                    } else if (result == 2) {
                        mGroundStationOneKeyFlyResult = GroundStationOneKeyFlyResult.GS_One_Key_Fly_Gps_Not_Ready;
                    } else if (result == 3) {
                        mGroundStationOneKeyFlyResult = GroundStationOneKeyFlyResult.GS_One_Key_Fly_Takeoff;
                    } else if (result == 4) {
                        mGroundStationOneKeyFlyResult = GroundStationOneKeyFlyResult.GS_One_Key_Fly_IsFlying;
                    } else {
                        mGroundStationOneKeyFlyResult = GroundStationOneKeyFlyResult.GS_One_Key_Fly_Not_Auto_Mode;
                    }
                    mCallBack.onResult(mGroundStationOneKeyFlyResult);
                }
            }.execute();
        }
    }

    @Override
    public void continueGroundStationTask(final DJIGroundStationResumeCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    VisionGsCmd.clearJoyStick();
                    return VisionGsCmd.pausePoint(1);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    GroundStationResumeResult mGroundStationResumeResult;
                    if (result == 1) {
                        mGroundStationResumeResult = GroundStationResumeResult.GS_Resume_Successed;
                    } else if (result == 2) {
                        mGroundStationResumeResult = GroundStationResumeResult.GS_Resume_Gps_Not_Ready;
                    } else {
                        mGroundStationResumeResult = GroundStationResumeResult.GS_Resume_Unknown;
                    }
                    mCallBack.onResult(mGroundStationResumeResult);
                }
            }.execute();
        }
    }

    @Override
    public void goHome(final DJIGroundStationGoHomeCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    return VisionGsCmd.startReturn();
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    GroundStationGoHomeResult mGroundStationGoHomeResult;
                    if (result == 0) {
                        mGroundStationGoHomeResult = GroundStationGoHomeResult.GS_GoHome_Timeout;
                    } else if (result == 21) {
                        mGroundStationGoHomeResult = GroundStationGoHomeResult.GS_GoHome_Successed;
                    } else if (result == 22) {
                        mGroundStationGoHomeResult = GroundStationGoHomeResult.GS_GoHome_Gps_Not_Ready;
                    } else {
                        mGroundStationGoHomeResult = GroundStationGoHomeResult.GS_GoHome_Unknown;
                    }
                    mCallBack.onResult(mGroundStationGoHomeResult);
                }
            }.execute();
        }
    }

    @Override
    public void setAircraftYawSpeed(int yawSpeed, DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            GroundStationResult mGroundStationResult;
            if ((yawSpeed < -1000) || (yawSpeed > 1000)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            // setJoyStick takes pitch, roll, yaw and throttle in that order, so yaw is the third
            // argument. The raw throttle sent is 0, not the 5000 that setAircraftThrottle sends
            // for hold.
            if (VisionGsCmd.setJoyStick(0, 0, yawSpeed, 0)) {
                mGroundStationResult = GroundStationResult.GS_Result_Successed;
            } else {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
            }
            mCallBack.onResult(mGroundStationResult);
        }
    }

    @Override
    public void setAircraftPitchSpeed(int pitchSpeed, DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            GroundStationResult mGroundStationResult;
            if ((pitchSpeed < -1000) || (pitchSpeed > 1000)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            if (VisionGsCmd.setJoyStick(pitchSpeed, 0, 0, 0)) {
                mGroundStationResult = GroundStationResult.GS_Result_Successed;
            } else {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
            }
            mCallBack.onResult(mGroundStationResult);
        }
    }

    @Override
    public void setAircraftRollSpeed(int rollSpeed, DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            GroundStationResult mGroundStationResult;
            if ((rollSpeed < -1000) || (rollSpeed > 1000)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            if (VisionGsCmd.setJoyStick(0, rollSpeed, 0, 0)) {
                mGroundStationResult = GroundStationResult.GS_Result_Successed;
            } else {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
            }
            mCallBack.onResult(mGroundStationResult);
        }
    }

    @Override
    public void setAircraftThrottle(int throttle, DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            GroundStationResult mGroundStationResult;
            if ((throttle < 0) || (throttle > 2)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            // map throttle command (0 hold, 1 up, 2 down) to joystick value
            if (throttle == 0) {
                throttle = 5000;
            } else if (throttle == 1) {
                throttle = 5001;
            } else if (throttle == 2) {
                throttle = 4999;
            }

            // Sends the mapped value with zero pitch, roll and yaw; for example,
            // setAircraftThrottle(2) sends setJoyStick(0, 0, 0, 4999).
            if (VisionGsCmd.setJoyStick(0, 0, 0, throttle)) {
                mGroundStationResult = GroundStationResult.GS_Result_Successed;
            } else {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
            }
            mCallBack.onResult(mGroundStationResult);
        }
    }

    @Override
    public void setAircraftJoystick(int yawSpeed, int pitchSpeed, int rollSpeed, int throttle, DJIGroundStationExecutCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            GroundStationResult mGroundStationResult;
            if ((yawSpeed < -1000) || (yawSpeed > 1000)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            if ((pitchSpeed < -1000) || (pitchSpeed > 1000)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            if ((rollSpeed < -1000) || (rollSpeed > 1000)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            if ((throttle < 0) || (throttle > 2)) {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
                mCallBack.onResult(mGroundStationResult);
                return;
            }

            // Same mapping as setAircraftThrottle: 0 becomes 5000, 1 becomes 5001, and 2 becomes
            // 4999.
            if (throttle == 0) {
                throttle = 5000;
            } else if (throttle == 1) {
                throttle = 5001;
            } else if (throttle == 2) {
                throttle = 4999;
            }

            // The parameters arrive as yaw, pitch, roll, throttle but are sent as pitch, roll,
            // yaw, throttle; for example, (100, 200, 300, 1) sends setJoyStick(200, 300, 100,
            // 5001).
            if (VisionGsCmd.setJoyStick(pitchSpeed, rollSpeed, yawSpeed, throttle)) {
                mGroundStationResult = GroundStationResult.GS_Result_Successed;
            } else {
                mGroundStationResult = GroundStationResult.GS_Result_Failed;
            }
            mCallBack.onResult(mGroundStationResult);
        }
    }


    @Override
    public DJIGroundStationFlyingInfoCallBack getGroundStationFlyingInfoCallBack() {
        if (!checkLevel2IsValid()) {
            return null;
        } else {
            return mGroundStationFlyingInfoCallBack;
        }
    }

    @Override
    public void setGroundStationFlyingInfoCallBack(DJIGroundStationFlyingInfoCallBack mCallBack) {
        if (checkLevel2IsValid()) {
            mGroundStationFlyingInfoCallBack = mCallBack;
        }
    }

    /**
     * Called on the timer thread. Each value is read by a separate VisionGsCmd or VisionCmd call,
     * so a tick's values may come from different moments.
     */
    private void updateGroundStationFlyingInfo() {
        if (mGroundStationFlyingInfoCallBack != null) {
            if (mFlyingInfo != null) {
                mFlyingInfo.targetWaypointIndex = VisionGsCmd.FlyAttiInfo.getIndex();
                // The int casts drop any fraction toward zero; for example, a pitch of -3.7 would
                // become -3.
                mFlyingInfo.pitch = (int) VisionGsCmd.FlyAttiInfo.getPitch();
                mFlyingInfo.roll = (int) VisionGsCmd.FlyAttiInfo.getRoll();
                mFlyingInfo.yaw = (int) VisionGsCmd.FlyAttiInfo.getYaw();
                mFlyingInfo.vx = (int) VisionGsCmd.FlyAttiInfo.getXSpeed();
                mFlyingInfo.vy = (int) VisionGsCmd.FlyAttiInfo.getYSpeed();
                mFlyingInfo.vz = (int) VisionGsCmd.FlyAttiInfo.getZSpeed();
                mFlyingInfo.altitude = VisionGsCmd.FlyStateInfo.getHeight();
                // The home position comes from VisionCmd.getCraft_info, while the current position
                // comes from VisionGsCmd.FlyAttiInfo.
                mFlyingInfo.homeLocationLatitude = VisionCmd.getCraft_info(8);
                mFlyingInfo.homeLocationLongitude = VisionCmd.getCraft_info(9);
                mFlyingInfo.phantomLocationLatitude = VisionGsCmd.FlyAttiInfo.getLatitude();
                mFlyingInfo.phantomLocationLongitude = VisionGsCmd.FlyAttiInfo.getLongitude();
                // Only the listed mode codes are mapped; gaps such as 4 to 10 and 15 fall to
                // GS_Mode_Unknown.
                switch (VisionGsCmd.FlyStateInfo.getMode()) {
                    case 0:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Manual;
                        break;
                    case 1:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Gps_Cruise;
                        break;
                    case 2:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Gps_Atti;
                        break;
                    case 3:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Atti;
                        break;
                    case 11:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Waypoint;
                        break;
                    case 12:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Gohome;
                        break;
                    case 13:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Pause_1;
                        break;
                    case 14:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Single;
                        break;
                    case 16:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Pause_2;
                        break;
                    case 17:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Landing;
                        break;
                    case 18:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_TakeOff;
                        break;
                    default:
                        mFlyingInfo.controlMode = GroundStationControlMode.GS_Mode_Unknown;
                        break;
                }
                // A GPS state of 0 and any value outside 0 to 3 both give GS_GPS_Unknown.
                switch (VisionGsCmd.FlyStateInfo.getGpsState()) {
                    case 0:
                        mFlyingInfo.gpsStatus = GroundStationGpsStatus.GS_GPS_Unknown;
                        break;
                    case 1:
                        mFlyingInfo.gpsStatus = GroundStationGpsStatus.GS_GPS_Weak;
                        break;
                    case 2:
                        mFlyingInfo.gpsStatus = GroundStationGpsStatus.GS_GPS_Good;
                        break;
                    case 3:
                        mFlyingInfo.gpsStatus = GroundStationGpsStatus.GS_GPS_Excellent;
                        break;
                    default:
                        mFlyingInfo.gpsStatus = GroundStationGpsStatus.GS_GPS_Unknown;
                        break;
                }

                // Passes the shared object itself on the timer thread; a receiver that touches UI
                // must switch threads itself.
                mGroundStationFlyingInfoCallBack.onResult(mFlyingInfo);
            }
        }
    }

    @Override
    public DJIGroundStationTask getDJIGroundStationTask() {
        if (!checkLevel2IsValid()) {
            return null;
        } else {
            return mGroundStationTask;
        }
    }
}
