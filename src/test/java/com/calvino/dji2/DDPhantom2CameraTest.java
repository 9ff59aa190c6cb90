/*
 * Drives DDPhantom2Camera against the aircraft that TestAircraft.connect returns: each test builds
 * the camera inside a Robolectric activity, initializes it, then reads the results back through
 * VisionCmd's camera getters and the aircraft's media list. The camera works asynchronously, so
 * every check polls with until and a time limit instead of asserting at once. The card state set
 * by one test would carry into the next, so tearDown inserts the card again before it stops
 * capture.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static standin.aircraft.TestAircraft.until;

import android.app.Activity;

import dji.sdk.api.Camera.DJIPhantomCameraTest;
import dji.sdk.tcp.vision.VisionCmd;

import org.apache.cordova.CordovaInterfaceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.aircraft.Aircraft;
import standin.aircraft.TestAircraft;

/** DDPhantom2Camera's set-up, capture and stop, and its camera warnings, against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DDPhantom2CameraTest {
    /**
     * The bit of VisionCmd's camera system state that capturing() reads as continuous capture
     * under way.
     */
    private static final int CONTINUOUS = 0x8000;
    private Aircraft aircraft;
    private final DDWarnings warnings = new DDWarnings();
    private DDPhantom2Camera camera;

    @Before
    public void setUp() throws Exception {
        DJILogger.getLogger().initialize(RuntimeEnvironment.getApplication());
        aircraft = TestAircraft.connect(10000);
        camera = new DDPhantom2Camera(new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).setup().get()), warnings);
        camera.initialize(1);
    }

    /** Stops capture and leaves one photo a start (see DJIPhantomCameraTest). */
    @After
    public void tearDown() throws Exception {
        // noCardGivesTheNoSdCardError removes the card, so it is put back before the stop and
        // before the next test.
        aircraft.media.setInserted(true);
        VisionCmd.setCameraContinuePara(1, 1);
        DJIPhantomCameraTest.run(VisionCmd::stopTakePhoto);
    }

    private static boolean capturing() {
        return (VisionCmd.getCameraSystemStateInfo() & CONTINUOUS) != 0;
    }

    @Test
    public void setsUpCapturesAndStops() throws Exception {
        // Sharpness is set to 0 first so that the wait below can only pass once setUpCamera has
        // written 1, not on a value left from an earlier run.
        VisionCmd.setCameraSharpness(0);
        // The file count before set-up: getInitialImageCount must equal it, and capture must later
        // raise the list above it.
        int files = aircraft.media.list().size();
        camera.setUpCamera();
        // sharpness is the last parameter set
        until("set up", () -> VisionCmd.getCameraSharpness() == 1, 10000);
        assertEquals(files, camera.getInitialImageCount());
        assertEquals(4, VisionCmd.getCameraPhotoSize());
        assertEquals(2, VisionCmd.getCameraPictureFormat());
        assertEquals(255, VisionCmd.getCameraContinuePara().count);
        assertEquals(3, VisionCmd.getCameraContinuePara().interval);

        camera.startCapturing();
        // Both conditions must hold: the state bit shows capture running and at least one new file
        // has reached the card.
        until("capturing", () -> capturing() && aircraft.media.list().size() > files, 10000);
        // a stop is ignored until the start has finished
        until("stopped", () -> {
            // Calling stop on every poll repeats it until the state bit clears.
            camera.stopCapturing();
            return !capturing();
        }, 10000);
        assertEquals(0, warnings.getErrors().length());
    }

    @Test
    public void noCardGivesTheNoSdCardError() throws Exception {
        // With the card out, startCapturing must yield a NO_SD_CARD error and the state bit must
        // stay clear.
        aircraft.media.setInserted(false);
        camera.startCapturing();
        until("error", () -> warnings.getErrors().toString().contains("NO_SD_CARD"), 10000);
        assertFalse(capturing());
    }
}
