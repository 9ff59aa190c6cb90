/*
 * Tests DJIGroundStation through DJIDrone: task upload and download, flight control from start to
 * go-home, flying-info updates, and the joystick calls with their limits. Each test connects,
 * lands the aircraft and opens the ground station first, then reads the aircraft's
 * GroundStationPart directly to see what the SDK sent. Every call answers through a callback, so
 * result waits for a non-null value from it. tearDown clears the callback, stops the timer and
 * lands again.
 */
package dji.sdk.api.GroundStation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationControlMode;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationGoHomeResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationGpsStatus;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationHoverResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationOneKeyFlyResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResumeResult;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationTakeOffResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.aircraft.Aircraft;
import standin.aircraft.GroundStationPart;
import standin.aircraft.TestAircraft;

/** The ground station through DJIDrone's DJIGroundStation, against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroundStationTest {
    /**
     * Three waypoints as {latitude, longitude, altitude}, each a little north and east of the one
     * before and 5 higher.
     */
    static final double[][] POINTS = {{37.7751, -122.4190, 20}, {37.7753, -122.4186, 25}, {37.7755, -122.4182, 30}};
    private Aircraft aircraft;
    /**
     * The aircraft's ground-station side, read for its position, height, flying flag and last
     * stick values.
     */
    private GroundStationPart stand;
    private DJIGroundStation gs;

    /** Runs a ground station call and waits for what its callback hands back. */
    static Object result(Consumer<Consumer<Object>> call) throws Exception {
        // The callback overwrites the reference, so the value returned is the latest one set when
        // the wait sees it. A null answer never counts and times out after 8000 ms.
        AtomicReference<Object> ref = new AtomicReference<Object>();
        call.accept(ref::set);
        until("no result", () -> ref.get() != null, 8000);
        return ref.get();
    }

    static DJIGroundStationTask task(double[][] points) {
        DJIGroundStationTask task = new DJIGroundStationTask();
        for (double[] p : points) {
            // Every waypoint gets speed 3 and stay time 2; the altitude is narrowed to float.
            DJIGroundStationWaypoint w = new DJIGroundStationWaypoint(p[0], p[1]);
            w.altitude = (float) p[2];
            w.speed = 3;
            w.stayTime = 2;
            task.addWaypoint(w);
        }
        return task;
    }

    /**
     * Compares only as many entries as a has, each within 1e-9; b must be at least that long.
     */
    static boolean near(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > 1e-9) {
                return false;
            }
        }
        return true;
    }

    @Before
    public void setUp() throws Exception {
        // Landing before opening makes every test start on the ground at home, whatever the
        // previous test left.
        aircraft = TestAircraft.connect(5000);
        TestAircraft.land();
        gs = DJIDrone.getDjiGroundStation();
        stand = aircraft.groundStation;
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.openGroundStation(c::accept)));
    }

    @After
    public void tearDown() throws Exception {
        // Clears the flying-info callback and stops the timer so the next test starts without
        // them.
        gs.setGroundStationFlyingInfoCallBack(null);
        gs.stopUpdateTimer();
        TestAircraft.land();
    }

    @Test
    public void uploadsAndDownloadsTheTaskThenCloses() throws Exception {
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.uploadGroundStationTask(task(POINTS), c::accept)));
        // Adds a waypoint to the task the SDK holds, without uploading it; the download must leave
        // exactly the 3 points stored on the aircraft, not 4.
        gs.getDJIGroundStationTask().addWaypoint(new DJIGroundStationWaypoint(1, 1));
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.downloadGroundStationTask(c::accept)));
        List<DJIGroundStationWaypoint> got = gs.getDJIGroundStationTask().mWaypointsList;
        assertEquals(3, got.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(POINTS[i][0], got.get(i).latitude, 1e-12);
            assertEquals(POINTS[i][1], got.get(i).lontitude, 1e-12);
            // Altitude must match exactly, which holds because 20, 25 and 30 are exact in float.
            assertEquals(POINTS[i][2], got.get(i).altitude, 0);
            assertEquals(2, got.get(i).stayTime);
        }
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.closeGroundStation(c::accept)));
        // Once the ground station is closed, starting the task answers GS_Takeoff_Mode_Error.
        assertEquals(GroundStationTakeOffResult.GS_Takeoff_Mode_Error, result(c -> gs.startGroundStationTask(c::accept)));
    }

    @Test
    public void startsPausesResumesGoesHomeAndFliesOnOneKey() throws Exception {
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.uploadGroundStationTask(task(POINTS), c::accept)));
        // Pausing before the start answers GS_Hover_Moto_Not_Start rather than pausing.
        assertEquals(GroundStationHoverResult.GS_Hover_Moto_Not_Start, result(c -> gs.pauseGroundStationTask(c::accept)));
        assertEquals(GroundStationTakeOffResult.GS_Takeoff_Successed, result(c -> gs.startGroundStationTask(c::accept)));
        // Progress is tracked by latitude alone, which differs for each waypoint.
        until("at point 0", () -> Math.abs(stand.latitude - POINTS[0][0]) < 1e-9, 3000);
        assertEquals(GroundStationHoverResult.GS_Hover_Successed, result(c -> gs.pauseGroundStationTask(c::accept)));
        double held = stand.latitude;
        // 1.5 s of pause must not move the latitude at all, since the delta is 0.
        Thread.sleep(1500);
        assertEquals(held, stand.latitude, 0);
        assertEquals(GroundStationResumeResult.GS_Resume_Successed, result(c -> gs.continueGroundStationTask(c::accept)));
        until("at point 2", () -> Math.abs(stand.latitude - POINTS[2][0]) < 1e-9, 4000);
        // Going home must end landed at home latitude with height 0 within 4 s.
        assertEquals(GroundStationGoHomeResult.GS_GoHome_Successed, result(c -> gs.goHome(c::accept)));
        until("landed", () -> !stand.flying, 4000);
        assertEquals(TestAircraft.HOME_LAT, stand.latitude, 0);
        assertEquals(0, stand.height, 0);

        // oneKeyFly takes off from the ground; a second call while flying answers
        // GS_One_Key_Fly_IsFlying instead.
        assertEquals(GroundStationOneKeyFlyResult.GS_One_Key_Fly_Successed, result(c -> gs.oneKeyFly(c::accept)));
        assertTrue(stand.flying);
        until("climbing", () -> stand.height > 0, 3000);
        assertEquals(GroundStationOneKeyFlyResult.GS_One_Key_Fly_IsFlying, result(c -> gs.oneKeyFly(c::accept)));
    }

    @Test
    public void flyingInfoFollowsTheFlight() throws Exception {
        // A copy-on-write list, because the test scans it with stream and get while updates are
        // still being added.
        List<double[]> seen = new CopyOnWriteArrayList<double[]>();
        // Each report is flattened to {waypoint index, latitude, longitude, altitude, control
        // mode, GPS status} so near can compare it.
        gs.setGroundStationFlyingInfoCallBack(info -> seen.add(new double[]{info.targetWaypointIndex,
                info.phantomLocationLatitude, info.phantomLocationLongitude, info.altitude,
                info.controlMode.value(), info.gpsStatus.value()}));
        // Asks for a report every 200 ms; the 1500 ms wait then allows about 7, while a
        // once-a-second rate could not reach 5.
        assertTrue(gs.startUpdateTimer(200));
        // at the interval asked for, not once a second
        until("five updates", () -> seen.size() >= 5, 1500);
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.uploadGroundStationTask(task(POINTS), c::accept)));
        assertEquals(GroundStationTakeOffResult.GS_Takeoff_Successed, result(c -> gs.startGroundStationTask(c::accept)));
        // The report expected at waypoint 1: index 1, that point's position and altitude 25,
        // waypoint mode and good GPS.
        double[] want = {1, POINTS[1][0], POINTS[1][1], POINTS[1][2], GroundStationControlMode.GS_Mode_Waypoint.value(),
                GroundStationGpsStatus.GS_GPS_Good.value()};
        until("flying info at point 1", () -> seen.stream().anyMatch(s -> near(s, want)), 6000);
        assertEquals(GroundStationGoHomeResult.GS_GoHome_Successed, result(c -> gs.goHome(c::accept)));
        // Reads the newest report on each poll; after going home it must show GS_Mode_Gps_Atti,
        // and the newest report must then place the aircraft at home at altitude 0.
        until("GPS mode", () -> seen.get(seen.size() - 1)[4] == GroundStationControlMode.GS_Mode_Gps_Atti.value(), 5000);
        double[] last = seen.get(seen.size() - 1);
        assertEquals(TestAircraft.HOME_LAT, last[1], 1e-9);
        assertEquals(TestAircraft.HOME_LNG, last[2], 1e-9);
        assertEquals(0, last[3], 0);
    }

    @Test
    public void joystickSendsEachAxisAndAllFour() throws Exception {
        // Each single-axis call sends a full stick array with the other three at 0; as the asserts
        // show, the order is {pitch, roll, yaw, throttle}.
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.setAircraftYawSpeed(300, c::accept)));
        assertArrayEquals(new int[]{0, 0, 300, 0}, stand.stick);
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.setAircraftPitchSpeed(-1000, c::accept)));
        assertArrayEquals(new int[]{-1000, 0, 0, 0}, stand.stick);
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.setAircraftRollSpeed(1000, c::accept)));
        assertArrayEquals(new int[]{0, 1000, 0, 0}, stand.stick);
        // Throttle 1 is sent as 5001; in the combined call below, throttle 2 is sent as 4999.
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.setAircraftThrottle(1, c::accept)));
        assertArrayEquals(new int[]{0, 0, 0, 5001}, stand.stick);
        // The arguments go yaw, pitch, roll, throttle: 10 lands in the yaw slot, 20 in pitch and
        // 30 in roll, giving {20, 30, 10, 4999}.
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.setAircraftJoystick(10, 20, 30, 2, c::accept)));
        assertArrayEquals(new int[]{20, 30, 10, 4999}, stand.stick);
    }

    @Test
    public void joystickValuesOutOfRangeFailWithoutSending() throws Exception {
        // A valid throttle first gives a known last-sent array to compare against.
        assertEquals(GroundStationResult.GS_Result_Successed, result(c -> gs.setAircraftThrottle(0, c::accept)));
        int[] sent = stand.stick;
        // Each call is one step past a limit: speeds beyond ±1000, and throttles outside 0 to 2.
        List<Consumer<Consumer<Object>>> bad = List.of(
                c -> gs.setAircraftYawSpeed(1001, c::accept), c -> gs.setAircraftPitchSpeed(-1001, c::accept),
                c -> gs.setAircraftRollSpeed(1001, c::accept), c -> gs.setAircraftThrottle(3, c::accept),
                c -> gs.setAircraftThrottle(-1, c::accept), c -> gs.setAircraftJoystick(-1001, 0, 0, 0, c::accept),
                c -> gs.setAircraftJoystick(0, 1001, 0, 0, c::accept), c -> gs.setAircraftJoystick(0, 0, -1001, 0, c::accept),
                c -> gs.setAircraftJoystick(0, 0, 0, 3, c::accept));
        for (Consumer<Consumer<Object>> call : bad) {
            // Every refused call must answer GS_Result_Failed.
            assertEquals(GroundStationResult.GS_Result_Failed, result(call));
        }
        // An identity check: the array from the throttle-0 call must still be the one held, so no
        // refused call replaced it.
        assertSame(sent, stand.stick);
    }
}
