/*
 * Exercises DDPhantom2's ground-station path against the GroundStationPart of the connected test
 * aircraft: opening the link, uploading waypoints, taking off, replacing the waypoints in flight
 * and switching modes. Blocking drone calls run on a worker thread through inBackground, while the
 * test thread polls with until. Positions, mode codes and the flying flag are read straight from
 * the part's public fields, and refuseOpen is written there to make it refuse. setUp and tearDown
 * both call TestAircraft.land(), and tearDown clears refuseOpen and releases the drone, so one
 * test's flight or refusal does not leak into the next.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.aircraft.GroundStationPart;
import standin.aircraft.TestAircraft;

/** DDPhantom2's ground station jobs against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DDPhantom2GroundStationTest {
    private GroundStationPart stand;
    private DDPhantom2 drone;

    @Before
    public void setUp() throws Exception {
        stand = TestAircraft.connect(5000).groundStation;
        TestAircraft.land();
        DJILogger.getLogger().initialize(RuntimeEnvironment.getApplication());
        drone = new DDPhantom2(new DDWarnings());
        drone.resetState();
    }

    @After
    public void tearDown() throws Exception {
        stand.refuseOpen = false;
        drone.release();
        TestAircraft.land();
    }

    /** Runs a blocking job on its own thread while the main looper delivers the SDK's callbacks. */
    private static <T> T inBackground(Callable<T> job, long ms) throws Exception {
        // FutureTask keeps the job's result or exception; after isDone, task.get() returns without
        // blocking, or rethrows the job's failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<T>(job);
        new Thread(task).start();
        until("job not done", task::isDone, ms);
        return task.get();
    }

    private static boolean settled(Promise promise) throws Exception {
        // Waits up to 10 s for the promise to leave pending; the result is true when it resolved
        // and false when it was rejected.
        until("promise pending", () -> !promise.isPending(), 10000);
        return promise.isResolved();
    }

    private static List<DJIGroundStationWaypoint> waypoints(double lat, double lng) {
        List<DJIGroundStationWaypoint> list = new ArrayList<DJIGroundStationWaypoint>();
        // Three points stepping 0.0002 degrees in both axes, all at altitude 20; from 37.7760 the
        // latitudes are 37.7760, 37.7762 and 37.7764.
        for (int i = 0; i < 3; i++) {
            DJIGroundStationWaypoint w = new DJIGroundStationWaypoint(lat + i * 0.0002, lng + i * 0.0002);
            w.altitude = 20;
            list.add(w);
        }
        return list;
    }

    @Test
    public void connectsToTheGroundStationAndGivesUpAfterTenRefusals() throws Exception {
        // The first open must succeed. Then, with refuseOpen set, every open is refused and the
        // call must come back false within 25 s.
        assertTrue(inBackground(drone::connectedToGroundstation, 10000));
        drone.resetState();
        stand.refuseOpen = true;
        assertFalse(inBackground(drone::connectedToGroundstation, 25000));
    }

    @Test
    public void setsWaypointsTakesOffUpdatesInFlightAndChangesMode() throws Exception {
        drone.initialize();
        // Status updates run here with no callback; the home location they bring must be valid
        // before the test connects and uploads.
        drone.startStatusUpdate(null);
        until("home", drone::isHomeValid, 5000);
        assertTrue(inBackground(drone::connectedToGroundstation, 10000));
        List<DJIGroundStationWaypoint> first = waypoints(37.7760, -122.4200);
        assertTrue(settled(drone.setWaypoints(first, false)));
        // Once the upload promise resolves, the setting-waypoints flag must be clear again.
        assertFalse(drone.getSettingWaypoints());

        AtomicReference<PluginResult> took = new AtomicReference<PluginResult>();
        // sendPluginResult is overridden, so the result is only captured and no web view is
        // needed.
        drone.takeoff(new CallbackContext("takeoff", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                took.set(result);
            }
        });
        until("takeoff", () -> took.get() != null, 5000);
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), took.get().getStatus());
        // Reaching the second point within 4 s shows the aircraft took off and passed point 0;
        // positions match to within 1e-9 degrees.
        until("at point 1", () -> Math.abs(stand.latitude - first.get(1).latitude) < 1e-9, 4000);

        List<DJIGroundStationWaypoint> next = waypoints(37.7770, -122.4210);
        // The true flag is passed while flying, and the aircraft must then head for the new list's
        // first point, not carry on along the old one.
        assertTrue(settled(drone.setWaypoints(next, true)));
        until("at next point 0", () -> Math.abs(stand.latitude - next.get(0).latitude) < 1e-9, 3000);

        drone.setMode("Pause");
        until("paused", () -> stand.mode == 13, 3000);
        drone.setMode("Auto");
        until("auto", () -> stand.mode == 11, 3000);
        drone.setMode("RTL");
        // RTL is complete once flying is false, and the aircraft must then sit at
        // TestAircraft.HOME_LAT.
        until("landed", () -> !stand.flying, 5000);
        assertEquals(TestAircraft.HOME_LAT, stand.latitude, 1e-9);
    }
}
