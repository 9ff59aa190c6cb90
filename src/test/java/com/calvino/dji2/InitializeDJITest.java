/*
 * Runs initializeDJI through a CordovaHost against the TestAircraft at permission levels 0 and 2,
 * checking the callback's answer, the level DJIDrone reports and that the camera link comes up.
 * Each test gets the TestAircraft and disconnects the SDK so the connection starts afresh, then
 * starts a new host, which tearDown stops.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.aircraft.TestAircraft.until;

import com.calvino.dji2.example.CordovaHost;

import dji.sdk.api.DJIDrone;
import dji.sdk.tcp.vision.VisionCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.aircraft.TestAircraft;

/** initializeDJI through the plugin, against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitializeDJITest {
    private final CordovaHost host = new CordovaHost();

    @Before
    public void setUp() throws Exception {
        TestAircraft.get();
        DJIDrone.disconnectToDrone();
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void placeholderKeyIsRefusedAndTheSdkConnects() throws Exception {
        // At level 0 the key is refused: the callback answers with the authorization error and the
        // level stays 0, yet the link still comes up.
        TestAircraft.setLevel(0);
        String id = host.exec("initializeDJI", "[\"pilot\"]");
        until("refused", () -> host.results.contains(id + " ERROR \"Failed to Authorize with DJI.\""), 10000);
        assertEquals(0, DJIDrone.getLevel());
        // the link is OK only while the SDK's polls are answered
        until("connected", VisionCmd::getCameraConnectionIsOk, 10000);
    }

    @Test
    public void levelTwoSkipsThePermissionRequest() throws Exception {
        TestAircraft.setLevel(2);
        String id = host.exec("initializeDJI", "[\"pilot\"]");
        until("connected", VisionCmd::getCameraConnectionIsOk, 10000);
        // Another half second of host loop gives a late answer time to arrive; none may come for
        // the initializeDJI id.
        host.loop(500);
        for (String result : host.results) {
            assertFalse(result, result.startsWith(id + " "));
        }
        assertEquals(2, DJIDrone.getLevel());
    }
}
