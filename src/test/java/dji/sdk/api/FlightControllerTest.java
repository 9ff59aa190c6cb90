/*
 * Checks the flight controller, battery, gimbal and range extender calls through DJIDrone against
 * the test aircraft. Most tests change a field on the aircraft and then wait for the SDK's reports
 * or VisionCmd reads to follow. connect runs before each test and waits for the first control info
 * and controller version; the class disconnects once, after all tests. Answers arrive on
 * callbacks, so result queues them and waits for the first one, and bool adapts it to the boolean
 * callbacks. Tests that alter the aircraft put the fields back in finally.
 */
package dji.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import dji.sdk.api.Gimbal.DJIGimbalAttitude;
import dji.sdk.api.Gimbal.DJIGimbalRotation;
import dji.sdk.api.MainController.DJIMainController;
import dji.sdk.api.MainController.DJIMainControllerSystemState;
import dji.sdk.api.MainController.DJIMainControllerTypeDef.DJIMCUErrorType;
import dji.sdk.api.MainController.DJIPhantomFlyLimitParameter;
import dji.sdk.api.MainController.DJIPhantomNoFlyZone;
import dji.sdk.interfaces.DJIExecuteBooleanResultCallback;
import dji.sdk.tcp.vision.DataManager;
import dji.sdk.tcp.vision.VisionCmd;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.aircraft.Aircraft;
import standin.aircraft.TestAircraft;

