/*
 * Wraps the drone SDK for a Cordova plugin: battery, main-controller and flying-info updates are
 * merged into one shared JSON state object, and the main-controller callback streams that object
 * to a kept-open Cordova callback. Ground station commands (opening, takeoff, mode changes,
 * waypoint upload) take SDK callbacks and report through Cordova callbacks, log lines or a
 * jdeferred promise. waitForHomeLocation and connectedToGroundstation block the caller, polling
 * once a second until a callback flips shared state. resetState returns every shared field to its
 * starting value so a new session can begin.
 */
package com.calvino.dji2;

import com.dji.frame.interfaces.V_CallBack_ReceiveData;

import dji.sdk.api.Battery.DJIBatteryProperty;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.GroundStation.DJIGroundStationFlyingInfo;
import dji.sdk.api.GroundStation.DJIGroundStationTask;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef;
import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;
import dji.sdk.api.MainController.DJIMainControllerSystemState;
import dji.sdk.interfaces.DJIBatteryUpdateInfoCallBack;
import dji.sdk.interfaces.DJIGroundStationExecutCallBack;
import dji.sdk.interfaces.DJIGroundStationGoHomeCallBack;
import dji.sdk.interfaces.DJIGroundStationHoverCallBack;
import dji.sdk.interfaces.DJIGroundStationResumeCallBack;
import dji.sdk.interfaces.DJIGroundStationTakeOffCallBack;
import dji.sdk.interfaces.DJIMcuUpdateStateCallBack;
import dji.sdk.util.WifiStateUtil;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class DDPhantom2 {
    /**
     * Last GPS status text from updateStateFromFlyingInfo. hasGPSLock compares it to two strings,
     * so it must first be set by resetState or a flying-info update.
     */
    private String currentGpsStatus;
    /**
     * Written by the main-controller callback and read through isFlying.
     */
    private volatile boolean inFlight;
    /**
     * True from the start of a waypoint upload until the upload fails, finishes, or the follow-up
     * task start reports back.
     */
    private boolean settingWaypoints;
    /**
     * Set true only when an open attempt succeeds. connectedToGroundstation loops while it is
     * false.
     */
    private volatile boolean groundStationConnected;
    /**
     * Handshake flag: cleared before each open attempt and set by a callback once that attempt's
     * outcome, including any close after a failure, is known.
     */
    private volatile boolean groundStationResultDeferred;

    /**
     * Failed open attempts in the current connectedToGroundstation call. Retries stop at 10, and
     * the count goes back to 0 when the call returns.
     */
    private int numGroundstationFails;

    /**
     * Starts at (0,0), which isHomeValid treats as unset. Each main-controller update replaces it.
     */
    private volatile LatLng home;
    private DDWarnings warningManager;
    private CallbackContext statusCallbackContext;

    private DJIMcuUpdateStateCallBack mcuCallback = null;
    private DJIBatteryUpdateInfoCallBack batteryCallback = null;
    /**
     * Shared by every callback and addState. resetState swaps in a new object, and the callbacks
     * read the field each time, so they write into the new one.
     */
    private JSONObject droneState = new JSONObject();

    private DJILogger LOGGER = DJILogger.getLogger();

    public DDPhantom2(DDWarnings warningManager) {
        this.warningManager = warningManager;
        inFlight = false;
        settingWaypoints = false;
        home = new LatLng(0.0, 0.0);
    }

    /**
     * Built once. Each battery update stores only the remaining percentage under "power", which
     * getCurrentBattery reads. A JSON error drops that update.
     */
    private void createBatteryCallback() {
        if (batteryCallback == null) {
            batteryCallback = new DJIBatteryUpdateInfoCallBack() {

                @Override
                public void onResult(DJIBatteryProperty state) {
                    try {
                        droneState.put("power", state.remainPowerPercent);
                    } catch (JSONException e) {
                    }
                }
            };
        }
    }

    /**
     * Built once and registered by startStatusUpdate. Each update refreshes position, home, speed,
     * altitude, heading and flight flag, recomputes warnings, then pushes the whole state object
     * to the status callback.
     */
    private void createMcuCallback() {
        if (mcuCallback == null) {
            mcuCallback = new DJIMcuUpdateStateCallBack() {
                @Override
                public void onResult(DJIMainControllerSystemState state) {
                    try {
                        droneState.put("rangeExtenderPowerLevel", DJIDrone.getDjiRangeExtender().getRangeExtenderPowerLevel());
                    } catch (JSONException e) {
                    }

                    // Replacing home on every update lets waitForHomeLocation and setWaypoints see
                    // the controller's latest home as soon as it becomes non-zero.
                    home = new LatLng(state.homeLocationLatitude,state.homeLocationLongitude);
                    try {
                        droneState.put("name", "status");
                        droneState.put("speed", state.speed);
                        droneState.put("home", home.toJSON());
                        droneState.put("lat",state.phantomLocationLatitude);
                        droneState.put("lng",state.phantomLocationLongitude);
                        droneState.put("altitude", state.altitude);
                        droneState.put("heading", state.yaw);
                        droneState.put("inFlight", state.isFlying);
                        // Warnings are recomputed only after this update's values are in
                        // droneState, so the sent object carries warnings that match them.
                        warningManager.updateWarningsFromState(droneState);
                        droneState.put("warnings", warningManager.getWarnings());
                        droneState.put("errors", warningManager.getErrors());
                        inFlight= state.isFlying;

                        if (statusCallbackContext != null) {
                            PluginResult statusResult = new PluginResult(PluginResult.Status.OK, droneState);
                            // keepCallback keeps the Cordova callback open so the same JavaScript
                            // handler receives every later update.
                            statusResult.setKeepCallback(true);
                            statusCallbackContext.sendPluginResult(statusResult);
                        }
                    } catch (JSONException e) {
                        // If any put fails, a JSON_EXCEPTION result is sent instead, without
                        // keepCallback set.
                        if (statusCallbackContext != null) {
                            statusCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                        }
                    }

                    // The status object has already been sent by this point, so the Wi-Fi level
                    // stored here reaches JavaScript only with a later update.
                    WifiStateUtil.getPhantomWifiLevel(new V_CallBack_ReceiveData() {

                        @Override
                        public void exec(Object obj) {
                            try {
                                droneState.put("rangeExtenderWifiLevel", (Integer) obj);
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
            };
        }
    }

    /**
     * Starts the periodic battery and main-controller polls with intervals of 5000 and 1000, and
     * hooks up the battery callback. Status streaming also needs startStatusUpdate to register the
     * main-controller callback.
     */
    public void initialize() {
        DJIDrone.getDjiBattery().startUpdateTimer(5000);
        DJIDrone.getDjiMC().startUpdateTimer(1000);

        createBatteryCallback();
        DJIDrone.getDjiBattery().setBatteryUpdateInfoCallBack(batteryCallback);
    }

    /**
     * Tears down the main controller, battery and range extender, then disconnects. release only
     * stops the timers.
     */
    public void destroy() {
        destroyDrone();
    }

    public boolean getSettingWaypoints() {
        return settingWaypoints;
    }

    /**
     * Needs both a good or excellent GPS status and usable coordinates. For example, "GS_GPS_Good"
     * with lng 0.0 gives false.
     */
    public boolean hasGPSLock() {
        return (currentGpsStatus.equals("GS_GPS_Good") || currentGpsStatus.equals("GS_GPS_Excellent")) && isValidCoords();
    }

    private boolean isValidCoords() {
        boolean validCoords = false;

        // Reads whichever lat/lng was stored last, from either the main-controller update or the
        // flying-info update.
        if (droneState.has("lat") && droneState.has("lng")) {
            try {
                double lat = droneState.getDouble("lat");
                double lng = droneState.getDouble("lng");

                // -1.0 or 0.0 on either axis counts as no fix. Example: lat 45.1 with lng 0.0 is
                // rejected. isHomeValid uses the same rule for home.
                if (lat != -1.0 && lng != -1.0 && lat != 0.0 && lng != 0.0)
                    validCoords = true;
            } catch (JSONException e) {

            }
        }

        return validCoords;
    }

    public int getCurrentBattery() {
        if (droneState.has("power")) {
            try {
                return droneState.getInt("power");
            } catch (JSONException e) {

            }
        }

        // Reports a full battery when no reading is stored yet or the stored value can't be read
        // as an int.
        return 100;
    }

    public boolean isFlying() {
        return inFlight;
    }

    /**
     * Also writes lat/lng, so the position in droneState comes from whichever of this and the
     * main-controller callback ran last.
     */
    public void updateStateFromFlyingInfo(DJIGroundStationFlyingInfo mFlyingInfo) {
        String newGpsStatus = mFlyingInfo.gpsStatus.toString();
        // Log only when the GPS status changes
        if (!newGpsStatus.equals(currentGpsStatus)) {
            LOGGER.info("gpsStatus is " + mFlyingInfo.gpsStatus);
        }
        // Set after the comparison so the log fires once per change. The first update always logs
        // unless the status matches the value set by resetState.
        currentGpsStatus = newGpsStatus;

        try {
            droneState.put("lat",mFlyingInfo.phantomLocationLatitude);
            droneState.put("lng",mFlyingInfo.phantomLocationLongitude);
            droneState.put("controlMode", mFlyingInfo.controlMode);
        } catch (JSONException e) {
        }
    }

    /**
     * Starts the uploaded ground station task. Only a result value of 2 resolves the Cordova
     * callback with success; any other value sends an error.
     */
    public void takeoff(final CallbackContext callbackContext) {
        LOGGER.info("Attempting to takeoff.");

        DJIDrone.getDjiGroundStation().startGroundStationTask(new DJIGroundStationTakeOffCallBack() {
            @Override
            public void onResult(DJIGroundStationTypeDef.GroundStationTakeOffResult result) {
                if (result.value() == 2) {
                    callbackContext.success();
                    LOGGER.info("takeoff successful.");
                } else {
                    LOGGER.error("Drone Error: takeoff failed.");
                    callbackContext.error("Takeoff failed. Check drone and controller.");
                }
                LOGGER.info("Takeoff result: " + result.value());
            }
        });
    }

    /**
     * Resetting home to (0,0) makes waitForHomeLocation wait for a fresh main-controller report
     * instead of an old one. The callback context is kept for every later status push.
     */
    public void startStatusUpdate(final CallbackContext callbackContext) {
        home = new LatLng(0.0, 0.0);
        statusCallbackContext = callbackContext;

        createMcuCallback();

        LOGGER.info("Main Controller Version = " + DJIDrone.getDjiMC().getMcuVersion());
        DJIDrone.getDjiMC().setMcuUpdateStateCallBack(mcuCallback);
    }

    /**
     * Lets the caller put extra keys into the shared state. They go out with the next
     * main-controller push, but keys that callback writes get overwritten.
     */
    public void addState(String label, String value) {
        try {
            droneState.put(label, value);
        } catch (JSONException e) {

        }
    }

    public void addState(String label, int value) {
        try {
            droneState.put(label, value);
        } catch (JSONException e) {

        }
    }

    public void addState(String label, double value) {
        try {
            droneState.put(label, value);
        } catch (JSONException e) {

        }
    }

    /**
     * Blocks the calling thread with no timeout, checking once a second until the main-controller
     * callback has stored a home where neither coordinate is 0.0 or -1.0.
     */
    public void waitForHomeLocation() {
        LOGGER.info("Starting wait for home location.");

        while (!isHomeValid()) {
            DDUtil.sleepThread(1000);
        }

        LOGGER.info("Set home location as " + home.lat + ", " + home.lng);
    }

    /**
     * Mode names are matched case-sensitively. Each command's result is only logged, and the
     * caller gets nothing back.
     */
    public void setMode(String mode) {
        if ("Auto".equals(mode)) {
            DJIDrone.getDjiGroundStation().continueGroundStationTask(new DJIGroundStationResumeCallBack() {
                @Override
                public void onResult(DJIGroundStationTypeDef.GroundStationResumeResult result) {
                    LOGGER.info("Resume Mission result: " + result.value());
                }
            });
        } else if ("Pause".equals(mode)) {
            DJIDrone.getDjiGroundStation().pauseGroundStationTask(new DJIGroundStationHoverCallBack() {
                @Override
                public void onResult(DJIGroundStationTypeDef.GroundStationHoverResult result) {
                    LOGGER.info("Pause Mission result: " + result.value());
                }
            });
        } else if ("RTL".equals(mode)) {
            DJIDrone.getDjiGroundStation().goHome(new DJIGroundStationGoHomeCallBack() {
                @Override
                public void onResult(DJIGroundStationTypeDef.GroundStationGoHomeResult result) {
                    LOGGER.info("RTL result: " + result.value());
                }
            });
        } else {
            LOGGER.error("Unknown mode requested.");
        }
    }

    /**
     * Returns a promise that resolves true once the waypoints are uploaded, and for inFlightUpdate
     * also once the task has started with result value 2. Otherwise it rejects with false. It
     * rejects at once, without uploading, when home is not valid.
     */
    public Promise setWaypoints(final List<DJIGroundStationWaypoint> waypoints, final boolean inFlightUpdate) {
        LOGGER.info("Attempting to set waypoints.");
        final Deferred deferred = new DeferredObject();
        final Promise promise = deferred.promise();

        if (!isHomeValid()) {
            LOGGER.error("Drone Error: No home location set, not setting waypoints.");
            deferred.reject(false);

            return promise;
        }

        DJIGroundStationTask mTask = new DJIGroundStationTask();
        // Waypoints are added in list order. An empty list still uploads an empty task.
        for (int i = 0; i < waypoints.size(); i++) {
            mTask.addWaypoint(waypoints.get(i));
        }
        // Every path below clears this flag before settling the promise.
        settingWaypoints = true;
        DJIDrone.getDjiGroundStation().uploadGroundStationTask(mTask, new DJIGroundStationExecutCallBack() {
            @Override
            public void onResult(DJIGroundStationTypeDef.GroundStationResult result) {
                final boolean waypointsLoaded = checkGroundStationResult(result);
                // checkGroundStationResult has already passed this result to the warning manager,
                // so it gets the same outcome twice.
                warningManager.checkGroundStationWarning(waypointsLoaded);

                if (!waypointsLoaded) {
                    settingWaypoints = false;
                    deferred.reject(false);

                    return;
                }

                if (inFlightUpdate) {
                    DJIDrone.getDjiGroundStation().startGroundStationTask(new DJIGroundStationTakeOffCallBack() {
                        @Override
                        public void onResult(DJIGroundStationTypeDef.GroundStationTakeOffResult takeOffResult) {
                            settingWaypoints = false;

                            if (takeOffResult.value() ==2) {
                                deferred.resolve(true);
                                LOGGER.info("Start ground station task successful");
                            } else {
                                deferred.reject(false);
                                LOGGER.error("start ground station task failed.");
                            }
                        }
                    });
                } else {
                    settingWaypoints = false;
                    deferred.resolve(true);
                }
            }
        });

        return promise;
    }

    /**
     * Blocks: each pass starts one open attempt, then sleeps a second at a time until that
     * attempt's callback sets groundStationResultDeferred. If already connected, the loop is
     * skipped and true is returned straight away with no attempt.
     */
    public boolean connectedToGroundstation() {
        LOGGER.info("Attempting to setup ground station.");

        while (!groundStationConnected && numGroundstationFails < 10) {
            groundStationResultDeferred = false;
            connectToGroundstation();

            while (!groundStationResultDeferred) {
                DDUtil.sleepThread(1000);
            }
        }

        boolean retVal;
        // The loop ends either on success or when failures reach 10, so only exactly 10 means
        // giving up. Example: 3 failures, then success, returns true.
        if (numGroundstationFails == 10) {
            LOGGER.error("Failed to start groundstation.");
            retVal = false;
        } else {
            LOGGER.info("Started groundstation successfully.");
            retVal = true;
        }
        // Cleared so a later call gets another 10 tries.
        numGroundstationFails = 0;

        return retVal;
    }

    public boolean isHomeValid() {
        return home.lat != -1.0 && home.lng != -1.0 && home.lat != 0.0 && home.lng != 0.0;
    }

    public LatLng getHome() {
        return home;
    }

    private void connectToGroundstation() {
        // Waits, polling once a second, until the SDK has a ground station object to open.
        while (DJIDrone.getDjiGroundStation() == null) { DDUtil.sleepThread(1000); }

        DJIDrone.getDjiGroundStation().openGroundStation(new DJIGroundStationExecutCallBack() {

            @Override
            public void onResult(DJIGroundStationTypeDef.GroundStationResult result) {
                // On a failure below the tenth, the handshake flag is set only after the close
                // finishes, so the next open attempt starts only after the close has reported
                // back.
                if (result != DJIGroundStationTypeDef.GroundStationResult.GS_Result_Successed) {
                    numGroundstationFails++;
                    groundStationConnected = false;

                    if (numGroundstationFails < 10) {
                        LOGGER.error("Failed to open groundstation, trying again.");
                        LOGGER.info("Attempting to close ground station.");
                        DJIDrone.getDjiGroundStation().closeGroundStation(new DJIGroundStationExecutCallBack() {

                            @Override
                            public void onResult(DJIGroundStationTypeDef.GroundStationResult closeResult) {
                                groundStationResultDeferred = true;
                                LOGGER.info("Close groundstation return code ="+closeResult.value());
                            }
                        });
                    } else {
                        LOGGER.error("Drone Error: Failed to open groundstation 10 times, waiting for drone instead.");
                        groundStationResultDeferred = true;
                    }
                } else {
                    groundStationResultDeferred = true;
                    groundStationConnected = true;
                }
            }
        });
    }

    /**
     * Success maps to true, and Failed or Timeout to false. Any other result is logged but still
     * counts as success. The warning manager is told the outcome each time.
     */
    private boolean checkGroundStationResult(DJIGroundStationTypeDef.GroundStationResult result) {
        boolean gsSucess = true;

        if (result == DJIGroundStationTypeDef.GroundStationResult.GS_Result_Successed) {
            LOGGER.info("GroundStation command succeeded.");
        } else if (result == DJIGroundStationTypeDef.GroundStationResult.GS_Result_Failed) {
            LOGGER.error("Drone Error: GroundStation command failed.");
            gsSucess = false;
        } else if (result == DJIGroundStationTypeDef.GroundStationResult.GS_Result_Timeout) {
            LOGGER.error("Drone Error: GroundStation command timed out.");
            gsSucess = false;
        } else {
            LOGGER.error("Drone Error: Unknown GroundStation result: " + result.value());
        }
        warningManager.checkGroundStationWarning(gsSucess);

        return gsSucess;
    }

    private void destroyDrone() {
        DJIDrone.getDjiMC().destroy();
        DJIDrone.getDjiBattery().destroy();
        DJIDrone.getDjiRangeExtender().destroy();
        DJIDrone.disconnectToDrone();
    }

    public void release() {
        // Stops only the two polls started by initialize. The callbacks stay registered.
        DJIDrone.getDjiMC().stopUpdateTimer();
        DJIDrone.getDjiBattery().stopUpdateTimer();
    }

    /**
     * Clearing statusCallbackContext stops status pushes until startStatusUpdate runs again, even
     * though the main-controller callback stays registered.
     */
    public void resetState() {
        statusCallbackContext = null;
        droneState = new JSONObject();
        currentGpsStatus = "GS_GPS_Unknown";
        inFlight = false;
        settingWaypoints = false;

        numGroundstationFails = 0;

        groundStationResultDeferred = false;
        // Both handshake flags are cleared so the next connectedToGroundstation call starts over.
        groundStationConnected = false;

        home = new LatLng(0.0, 0.0);
    }
}
