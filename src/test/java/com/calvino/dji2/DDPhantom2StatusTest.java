/*
 * Checks DDPhantom2's status stream against a flight controller whose battery and range extender
 * power the test sets directly. A CallbackContext parses each status result into JSON and puts it
 * on a queue; the test thread then either drains that queue with awaitStatus or scans it without
 * removing anything. Battery changes are first awaited through VisionCmd's polled value, so the
 * drone reads a level that has already arrived. The test waits for the home location on a separate
 * thread, checks the values in a low-battery status and the range extender fields, then starts the
 * drone again at 80 and expects no LOW_BATTERY warning. The finally block and the class teardown
 * restore the aircraft and disconnect.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.FlightControllerTest;
import dji.sdk.tcp.vision.VisionCmd;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.aircraft.Aircraft;
import standin.aircraft.TestAircraft;

/** DDPhantom2's status messages, its low-battery warning and its wait for home. */
@RunWith(RobolectricTestRunner.class)
public class DDPhantom2StatusTest {
    /**
     * Filled on the thread that sends status and read on the test thread, so a blocking queue is
     * used.
     */
    final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();
    final CallbackContext status = new CallbackContext("status", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            // Every status result must keep its callback, so the same context keeps receiving
            // later messages.
            assertTrue(result.getKeepCallback());
            try {
                messages.add(new JSONObject(result.getMessage()));
            } catch (Exception e) {
                // sendPluginResult cannot throw checked exceptions, so a message that fails to
                // parse becomes an AssertionError.
                throw new AssertionError(e);
            }
        }
    };

    @AfterClass
    public static void tearDown() {
        DJIDrone.disconnectToDrone();
    }

    /** Waits for a status message whose warnings do (or do not) hold LOW_BATTERY at the given power. */
    JSONObject awaitStatus(int power, boolean low) throws Exception {
        // A one-element array because the lambda can only capture effectively final locals.
        JSONObject[] found = new JSONObject[1];
        until("status at " + power, () -> {
            // poll removes every message it looks at, matching or not, so a skipped message is
            // gone for later waits.
            for (JSONObject m; (m = messages.poll()) != null; ) {
                // For example, awaitStatus(15, true) stops at the first message with power 15
                // whose warnings contain LOW_BATTERY.
                if (m.optInt("power") == power && m.getJSONArray("warnings").toString().contains("LOW_BATTERY") == low) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, 12000);
        return found[0];
    }

    @Test
    public void statusMessagesFollowTheAircraft() throws Exception {
        Aircraft aircraft = FlightControllerTest.connect();
        DJILogger.getLogger().initialize(RuntimeEnvironment.getApplication());
        aircraft.flight.battery = 15;
        aircraft.flight.rangeExtenderPower = 6;
        until("battery 15", () -> VisionCmd.getSmartBatteryInfo(7) == 15, 3000); // polled every 500 ms
        DDPhantom2 drone = new DDPhantom2(new DDWarnings());
        try {
            drone.initialize();
            drone.startStatusUpdate(status);
            // waitForHomeLocation blocks, so it runs on a daemon thread. If it never returns, join
            // gives up after 5 s, the assertion fails, and the thread does not keep the process
            // alive.
            Thread wait = new Thread(drone::waitForHomeLocation);
            wait.setDaemon(true);
            wait.start();
            wait.join(5000);
            assertFalse("waitForHomeLocation still waits", wait.isAlive());
            assertEquals(TestAircraft.HOME_LAT, drone.getHome().lat, 1e-9);
            assertEquals(TestAircraft.HOME_LNG, drone.getHome().lng, 1e-9);

            // At 15 percent the warnings must hold LOW_BATTERY, and the same message must carry
            // home, position and the still-landed state.
            JSONObject m = awaitStatus(15, true);
            assertEquals("status", m.getString("name"));
            assertEquals(TestAircraft.HOME_LAT, m.getJSONObject("home").getDouble("lat"), 1e-9);
            assertEquals(TestAircraft.HOME_LAT, m.getDouble("lat"), 1e-9);
            assertEquals(TestAircraft.HOME_LNG, m.getDouble("lng"), 1e-9);
            assertEquals(0, m.getDouble("speed"), 0);
            assertEquals(0, m.getDouble("altitude"), 0);
            assertTrue(m.has("heading"));
            assertFalse(m.getBoolean("inFlight"));
            assertEquals(0, m.getJSONArray("errors").length());
            // These waits only scan what remains on the queue, leaving it there; they need a
            // message with both the extender power and the Wi-Fi level.
            until("range extender", () -> messages.stream().anyMatch(s -> s.optInt("rangeExtenderPowerLevel") == 6
                    && s.has("rangeExtenderWifiLevel")), 5000);
            // Power 1 must raise LOW_RANGE_EXTENDER in some later message.
            aircraft.flight.rangeExtenderPower = 1;
            until("low range extender", () -> messages.stream().anyMatch(s -> s.optInt("rangeExtenderPowerLevel") == 1
                    && s.optJSONArray("warnings").toString().contains("LOW_RANGE_EXTENDER")), 5000);

            aircraft.flight.battery = 80;
            until("battery 80", () -> VisionCmd.getSmartBatteryInfo(7) == 80, 3000);
            drone.release(); // restarts the battery timer at once below
            drone.initialize();
            // At 80 percent a status must come with no LOW_BATTERY warning.
            awaitStatus(80, false);
        } finally {
            drone.release();
            // The battery goes back to 100 and the extender to 10 even after a failure, so later
            // tests in the same process start at full levels.
            aircraft.flight.battery = 100;
            aircraft.flight.rangeExtenderPower = 10;
        }
    }
}