/** Flight controller, battery, gimbal and range extender against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightControllerTest {
    /**
     * Replaced on each connect; tests change its fields to drive what the SDK reports.
     */
    static Aircraft aircraft;

    /** Connects the SDK to the stand-in, level 2, and waits for the first control info and version. */
    public static Aircraft connect() throws Exception {
        aircraft = TestAircraft.connect(5000);
        // Both must hold at once: control info item 15 reads 0 and the controller version is
        // non-empty, within 5000 ms.
        until("control info and version", () -> VisionCmd.getCraft_info(15) == 0
                && !VisionCmd.getControllerVer().isEmpty(), 5000);
        return aircraft;
    }

    @Before
    public void setUp() throws Exception {
        connect();
    }

    @AfterClass
    public static void tearDown() {
        // Runs once after the whole class, not after each test; each setUp connects again
        // regardless.
        DJIDrone.disconnectToDrone();
    }

    /** The first result a call hands to its callback, run through the main looper. */
    static <T> T result(Consumer<BlockingQueue<T>> call) throws Exception {
        BlockingQueue<T> results = new LinkedBlockingQueue<T>();
        call.accept(results);
        until("no result", () -> !results.isEmpty(), 5000);
        // peek returns the first answer and leaves it queued; any later answers are ignored.
        return results.peek();
    }

    static boolean bool(Consumer<DJIExecuteBooleanResultCallback> call) throws Exception {
        // The explicit type argument makes the queue a BlockingQueue<Boolean>, so q::add fits the
        // boolean callback and the result unboxes to boolean.
        return FlightControllerTest.<Boolean>result(q -> call.accept(q::add));
    }

    @Test
    public void stateAndErrorCallbacksFollowTheAircraft() throws Exception {
        DJIMainController mc = DJIDrone.getDjiMC();
        BlockingQueue<DJIMCUErrorType> errors = new LinkedBlockingQueue<DJIMCUErrorType>();
        // A one-slot array lets the lambda store a report; only the newest report is kept.
        final DJIMainControllerSystemState[] last = new DJIMainControllerSystemState[1];
        aircraft.flight.satellites = 9;
        aircraft.flight.battery = 64;
        // The test expects this error value to come back through the error callback as
        // MCU_COMPASS_ERROR.
        aircraft.flight.error = -16;
        mc.setMcuUpdateStateCallBack(s -> last[0] = s);
        mc.setMcuErrorCallBack(errors::add);
        try {
            assertTrue(mc.startUpdateTimer(1000));
            until("compass error", () -> errors.contains(DJIMCUErrorType.MCU_COMPASS_ERROR), 5000);
            // moving north at about 11 m/s, 30 m up
            aircraft.groundStation.height = 30;
            aircraft.groundStation.flying = true;
            long start = System.currentTimeMillis();
            until("flying state", () -> {
                // Latitude grows by 1e-7 degrees per elapsed millisecond, which is 1e-4 degrees a
                // second; at about 111 km per degree that is about 11.1 m/s, hence the speed of 11
                // ± 3 below. Updating it inside the predicate keeps the aircraft moving on every
                // poll.
                aircraft.groundStation.latitude = TestAircraft.HOME_LAT + (System.currentTimeMillis() - start) * 1e-7;
                // Waits for a report that is flying, level (velocityZ 0) and faster than 5, so a
                // report from before the move began is not used.
                return last[0] != null && last[0].isFlying && last[0].velocityZ == 0 && last[0].speed > 5;
            }, 5000);
            // The state checked is the last report when the wait ended; later reports may replace
            // last[0] but are not read.
            DJIMainControllerSystemState s = last[0];
            assertEquals(9, s.satelliteCount, 0);
            assertEquals(TestAircraft.HOME_LAT, s.homeLocationLatitude, 1e-9);
            assertEquals(TestAircraft.HOME_LNG, s.homeLocationLongitude, 1e-9);
            assertEquals(TestAircraft.HOME_LNG, s.phantomLocationLongitude, 1e-9);
            // Only latitude changed, so longitude stays at home and latitude lies north of home.
            assertTrue(s.phantomLocationLatitude > TestAircraft.HOME_LAT);
            assertEquals(11, s.speed, 3);
            assertEquals(30, s.altitude, 0.01);
            assertEquals(0, s.yaw, 2);
            assertEquals(0, s.pitch, 0);
            assertEquals(64, s.remainPower, 0);
            assertEquals(4, s.powerLevel, 0);
            assertEquals("FC V1.0.2.0", mc.getMcuVersion());
        } finally {
            // Restores everything this test changed, so other tests see error 0, battery 100 and
            // an aircraft on the ground at home.
            mc.stopUpdateTimer();
            mc.setMcuUpdateStateCallBack(null);
            mc.setMcuErrorCallBack(null);
            aircraft.flight.error = 0;
            aircraft.flight.battery = 100;
            aircraft.groundStation.flying = false;
            aircraft.groundStation.height = 0;
            aircraft.groundStation.latitude = TestAircraft.HOME_LAT;
        }
    }

    @Test
    public void noFlyZoneAndFlyLimitReachTheAircraft() throws Exception {
        DJIMainController mc = DJIDrone.getDjiMC();
        DJIPhantomNoFlyZone zone = new DJIPhantomNoFlyZone();
        zone.zoneCenterLatitude = 37.8;
        zone.zoneCenterLongitude = -122.5;
        // Both calls answer a Boolean; the limit is then read back as a whole through
        // VisionCmd.getForbidFly.
        assertTrue(bool(cb -> mc.setNoFlyZone(zone, cb)));
        DJIPhantomFlyLimitParameter limit = new DJIPhantomFlyLimitParameter();
        limit.isLimited = true;
        limit.heightLimit = 120;
        limit.distanceLimit = 500;
        assertTrue(bool(cb -> mc.setFlyLimitParameter(limit, cb)));
        VisionCmd.ForbidFly read = VisionCmd.getForbidFly();
        assertTrue(read.isForbid);
        assertEquals(120, read.height);
        assertEquals(500, read.distance);
        // A negative height limit is refused with false.
        limit.heightLimit = -1;
        assertFalse(bool(cb -> mc.setFlyLimitParameter(limit, cb)));
    }

    @Test
    public void goHomeCommandFlagAndAltitude() throws Exception {
        DJIMainController mc = DJIDrone.getDjiMC();
        assertTrue(bool(cb -> mc.setGohomeCmd(true, cb)));
        // The go-home command must show up as the aircraft's goHome flag.
        assertTrue(aircraft.flight.goHome);
        assertTrue(bool(cb -> mc.SetSmartBatteryGohomeFlag(true, cb)));
        // The get answers the flag itself, so it reads true and then false after the two sets.
        assertTrue(bool(cb -> mc.getSmartBatteryGohomeFlag(cb)));
        assertTrue(bool(cb -> mc.SetSmartBatteryGohomeFlag(false, cb)));
        assertFalse(bool(cb -> mc.getSmartBatteryGohomeFlag(cb)));

        assertTrue(bool(cb -> mc.setGohomeAltitude(120, cb)));
        // 19.5 and 501 are refused, and the final read of 120 shows that the refused values left
        // the stored altitude unchanged.
        assertFalse(bool(cb -> mc.setGohomeAltitude(19.5f, cb)));
        assertFalse(bool(cb -> mc.setGohomeAltitude(501, cb)));
        assertEquals(120f, FlightControllerTest.<Float>result(q -> mc.getGohomeAltitude(q::add)), 0);
    }

    @Test
    public void compassCalibrationAndHomeLocation() throws Exception {
        DJIMainController mc = DJIDrone.getDjiMC();
        // Starting calibration must set the aircraft's calibrating flag.
        assertTrue(bool(cb -> mc.setStartCompassCalibration(cb)));
        assertTrue(aircraft.flight.calibrating);
        try {
            DJIError err = result(q -> mc.setAircraftHomeGpsLocation(37.5, -122.25, q::add));
            assertEquals(0, err.errorCode);
            VisionCmd.StLocationCoordinate2D home = VisionCmd.getAircraftHomeGps();
            assertEquals(37.5, home.latitude, 1e-9);
            assertEquals(-122.25, home.longitude, 1e-9);
            // Latitude 91 is outside ±90 and is refused with -1.
            assertEquals(-1, FlightControllerTest.<DJIError>result(q -> mc.setAircraftHomeGpsLocation(91, 0, q::add)).errorCode);
        } finally {
            // Home is put back through VisionCmd even when an assert fails, so later tests that
            // compare against HOME_LAT and HOME_LNG still hold.
            VisionCmd.setAircraftHomeGps(TestAircraft.HOME_LAT, TestAircraft.HOME_LNG);
        }
    }

    @Test
    public void batteryReportsRemainingPercentage() throws Exception {
        aircraft.flight.battery = 42;
        try {
            // Reports are filtered to 42, so readings taken before the change reached the aircraft
            // are skipped.
            int percent = FlightControllerTest.<Integer>result(q -> {
                DJIDrone.getDjiBattery().setBatteryUpdateInfoCallBack(p -> {
                    if (p.remainPowerPercent == 42) q.add(p.remainPowerPercent);
                });
                DJIDrone.getDjiBattery().startUpdateTimer(1000);
            });
            assertEquals(42, percent);
        } finally {
            // Stops the timer and restores the battery even if the test fails.
            DJIDrone.getDjiBattery().stopUpdateTimer();
            aircraft.flight.battery = 100;
        }
    }

    @Test
    public void gimbalPitchReadBackIsTheAttitudeSent() throws Exception {
        BlockingQueue<Double> pitches = new LinkedBlockingQueue<Double>();
        // Pitches are queued as doubles so contains can match 45.0 and 10.0 exactly.
        DJIDrone.getDjiGimbal().setGimbalUpdateAttitudeCallBack((DJIGimbalAttitude a) -> pitches.add(a.pitch));
        // Polling every 100 ms means each 3 s wait sees many reports.
        assertTrue(DJIDrone.getDjiGimbal().startUpdateTimer(100));
        try {
            DJIDrone.getDjiGimbal().updateGimbalAttitude(new DJIGimbalRotation(true, false, false, 45), null, null);
            until("pitch 45", () -> pitches.contains(45.0), 3000);
            DJIDrone.getDjiGimbal().updateGimbalAttitude(new DJIGimbalRotation(true, true, false, 10), null, null);
            until("pitch 10", () -> pitches.contains(10.0), 3000);
        } finally {
            DJIDrone.getDjiGimbal().stopUpdateTimer();
        }
    }

    /** The g-type product's gimbal: a pitch move keeps the yaw, and the FPV mode keeps the other settings. */
    @Test
    public void gTypeGimbalKeepsYawAndState() throws Exception {
        aircraft.camera.version = "1.0.0.18g";
        try {
            until("g-type", VisionCmd::isVisionPlus, 3000);
            // A rotation in the third argument must move the value the test labels yaw to 30, and
            // the pitch move after it must leave that value at 30.
            DJIDrone.getDjiGimbal().updateGimbalAttitude(null, null, new DJIGimbalRotation(true, false, false, 30));
            until("yaw 30", () -> VisionCmd.getCraft_info(21) == 30, 3000);
            DJIDrone.getDjiGimbal().updateGimbalAttitude(new DJIGimbalRotation(true, true, false, 50), null, null);
            until("pitch moved", () -> VisionCmd.getCraft_info(17) != 0, 3000);
            assertEquals(30, VisionCmd.getCraft_info(21), 0);

            // getGimbalState must read 0 before, between and after the two sets, and each set call
            // must itself answer 0.
            assertEquals(0, VisionCmd.getGimbalState());
            assertEquals(0, VisionCmd.setGimbalState(true));
            assertEquals(0, VisionCmd.getGimbalState());
            assertEquals(0, VisionCmd.setGimbalFpvMode(true));
            assertEquals(0, VisionCmd.getGimbalState());
            // Reads the stored 0x61 reply raw from DataManager; after both sets, its first byte
            // must be 0x02 and byte 20 must be 0x01.
            byte[] state = DataManager.getInstance().get((byte) 0x61);
            assertEquals(0x02, state[0]);
            assertEquals(0x01, state[20]);
        } finally {
            // Undoes each change, then waits until the product no longer reads as g-type, so later
            // tests run against the plain version.
            VisionCmd.setGimbalState(false);
            VisionCmd.setGimbalFpvMode(false);
            DJIDrone.getDjiGimbal().updateGimbalAttitude(null, null, null);
            aircraft.camera.version = "1.0.0.18";
            until("not g-type", () -> !VisionCmd.isVisionPlus(), 3000);
        }
    }

    /** The age of the last control reply, and the control state read before its first poll answer. */
    @Test
    public void controlReplyAgeAndStateBeforeItsPoll() throws Exception {
        assertTrue(VisionCmd.getCraft_info(12) < 2000);
        // Removing the stored 0x52 reply makes the next read behave as it does before the first
        // poll answer, which must give -1.
        DataManager.getInstance().remove((byte) 0x52);
        assertEquals(-1, VisionCmd.getCraft_info(13), 0);
    }

    @Test
    public void rangeExtenderPowerLevelComesFromTheRelayLink() throws Exception {
        // The power level changes only on the aircraft; the SDK must report 7 within 5 s, and 10
        // is put back in finally.
        aircraft.flight.rangeExtenderPower = 7;
        try {
            until("power level 7", () -> DJIDrone.getDjiRangeExtender().getRangeExtenderPowerLevel() == 7, 5000);
        } finally {
            aircraft.flight.rangeExtenderPower = 10;
        }
    }
}
