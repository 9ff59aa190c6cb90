/*
 * Bridges a Cordova web app to a DJI drone for photo-survey missions, sending each JavaScript
 * action in execute to connection, flight, camera, download and upload helpers. The calls build on
 * each other: prepNewMission creates the telemetry callback that preflightChecks registers,
 * checkReadyForPlan creates currentPlan from the first GPS-locked telemetry, and startMission
 * needs that plan to build waypoints. After that, each ground-station telemetry update goes
 * through updateWaypoints, which turns chunk-relative waypoint indices into plan indices, sends
 * further waypoint chunks and calls checkMissionPhase. That phase check starts photo capture and
 * detects completion, cancellation or manual landing. It then triggers downloads, which lead to
 * uploads once the drone has landed and the user confirms. Mission flags and counters live in
 * shared fields that several threads read and that resetState clears.
 */
package com.calvino.dji2;

import android.app.Activity;
import android.content.Context;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIDroneTypeDef;
import dji.sdk.api.GroundStation.DJIGroundStationFlyingInfo;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef;
import dji.sdk.interfaces.DJIGerneralListener;
import dji.sdk.interfaces.DJIGroundStationFlyingInfoCallBack;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Class for handling the DJI Groundstation API
 */
public class dji2 extends CordovaPlugin {

    /**
     * Shared logger, assigned in initialize; every other method uses it, so initialize must run
     * first.
     */
    private static DJILogger LOGGER;
    /**
     * Longitude tolerance in degrees for isNearWaypoint; a position counts as near only when its
     * longitude is within this distance of the waypoint's longitude.
     */
    private static final double DEGREES_LONGITUDE_PER_8METER = 0.0000887275428;
    /**
     * Latitude tolerance for isNearWaypoint; for example a latitude 0.00005 degrees off passes
     * (0.00005 < 0.0000721), while 0.0001 degrees off fails.
     */
    private static final double DEGREES_LATITUDE_PER_8METER = 0.0000720987161600;
    Context context;
    private DJIGroundStationFlyingInfoCallBack groundStationFlyingInfoCallback;
    private Downloader downloadManager;
    private Uploader uploadManager;
    /**
     * Set once downloads have been triggered for this mission, by completion, cancellation, manual
     * landing or returnHome; every trigger path checks it first, so downloads start once per
     * mission.
     */
    private boolean missionComplete = false;
    /**
     * Becomes true once the plan index passes 1; a later index below 1 can then be read as a
     * cancelled mission rather than one not yet begun.
     */
    private boolean missionStarted = false;
    /**
     * Plan index of the waypoint the drone is heading to, or the raw negative index the drone
     * reports.
     */
    private int currentWaypoint = 0;
    /**
     * Last index seen, so the switch log and the currentWaypoint state update happen only when the
     * index changes.
     */
    private int lastWaypoint = 0;
    /**
     * Plan index of the first waypoint in the chunk most recently uploaded; it is added to the
     * drone's chunk-relative target index. It starts at 0 for the first chunk.
     */
    private int currentWaypointOffset = 0;
    private String currentUser = "";
    /**
     * Set once RTL is commanded or a landing is seen; volatile because startUploads polls it in a
     * loop while telemetry handling sets it.
     */
    private volatile boolean landTriggered = false;
    /**
     * Session id taken from preflightChecks; it names the Plan and initializes the downloader,
     * uploader and logger.
     */
    private String session;
    /**
     * Created by checkReadyForPlan and filled by prepareForFlight; while it is null, telemetry
     * only checks readiness and checkMissionPhase does nothing.
     */
    private Plan currentPlan;
    private DDConnectionManager ddConnectionManager;
    private DDPhantom2 drone;
    private DDGimbal gimbal;
    private DDPhantom2Camera djiCamera;
    private DDWarnings warningManager;
    /**
     * Holds one of the three CONFIRMATION_ values; confirmUploads writes it from a plugin call and
     * uploadImagesNow polls it on another thread, hence volatile.
     */
    private volatile int uploadConfirmation = 0;
    private static final int CONFIRMATION_WAITING = 0;
    private static final int CONFIRMATION_UPLOAD_NOW = 1;
    private static final int CONFIRMATION_UPLOAD_LATER = 2;
    /**
     * Callback kept open so the readiness state can be pushed to JavaScript; cleared by
     * resetState.
     */
    private CallbackContext flyingInfoCallbackContext = null;
    /**
     * Set by initializeDJI and never cleared; onPause and getNearbyDrones read it.
     */
    private boolean djiInitialized = false;
    /**
     * True from startMission or preflightChecks until takeoff or plan readiness clears it; while
     * it is true, onPause leaves the phone on the drone's network.
     */
    private boolean droneConnectionRequired = false;
    private Activity activity = null;

