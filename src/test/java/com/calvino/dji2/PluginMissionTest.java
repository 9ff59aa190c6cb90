/*
 * Drives the plugin through a CordovaHost with the TestAircraft at level 2, using Robolectric's
 * WifiManager and ConnectivityManager for the networks. Before the host starts, a home network and
 * two drone networks are configured, home is joined and Wi-Fi is marked connected. Tests cover the
 * Wi-Fi actions and the lifecycle, a ground station that refuses to open, verifyDroneConnection
 * waiting for Wi-Fi, and two missions run from preflight to landing. await matches results by
 * callback id and a fragment of text, running the host loop until the line appears or time runs
 * out. heldTask reads back through the SDK the waypoints the aircraft holds.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.aircraft.TestAircraft.until;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.calvino.dji2.example.CordovaHost;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.Gimbal.DJIGimbalRotation;
import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResult;
import dji.sdk.interfaces.DJIGroundStationExecutCallBack;
import dji.sdk.tcp.vision.VisionCmd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.aircraft.Aircraft;
import standin.aircraft.TestAircraft;

/** The plugin's jobs as the Cordova host sends them, against the aircraft stand-in and Robolectric's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class PluginMissionTest {
    /**
     * Ground-station mode values the aircraft shows while flying waypoints and while paused,
     * checked after pause and resume.
     */
    private static final int MODE_WAYPOINT = 11, MODE_PAUSE = 13;
    /**
     * Three survey points at 20 m followed by a trailing 1; the held task below expects five
     * waypoints, home at each end around these three.
     */
    private static final String WAYPOINTS = "[{\"lat\":37.7751,\"lng\":-122.4190,\"alt\":20},"
            + "{\"lat\":37.7753,\"lng\":-122.4186,\"alt\":20},{\"lat\":37.7755,\"lng\":-122.4182,\"alt\":20},1]";
    private final CordovaHost host = new CordovaHost();
    /**
     * Set by stop so tearDown does not stop the host a second time.
     */
    private boolean stopped;
    private Aircraft aircraft;
    private WifiManager wifi;
    private int homeId, droneId, otherDroneId;

    @Before
    public void setUp() throws Exception {
        aircraft = TestAircraft.get();
        TestAircraft.setLevel(2);
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        homeId = wifi.addNetwork(config("Home"));
        droneId = wifi.addNetwork(config("Phantom_A"));
        otherDroneId = wifi.addNetwork(config("Phantom_B"));
        // Enabled without disabling the others, so the test can later see the plugin disable it on
        // connecting.
        wifi.enableNetwork(otherDroneId, false);
        join(homeId);
        // Marks Wi-Fi as connected so steps that wait for Wi-Fi can proceed.
        wifiState(NetworkInfo.State.CONNECTED);
        host.start();
    }

    @After
    public void tearDown() {
        // Reset so a refusal set in one test does not carry into later use of the aircraft.
        aircraft.groundStation.refuseOpen = false;
        if (!stopped) {
            host.stop();
        }
    }

    @Test
    public void wifiJobsAndLifecycle() throws Exception {
        // Four scan results with a duplicate and a non-drone SSID; the expected answer lists each
        // drone network once, in first-seen order.
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String ssid : new String[]{"Phantom_A", "Cafe", "Phantom_B", "Phantom_A"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            scan.add(result);
        }
        shadowOf(wifi).setScanResults(scan);
        // Before initializeDJI the same request answers with an error.
        await(host.exec("getNearbyDrones", "[]"), "ERROR", 1000);
        host.exec("initializeDJI", "[\"pilot\"]");
        assertTrue(await(host.exec("getNearbyDrones", "[]"), "OK", 1000)
                .endsWith(" [{\"SSID\":\"Phantom_A\"},{\"SSID\":\"Phantom_B\"}]"));

        // An SSID that is not configured answers the string false and leaves the phone on Home.
        await(host.exec("connectTo", "[{\"SSID\":\"Phantom_C\"}]"), "OK \"false\"", 1000);
        // SSIDs are compared with their surrounding quotes, as config stores them.
        assertEquals("\"Home\"", network());
        await(host.exec("connectTo", "[{\"SSID\":\"Phantom_A\"}]"), "OK \"true\"", 1000);
        assertEquals("\"Phantom_A\"", network());
        // No drone chosen by preflightChecks yet.
        await(host.exec("connectToDrone", "[]"), "OK \"false\"", 1000);

        // Connected: the other drone's network is disabled, so the phone stays on this one.
        await(host.exec("isConnectedToDJI", "[]"), "OK true", 5000);
        assertFalse(shadowOf(wifi).isNetworkEnabled(otherDroneId));
        assertTrue(shadowOf(wifi).isNetworkEnabled(droneId));

        await(host.exec("connectToOriginalNetwork", "[]"), "OK", 5000);
        assertEquals("\"Home\"", network());

        // Paused on the ground: back to the original network; destroyed: the SDK lets go.
        host.exec("connectTo", "[{\"SSID\":\"Phantom_A\"}]");
        stop();
        assertEquals("\"Home\"", network());
        assertNull(DJIDrone.getDjiGroundStation());
    }

    @Test
    public void preflightChecksFailWhenTheGroundStationRefuses() throws Exception {
        aircraft.groundStation.refuseOpen = true;
        host.exec("initializeDJI", "[\"pilot\"]");
        await(host.exec("preflightChecks", "[\"Phantom_A\",\"s-refused\"]"), "ERROR \"Failed to start groundstation.\"", 40000);
        assertEquals("\"Phantom_A\"", network());

        // The drone is still needed: a pause keeps the phone on it, and if the phone left it
        // meanwhile, resuming brings it back.
        CordovaWebViewImpl webView = field(host, "webView");
        // Drives the plugin's pause and resume through the host's private web view, read by
        // reflection.
        webView.handlePause(false);
        assertEquals("\"Phantom_A\"", network());
        join(homeId);
        webView.handleResume(false);
        assertEquals("\"Phantom_A\"", network());
    }

    @Test
    public void droneConnectionWaitsForWifiNotMobileData() throws Exception {
        // Robolectric's mobile data network stays connected throughout.
        wifiState(NetworkInfo.State.DISCONNECTED);
        // verifyDroneConnection blocks, so it runs on a daemon thread; still alive after 1.5 s
        // means it waits for Wi-Fi, and ending within 3 s once Wi-Fi connects shows that Wi-Fi
        // released it.
        Thread check = new Thread(DDConnectionManager.getConnectionManager()::verifyDroneConnection);
        check.setDaemon(true);
        check.start();
        check.join(1500);
        assertTrue("passed without Wi-Fi", check.isAlive());
        wifiState(NetworkInfo.State.CONNECTED);
        check.join(3000);
        assertFalse(check.isAlive());
    }

    /** Preflight, the flying info, the plan on the drone, then takeoff, pause, resume and return home. */
    @Test
    public void missionIsPreparedAndFlownByHand() throws Exception {
        host.exec("initializeDJI", "[\"pilot\"]");
        until("link up", VisionCmd::getCameraConnectionIsOk, 5000);
        // Levels the gimbal first, reading 0 through getCraft_info(17), so the 90 read after
        // preflight shows that preflight turned it.
        DJIDrone.getDjiGimbal().updateGimbalAttitude(new DJIGimbalRotation(true, false, false, 0), null, null);
        until("gimbal level", () -> VisionCmd.getCraft_info(17) == 0, 3000);
        String info = preflight("s-hand");
        // The gimbal points the camera straight down.
        until("gimbal down", () -> VisionCmd.getCraft_info(17) == 90, 3000);
        // The first flying-info message containing phantomYaw is parsed from its first brace on;
        // it must report the home position and a power of 100.
        JSONObject state = json(await(info, "phantomYaw", 5000));
        assertEquals(TestAircraft.HOME_LAT, state.getDouble("phantomLat"), 1e-6);
        assertEquals(TestAircraft.HOME_LNG, state.getDouble("phantomLng"), 1e-6);
        assertEquals(100, state.getInt("power"));

        await(host.exec("connectToOriginalNetwork", "[]"), "OK", 5000);
        // Back on the home network, connectToDrone now has the drone chosen by preflightChecks and
        // goes back to it.
        await(host.exec("connectToDrone", "[]"), "OK \"true\"", 1000);
        assertEquals("\"Phantom_A\"", network());

        String mission = host.exec("startMission", WAYPOINTS);
        // A status event arrives on the mission callback before waypointsReady.
        await(mission, "\"name\":\"status\"", 10000);
        await(mission, "{\"name\":\"waypointsReady\"}", 20000);
        // The held task is home, the three survey points, then home again, all at 20 m.
        List<DJIGroundStationWaypoint> held = heldTask();
        assertEquals(5, held.size());
        double[][] expected = {{TestAircraft.HOME_LAT, TestAircraft.HOME_LNG}, {37.7751, -122.4190},
                {37.7753, -122.4186}, {37.7755, -122.4182}, {TestAircraft.HOME_LAT, TestAircraft.HOME_LNG}};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i][0], held.get(i).latitude, 1e-6);
            assertEquals(expected[i][1], held.get(i).lontitude, 1e-6);
            assertEquals(20, held.get(i).altitude, 1e-3);
        }

        await(host.exec("takeoff", "[]"), "OK", 5000);
        // Each command is checked through the aircraft's ground-station state rather than its
        // callback, with until polling for the change.
        host.exec("pauseMission", "[]");
        until("paused", () -> aircraft.groundStation.mode == MODE_PAUSE, 2000);
        host.exec("resumeMission", "[]");
        until("resumed", () -> aircraft.groundStation.mode == MODE_WAYPOINT, 2000);
        host.exec("returnHome", "[]");
        until("landed", () -> !aircraft.groundStation.flying, 5000);

        // Landed by hand: the images are downloaded, then the phone goes back when told to.
        host.exec("confirmUploads", "[false]");
        until("back home", () -> "\"Home\"".equals(network()), 20000);
        assertFalse(wifi.getConfiguredNetworks().toString().contains("Phantom"));
    }

    /** The whole survey: chunks, photos over the survey points, completion, RTL and downloads. */
    @Test
    public void missionRunsToItsEnd() throws Exception {
        // Registered before the mission so the imageDownloaded events at its end are caught.
        String images = host.exec("onImageEvent", "[]");
        host.exec("initializeDJI", "[\"pilot\"]");
        preflight("s-full");
        // Photos already on the card, so only those taken during the mission are counted.
        int before = aircraft.media.list().size();
        String mission = host.exec("startMission", WAYPOINTS);
        await(mission, "waypointsReady", 20000);
        await(host.exec("takeoff", "[]"), "OK", 5000);

        until("photos", () -> aircraft.media.list().size() > before, 15000);
        until("landed", () -> !aircraft.groundStation.flying, 20000);
        // Sent a chunk at a time, the last being home alone.
        assertEquals(1, heldTask().size());
        // Two more seconds of host loop must add no photos once the drone has landed.
        int taken = aircraft.media.list().size() - before;
        host.loop(2000);
        assertEquals("photos stop once the survey is done", taken, aircraft.media.list().size() - before);
        await(images, "\"name\":\"imageDownloaded\",\"session\":\"s-full\"", 20000);

        host.exec("terminateApp", "[]");
        // terminateApp must finish the host's activity, read from its private controller.
        ActivityController<Activity> controller = field(host, "controller");
        assertTrue(controller.get().isFinishing());
        // Answers any upload step still waiting for confirmation once the app has been told to
        // end.
        host.exec("confirmUploads", "[true]");
    }

    /** prepNewMission, registerFlyingInfoCallback, preflightChecks: the flying-info callback id. */
    private String preflight(String session) throws Exception {
        // The flying-info callback is registered before preflightChecks, whose OK is given up to
        // 30 s.
        host.exec("prepNewMission", "[]");
        String info = host.exec("registerFlyingInfoCallback", "[]");
        await(host.exec("preflightChecks", "[\"Phantom_A\",\"" + session + "\"]"), "OK", 30000);
        return info;
    }

    /** The task the stand-in holds, read back through the SDK. */
    private List<DJIGroundStationWaypoint> heldTask() throws Exception {
        // The callback fills a one-element array; until waits up to 5 s for it, and any result
        // other than success fails the test.
        final GroundStationResult[] result = new GroundStationResult[1];
        DJIDrone.getDjiGroundStation().downloadGroundStationTask(new DJIGroundStationExecutCallBack() {
            @Override
            public void onResult(GroundStationResult r) {
                result[0] = r;
            }
        });
        until("task", () -> result[0] != null, 5000);
        assertEquals(GroundStationResult.GS_Result_Successed, result[0]);
        // mWaypointsList is the task just downloaded from the aircraft.
        return DJIDrone.getDjiGroundStation().getDJIGroundStationTask().mWaypointsList;
    }

    private void stop() {
        stopped = true;
        host.stop();
    }

    private String network() {
        return wifi.getConnectionInfo().getSSID();
    }

    private void join(int networkId) {
        // Enabling with true, then reconnecting, moves Robolectric's connection to this network,
        // as network() then shows.
        wifi.enableNetwork(networkId, true);
        wifi.reconnect();
    }

    private static void wifiState(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state is taken by name from the coarse one, CONNECTED giving
        // DetailedState.CONNECTED; only the Wi-Fi entry changes, so mobile data stays connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static WifiConfiguration config(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Configured SSIDs are wrapped in double quotes, the form network() returns.
        config.SSID = "\"" + ssid + "\"";
        return config;
    }

    private static JSONObject json(String line) throws Exception {
        // Skips the callback id and status in front of the JSON object.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The first result of the callback that contains part, waiting while the main looper runs. */
    private String await(String callbackId, String part, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Scans the results under the list's lock, then runs the host loop for 100 ms so
        // main-looper work can add more; the do-while checks at least once even when millis is 0.
        do {
            synchronized (host.results) {
                for (String line : host.results) {
                    if (line.startsWith(callbackId + " ") && line.contains(part)) {
                        return line;
                    }
                }
            }
            host.loop(100);
        } while (System.currentTimeMillis() < end);
        // The message lists every result so a failure shows what did arrive.
        throw new AssertionError(callbackId + " got no \"" + part + "\" in " + host.results);
    }
}