    /**
     * Clears mission state and each helper's state before a new mission; uploadConfirmation,
     * currentUser and djiInitialized are kept.
     */
    private void resetState() {
        currentPlan = null;
        flyingInfoCallbackContext = null;
        currentWaypointOffset = 0;
        currentWaypoint = 0;
        lastWaypoint = 0;
        session = "";
        landTriggered = false;
        missionComplete = false;
        missionStarted = false;
        droneConnectionRequired = false;
        if (drone != null) {
            drone.resetState();
        }
        if (djiCamera != null) {
            djiCamera.resetState();
        }
        if (gimbal != null) {
            gimbal.resetState();
        }
        if (warningManager != null) {
            warningManager.resetState();
        }
    }

    /**
     * Creates the logger, crash reporter, connection manager and helper objects once per plugin
     * instance; the drone and the camera share one DDWarnings instance, so both report to the same
     * warning manager.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        context = cordova.getActivity().getApplicationContext();
        CrittercismConfig config = new CrittercismConfig();
        LOGGER = DJILogger.getLogger();
        LOGGER.initialize(context);
        config.setLogcatReportingEnabled(true);
        Crittercism.initialize(context, "YOUR_CRITTERCISM_APP_ID");

        warningManager = new DDWarnings();
        drone = new DDPhantom2(warningManager);
        ddConnectionManager = DDConnectionManager.getConnectionManager();
        ddConnectionManager.initialize(context, cordova, 0);
        djiCamera = new DDPhantom2Camera(cordova, warningManager);
        downloadManager = new Downloader();
        uploadManager = new Uploader();
        gimbal = new DDGimbal();
    }

    /**
     * Records the user id from message[0] for crash reports and logs; if message[0] is missing,
     * the previous id is kept. If the Phantom network is already connected, an error is sent on
     * the callback, but initialization still continues with the permission check and SDK
     * connection.
     */
    private void initializeDJI(JSONArray message, CallbackContext callbackContext) {
        djiInitialized = true;
        ddConnectionManager.initializeDJI();

        try {
            currentUser = message.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Crittercism.setUsername(currentUser);
        LOGGER.setUsername(currentUser);

        if (ddConnectionManager.connectedToPhantom()) {
            PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Initialized while connecting to Phantom.");
            callbackContext.sendPluginResult(r);
        }
        // The permission check runs on its own thread, and onInitSDK follows immediately without
        // waiting for its result.
        checkSDKPermission(callbackContext);
        onInitSDK();
    }


    /**
     * Sends one action name to its handler and returns true for any known action; false makes
     * Cordova report the action as invalid. Several handlers reply later or from a worker thread,
     * and some, such as prepNewMission, returnHome, pauseMission and confirmUploads, send no
     * result.
     */
    @Override
    public boolean execute(String action, JSONArray message, final CallbackContext callbackContext) throws JSONException {

        LOGGER.info("Executing command: " + action);
        if ("test".equals(action)) {
            // Simple Cordova Native Bridge Test
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });

        } else if (action.equals("connectTo")) {
            // The connect result is sent in string form, and the callback is kept open.
            PluginResult result = new PluginResult(PluginResult.Status.OK, "" + ddConnectionManager.connect(message));
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (action.equals("startMission")) {
            LOGGER.info("Setting up mission.");
            startMission(message, callbackContext);
        } else if ("initializeDJI".equals(action)) {
            initializeDJI(message, callbackContext);
        } else if ("getNearbyDrones".equals(action)) {
            ddConnectionManager.getNearbyDrones(callbackContext, djiInitialized);
        } else if ("prepNewMission".equals(action)) {
            prepNewMission();
        } else if ("registerFlyingInfoCallback".equals(action)) {
            registerFlyingInfoCallback(callbackContext);
        } else if ("preflightChecks".equals(action)) {
            return preflightChecks(message, callbackContext);
        } else if ("uploadImages".equals(action)) {
            final String sessionToUpload = message.getString(0);
            // The upload runs on the thread pool, and success is reported only after
            // uploadPreviousSession returns; its exception (no upload server set, or an image
            // not stored) is reported as the error.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        uploadManager.uploadPreviousSession(sessionToUpload);
                        callbackContext.success();
                    } catch (IOException e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else if ("confirmUploads".equals(action)) {
            // message[0] is the user's choice; storing it releases the wait in uploadImagesNow.
            boolean uploadNow = message.getBoolean(0);
            confirmUploads(uploadNow);
        } else if ("deleteImages".equals(action)) {
            uploadManager.deleteAllImages(message.getString(0));
        } else if ("checkForUploads".equals(action)) {
            uploadManager.checkForUploads(callbackContext);
        } else if ("onImageEvent".equals(action)) {
            registerImageEventCallback(callbackContext);
        } else if ("isConnectedToDJI".equals(action)) {
            // Replies only when already on the Phantom network, after disabling the Phantom
            // networks and waiting 3 seconds on the calling thread.
            if (ddConnectionManager.connectedToPhantom()) {
                ddConnectionManager.disablePhantomNetworks();
                DDUtil.sleepThread(3000);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
                callbackContext.sendPluginResult(pluginResult);
            }
        } else if ("connectToDrone".equals(action)) {
            // reconnectToDrone's result is sent in its string form.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "" + ddConnectionManager.reconnectToDrone());
            callbackContext.sendPluginResult(pluginResult);
        } else if ("connectToOriginalNetwork".equals(action)) {
            // Runs on the thread pool because it sleeps 2 seconds after switching networks; logs
            // are uploaded only after success has been reported.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    ddConnectionManager.connectToOriginalNetwork();
                    DDUtil.sleepThread(2000);
                    callbackContext.success();
                    LOGGER.uploadAllLogs();
                }
            });
        } else if ("terminateApp".equals(action)) {
            terminateApp(callbackContext);
        } else if ("returnHome".equals(action)) {
            returnHome();
        } else if ("pauseMission".equals(action)) {
            pauseMission();
        } else if ("resumeMission".equals(action)) {
            resumeMission();
        } else if ("takeoff".equals(action)) {
            LOGGER.info("Attempting to takeoff.");
            // Clearing droneConnectionRequired here lets onPause switch back to the original
            // network whenever the drone is not flying and nothing is downloading.
            drone.takeoff(callbackContext);
            djiCamera.disableCameraWarnings();
            droneConnectionRequired = false;
        } else {
            LOGGER.warn("Cordova Error: Unknown command requested.");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the drone is flying, the index is inside the plan, and the given
     * position is within both degree tolerances of that waypoint. For example, latitude 0.00003
     * off and longitude 0.00008 off passes (0.00008 < 0.0000887), while longitude 0.0001 off
     * fails.
     */
    private boolean isNearWaypoint(final double lat, final double lng, int waypointIndex) {
        if (!drone.isFlying()) {
            return false;
        }

        // check bounds
        if (waypointIndex < 0 || waypointIndex >= currentPlan.getNumWaypoints()) {
            return false;
        }

        // check latitude
        if (Math.abs(currentPlan.getWaypoints().get(waypointIndex).latitude - lat) < DEGREES_LATITUDE_PER_8METER) {
            // check longitude
            if (Math.abs(currentPlan.getWaypoints().get(waypointIndex).lontitude - lng) < DEGREES_LONGITUDE_PER_8METER) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns false for any arguments.
     */
    private boolean shouldDownloadInFlight(final double lat, final double lng, int waypointIndex, int numWaypoints) {
        return false;
    }

    /**
     * Starts a single-image download if none is running and re-checks the mission phase. After 3
     * seconds it puts the drone back in Auto; if the download is still running and the waypoint
     * changed, the mission is paused again. The calling thread is blocked for at least 3 seconds.
     */
    private void downloadImagesInFlight(int oldWaypoint, int newWaypoint) {
        //only start downloading if it isnt downloading already
        if (!downloadManager.isDownloading()) {
            LOGGER.info("Starting in flight download of images");
            djiCamera.stopCapturing();
            downloadManager.downloadSingleImage(djiCamera.getInitialImageCount());
        }
        checkMissionPhase();
        DDUtil.sleepThread(3000);
        resumeMission();
        if(downloadManager.isDownloading() && newWaypoint != oldWaypoint){
            LOGGER.info("Pausing mission to download with timeout of 7 seconds");
            pauseMission();
        }
    }

    /**
     * The callback is built only once, so repeated prepNewMission calls keep the same object;
     * preflightChecks later registers it with the ground station.
     */
    private void setupGroundStationCallback() {
        if (groundStationFlyingInfoCallback == null) {
            groundStationFlyingInfoCallback = new DJIGroundStationFlyingInfoCallBack() {
                @Override
                public void onResult(DJIGroundStationFlyingInfo downloadedFlyingInfo) {
                    // Telemetry with an unknown control mode is ignored entirely.
                    if (downloadedFlyingInfo.controlMode != DJIGroundStationTypeDef.GroundStationControlMode.GS_Mode_Unknown) {

                        updateWaypoints(downloadedFlyingInfo);
                        drone.updateStateFromFlyingInfo(downloadedFlyingInfo);

                        // Until a plan exists, each telemetry update is used to test readiness;
                        // after that, readiness is not checked again.
                        if (currentPlan == null) {
                            checkReadyForPlan(downloadedFlyingInfo);
                        }
                    }
                }
            };
        }
    }

    /**
     * Skipped entirely while the drone reports it is setting waypoints. Otherwise the
     * chunk-relative target becomes a plan index: with offset 5 and a reported target 2,
     * currentWaypoint becomes 7. A negative target such as -1 is kept as it is, without the
     * offset.
     */
    private void updateWaypoints(DJIGroundStationFlyingInfo downloadedFlyingInfo) {
        if (!drone.getSettingWaypoints()) {
            int newWaypoint = downloadedFlyingInfo.targetWaypointIndex;
            if (newWaypoint >= 0) {
                currentWaypoint = currentWaypointOffset + newWaypoint;
            } else {
                currentWaypoint = newWaypoint;
            }
            if (currentWaypoint != lastWaypoint) {
                LOGGER.info("Switched from waypoint " + lastWaypoint + " to waypoint " + currentWaypoint);
                lastWaypoint = currentWaypoint;
                drone.addState("currentWaypoint", currentWaypoint);
            }

            if (currentPlan != null) {
                // Only interior waypoints count, so index 0 and the last plan waypoint never send
                // a chunk. When the drone is near its target, the chunk starting after that
                // waypoint is uploaded. Once the upload resolves, the offset becomes
                // currentWaypoint + 1, so a reported target 0 then maps to that next plan index.
                if (currentWaypoint < currentPlan.getNumWaypoints() - 1 && currentWaypoint > 0
                        && isNearWaypoint(downloadedFlyingInfo.phantomLocationLatitude, downloadedFlyingInfo.phantomLocationLongitude, currentWaypoint)) {

                    LOGGER.info("Sending additional waypoints.");
                    drone.setWaypoints(currentPlan.getWaypointChunk(currentWaypoint + 1), true).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            currentWaypointOffset = currentWaypoint + 1;
                        }
                    });
                }
            }

            // This indicates that the mission has started
            if (!missionStarted && currentWaypoint > 1) {
                missionStarted = true;
            }
            checkMissionPhase();
        }
    }

    /**
     * Acts only when JavaScript has registered the flying-info callback and the drone has GPS
     * lock. It then creates the Plan for the current session, sends battery, position and yaw with
     * the callback kept open, and clears droneConnectionRequired.
     */
    private void checkReadyForPlan(DJIGroundStationFlyingInfo downloadedFlyingInfo) {
        if (flyingInfoCallbackContext != null) {
            try {
                if (drone.hasGPSLock()) {
                    LOGGER.info("Ready for plan.");
                    currentPlan = new Plan(session);
                    JSONObject state = new JSONObject();
                    state.put("power", drone.getCurrentBattery());
                    state.put("phantomLat", downloadedFlyingInfo.phantomLocationLatitude);
                    state.put("phantomLng", downloadedFlyingInfo.phantomLocationLongitude);
                    state.put("phantomYaw", downloadedFlyingInfo.yaw);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, state);
                    pluginResult.setKeepCallback(true);
                    flyingInfoCallbackContext.sendPluginResult(pluginResult);
                    droneConnectionRequired = false;
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Because resetState nulls currentPlan, the next telemetry updates begin checking readiness
     * again.
     */
    private void prepNewMission() {
        resetState();
        setupGroundStationCallback();
        LOGGER.info("Resetting state for new mission");
    }

    /**
     * The stored callback later receives the readiness state from checkReadyForPlan; nothing is
     * sent here.
     */
    private void registerFlyingInfoCallback(CallbackContext callbackContext) {
        LOGGER.info("registering flying info callback");
        flyingInfoCallbackContext = callbackContext;
    }

    /**
     * The uploader and the downloader share this one callback, so both report image events through
     * it.
     */
    private void registerImageEventCallback(CallbackContext callbackContext) {
        LOGGER.info("setting image callback");
        uploadManager.registerImageCallback(callbackContext);
        downloadManager.registerImageCallback(callbackContext);
    }

    /**
     * The message is the waypoint list with the desired photo frequency as its last element: [w1,
     * w2, 3] gives frequency 3 and waypoints [w1, w2], and the array is changed in place. If the
     * last element is not an int, the frequency stays 0 and nothing is removed. A worker thread
     * then waits for the home location before building the plan.
     */
    private void startMission(JSONArray message, final CallbackContext callbackContext) {
        droneConnectionRequired = true;
        // message format:
        // waypoints[] followed by desiredPhotoFrequency at end
        final JSONArray waypoints = message;
        int desiredPhotoFrequency = 0;
        try {
            desiredPhotoFrequency = waypoints.getInt(waypoints.length() - 1);
            waypoints.remove(waypoints.length() - 1);
        } catch (JSONException e1) {
        }
        LOGGER.info("Attempting to reconnect to phantom.");
        ddConnectionManager.reconnectToDrone();

        LOGGER.info("setting mcu state callback");

        ddConnectionManager.verifyDroneConnection();

        // The camera and status updates are set up on the calling thread before the worker starts;
        // status is reported on this callback.
        djiCamera.initialize(desiredPhotoFrequency);
        drone.startStatusUpdate(callbackContext);
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                drone.waitForHomeLocation();
                prepareForFlight(waypoints, callbackContext);
            }
        });
    }

    /**
     * When the SDK already reports level 2, the check is skipped and nothing is sent on cc.
     * Otherwise cc gets OK for result 0 and an error for any other result. Exceptions are only
     * printed.
     */
    private void checkSDKPermission(final CallbackContext cc) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    if (DJIDrone.getLevel() == 2) {
                        LOGGER.info("already had permission, skipping permission check");
                    } else {
                        DJIDrone.checkPermission(context, new DJIGerneralListener() {
                            @Override
                            public void onGetPermissionResult(int result) {
                                LOGGER.info("DJI:onGetPermissionResult = " + result);
                                PluginResult pluginResult;
                                if (result == 0) {
                                    pluginResult = new PluginResult(PluginResult.Status.OK, "Successfully initialized Phantom.");
                                } else {
                                    pluginResult = new PluginResult(PluginResult.Status.ERROR, "Failed to Authorize with DJI.");
                                }
                                cc.sendPluginResult(pluginResult);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Initializes the SDK for the Vision drone type and starts the connection; initializeDJI calls
     * this right after starting the permission thread, not after that thread finishes.
     */
    private void onInitSDK() {
        DJIDrone.initWithType(this.context, DJIDroneTypeDef.DJIDroneType.DJIDrone_Vision);
        DJIDrone.connectToDrone();
    }

    /**
     * Called from onDestroy before the process is killed.
     */
    private void unInitSDK() {
        DJIDrone.disconnectToDrone();
    }

    /**
     * The mode change goes through drone.setMode, and no result is returned to JavaScript.
     */
    void pauseMission() {
        LOGGER.info("Attempting to Pause Mission.");
        drone.setMode("Pause");
    }

    void resumeMission() {
        LOGGER.info("Attempting to Resume Mission.");
        drone.setMode("Auto");
    }

    /**
     * Commands RTL on every call, but triggers downloads only if no mission end has been recorded
     * yet. Setting landTriggered also lets the wait loop in startUploads exit.
     */
    public void returnHome() {
        LOGGER.info("Attempting to RTL.");
        drone.setMode("RTL");
        if (missionComplete == false) {
            missionComplete = true;
            landTriggered = true;
            triggerDownloads();
        }
    }

    /**
     * This function checks whether:
     * -Mission has had first waypoint hit
     * -On a photo waypoint, to start photo capture
     * -Past the last photo waypoint, or if mission has been cancelled, to commence downloads
     */
    public synchronized void checkMissionPhase() {
        // Synchronized, so calls from telemetry handling and from downloadImagesInFlight never run
        // at the same time. Trace with 10 nav waypoints: indices 2 to 10 keep the camera
        // capturing, and 11 marks completion and triggers downloads. At 12 (which exceeds 11), RTL
        // is commanded, and returnHome sees missionComplete already set, so downloads are not
        // triggered twice.
        if (currentPlan != null) {
            if (drone.isFlying()) {

                //check if we are currently on one of the photo waypoints
                //if so, start capturing photos.
                if ((currentWaypoint > 1) && (currentWaypoint <= currentPlan.getNumNavWaypoints()) && missionComplete == false) {
                    djiCamera.startCapturing();

                } else if (currentWaypoint > currentPlan.getNumNavWaypoints() && missionComplete == false) {
                    // There are no more photos to be taken and thus we can trigger a finish to the mission
                    missionComplete = true;
                    LOGGER.info("Detected mission complete. At waypoint " + currentWaypoint + ", numNavWaypoints = " + currentPlan.getNumNavWaypoints());
                    // At this juncture we start triggering downloads


                    triggerDownloads();
                } else if (currentWaypoint < 1 && missionStarted == true && missionComplete == false) {
                    missionComplete = true;
                    LOGGER.info("Detected mission cancelled.");
                    triggerDownloads();
                }

                // Auto RTL triggered when a specific waypoint is reached.
                if (landTriggered == false && currentWaypoint > currentPlan.getNumNavWaypoints() + 1) {
                    landTriggered = true;
                    returnHome();
                    LOGGER.info("Triggering RTL to land drone.");
                }
            } else {
                // While the drone is not flying, a started mission with no RTL or landing recorded
                // is treated as a manual landing, and downloads begin if they have not begun
                // already.
                if (missionStarted && !landTriggered) {
                    LOGGER.info("Drone landed manually.");
                    landTriggered = true;
                    if (missionComplete == false) {
                        missionComplete = true;
                        triggerDownloads();
                    }
                }
            }
        }
    }


    /**
     * Stops capture and downloads images counted from the camera's initial image count. On
     * success, uploads start. On failure, the value is read as a Boolean: true retries after 500
     * ms by calling this method again, and false only logs.
     */
    private void triggerDownloads() {
        djiCamera.stopCapturing();

        downloadManager.downloadImages(djiCamera.getInitialImageCount()).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                LOGGER.info("Downloads succeeded, starting uploads.");
                startUploads();
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object retry) {
                Boolean shouldRetry = (Boolean) retry;
                if (shouldRetry) {
                    LOGGER.warn("Downloads failed, trying again.");
                    DDUtil.sleepThread(500);
                    triggerDownloads();

                } else {
                    LOGGER.warn("Downloads already started, not retrying.");
                }
            }
        });
    }

    /**
     * Blocks, polling every second, until a landing is recorded or the drone stops flying, then
     * blocks again until the user answers through confirmUploads. Both answers release the drone
     * interfaces and remove the Phantom networks; only "later" also reconnects to the original
     * network.
     */
    private void startUploads() {
        while (!landTriggered && drone.isFlying()) {
            LOGGER.info("Waiting for landing to upload images");
            DDUtil.sleepThread(1000);
        }

        if (uploadImagesNow()) {
            LOGGER.info("Uploading images NOW");
            releaseInterfaces();
            ddConnectionManager.removePhantomNetworks();
        } else {
            LOGGER.info("Not uploading images now");
            releaseInterfaces();
            ddConnectionManager.removePhantomNetworks();
            ddConnectionManager.connectToOriginalNetwork();
        }

    }

    /**
     * Starts the checks on a worker thread and returns true at once. message[0] names the drone to
     * connect to, and message[1] is the session id used by the downloader, uploader and logger. A
     * JSONException skips the rest of that block, but the checks continue. If the ground station
     * is not connected, an error is sent and the checks stop.
     */
    private boolean preflightChecks(JSONArray message, final CallbackContext callbackContext) {
        droneConnectionRequired = true;

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                long checkTimer = System.nanoTime();
                LOGGER.info("started preflight checks");
                try {
                    LOGGER.info("In preflight checks function");
                    session = message.getString(1);
                    downloadManager.initialize(session);
                    uploadManager.initialize(session);
                    LOGGER.setSessionId(session);
                    ddConnectionManager.connectToDrone(message.getString(0));

                } catch (JSONException e) {
                }
                ddConnectionManager.verifyDroneConnection();

                DDUtil.sleepThread(4000);
                drone.initialize();
                
                DDUtil.sleepThread(4000);

                LOGGER.info("Preflight checks elapsed time: " + DDUtil.elapsedTime(checkTimer) + "s, connected to phantom." );

                if (drone.connectedToGroundstation()) {
                    callbackContext.success();
                }else{
                    callbackContext.error("Failed to start groundstation.");
                    return;
                }

                // Cleared for take-off
                gimbal.initialize();


                //Setup callbacks
                DJIDrone.getDjiGroundStation().startUpdateTimer(1000);  //1000ms
                // Registers the callback built by setupGroundStationCallback; prepNewMission must
                // have run first, or the field is still null. Telemetry then arrives from the 1000
                // ms timer started just before.
                DJIDrone.getDjiGroundStation().setGroundStationFlyingInfoCallBack(groundStationFlyingInfoCallback);

                LOGGER.info("Preflight checks elapsed time: " + DDUtil.elapsedTime(checkTimer) + "s, callbacks set up (returning)." );

                callbackContext.success();


            }
        });
        return true;
    }

    /**
     * Clears the mission flags and the chunk offset, then builds waypoints relative to the home
     * location that startMission waited for. It needs the currentPlan created by
     * checkReadyForPlan.
     */
    private void prepareForFlight(JSONArray message, CallbackContext callbackContext) {

        LOGGER.info("Preparing flight.");
        missionComplete = false;
        missionStarted = false;
        currentWaypointOffset = 0;


        currentPlan.buildWaypoints(message, drone.getHome());
        setInitialwaypoints(callbackContext);
    }

    /**
     * Uploads the first chunk and retries every 2 seconds for as long as the upload fails. On
     * success it sets up the camera, clears landTriggered and sends a waypointsReady event with
     * the callback kept open.
     */
    private void setInitialwaypoints(final CallbackContext callbackContext) {

        drone.setWaypoints(currentPlan.getWaypointChunk(), false).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                LOGGER.info("Waypoints set successfully.");

                djiCamera.setUpCamera();
                landTriggered = false;

                try {
                    JSONObject ready = new JSONObject();
                    ready.put("name", "waypointsReady");
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ready);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(final Object rejection) {
                LOGGER.warn("Failed to set waypoints, trying again.");
                DDUtil.sleepThread(2000);
                setInitialwaypoints(callbackContext);
            }
        });

    }

    /**
     * Wait until confirmation has been received about whether to upload images asynchronously
     *
     * @return true if images should be uploaded now, false if images should not be uploaded now
     */
    private boolean uploadImagesNow() {
        // Polls every 250 ms, then resets to waiting so the next mission must be confirmed again.
        // For example, confirmUploads(false) stores CONFIRMATION_UPLOAD_LATER, and this returns
        // false.
        while (uploadConfirmation == CONFIRMATION_WAITING) {
            DDUtil.sleepThread(250);
            LOGGER.info("Waiting for confirmation to upload images");
        }
        boolean uploadNow = uploadConfirmation == CONFIRMATION_UPLOAD_NOW;
        uploadConfirmation = CONFIRMATION_WAITING;
        return uploadNow;
    }

    /**
     * Each call replaces any answer not yet taken by uploadImagesNow.
     */
    private void confirmUploads(boolean uploadNow) {
        if (uploadNow) {
            uploadConfirmation = CONFIRMATION_UPLOAD_NOW;
        } else {
            uploadConfirmation = CONFIRMATION_UPLOAD_LATER;
        }
    }

    /**
     * Releases the drone, gimbal and connection manager and stops the telemetry timer; the camera
     * is not released here.
     */
    private void releaseInterfaces() {
        if (drone != null) {
            drone.release();
        }
        if (gimbal != null) {
            gimbal.release();
        }
        if (ddConnectionManager != null) {
            ddConnectionManager.release();
        }
        DJIDrone.getDjiGroundStation().stopUpdateTimer();

    }

    /**
     * An exception in any step skips the remaining steps and is only printed.
     */
    private void destroyInterfaces() {
        try {
            if (drone != null) {
                drone.destroy();
            }
            if (djiCamera != null) {
                djiCamera.destroy();
            }
            if (gimbal != null) {
                gimbal.destroy();
            }
            DJIDrone.getDjiGroundStation().destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        LOGGER.info("Resuming app");
        // Forwarded to the connection manager when it exists.
        if (ddConnectionManager != null) {
            ddConnectionManager.onResume();
        }
    }

    /**
     * Disconnects from the drone and lets Cordova finish, then kills the process, so no code runs
     * after this.
     */
    @Override
    public void onDestroy() {
        LOGGER.info("App closed");
        unInitSDK();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onPause(boolean multitasking) {
        LOGGER.info("App paused");
        super.onPause(multitasking);

        LOGGER.onPause();
        if (ddConnectionManager != null) {
            ddConnectionManager.onPause();
        }

        // connect to original network if initialized, not flying, not downloading, and not connecting to drone
        if (djiInitialized && !drone.isFlying() && !downloadManager.isDownloading() && !droneConnectionRequired) {
            ddConnectionManager.connectToOriginalNetwork();
        }

    }

    /**
     * Finishes the host activity obtained in initialize.
     */
    private void terminateApp(CallbackContext callbackContext){
        activity.finish();

    }
}
