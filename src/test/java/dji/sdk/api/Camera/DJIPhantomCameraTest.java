/*
 * Drives the camera's settings, shots, timers and error paths through DJIDrone's camera against
 * the test aircraft. Results are read back through DJICameraProperty or directly through
 * VisionCmd. Every call hands a DJIError to a callback: run turns that into a blocking call that
 * returns the error code, and pair uses run to move each enum setting one step and read it back.
 * Each test starts from a fresh connection, and the @After step restores defaults and a one-photo
 * capture, so the tests do not depend on each other's order.
 */
package dji.sdk.api.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.*;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.tcp.vision.VisionCmd;
import dji.sdk.util.DjiLocationCoordinate2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.aircraft.Aircraft;
import standin.aircraft.TestAircraft;

/** The camera's settings and shots through DJIPhantomCamera, against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DJIPhantomCameraTest {
    private Aircraft aircraft;
    private DJICamera camera;
    /**
     * Property object the get calls are read through; it is taken once per connection.
     */
    private DJICameraProperty p;

    @Before
    public void connect() throws Exception {
        aircraft = TestAircraft.connect(10000);
        camera = DJIDrone.getDjiCamera();
        p = camera.getDjiCameraProperty();
    }

    /**
     * The camera's defaults (its file-name prefix among them), and as the SDK keeps the capture mode
     * of its last multi or continuous setting, one photo a start.
     */
    @After
    public void defaultsAndOnePhotoAStart() throws Exception {
        assertEquals(0, run(camera::restoreCameraDefaultSettings));
        assertEquals(0, VisionCmd.setCameraContinuePara(1, 1));
        // run also accepts VisionCmd::stopTakePhoto, since it takes the same callback type.
        assertEquals(0, run(VisionCmd::stopTakePhoto));
    }

    /** The error code the call's callback gets. */
    public static int run(Consumer<DJIExecuteResultCallback> call) throws InterruptedException {
        // The callback's DJIError is queued and polled for up to 10 seconds; a call that never
        // answers fails with "no answer" instead of blocking.
        BlockingQueue<DJIError> answer = new LinkedBlockingQueue<DJIError>();
        call.accept(answer::add);
        DJIError error = answer.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", error);
        return error.errorCode;
    }

    /** Reads the setting, sets the next value, and reads that back. */
    private <E extends Enum<E>> void pair(E[] values, BiConsumer<E, DJIExecuteResultCallback> set,
                                          Consumer<DJIExecuteResultCallback> get, Supplier<E> read) throws Exception {
        // The first get must answer before read.get(), so the next value is chosen from a value
        // the camera has reported.
        assertEquals(0, run(get));
        // Steps to the next constant and wraps at the end; with four values and the current at
        // ordinal 3, next is values[(3 + 1) % 4] = values[0].
        E next = values[(read.get().ordinal() + 1) % values.length];
        assertEquals(0, run(c -> set.accept(next, c)));
        assertEquals(0, run(get));
        // For a one-value enum, next equals the current value and the check still passes.
        assertEquals(next, read.get());
    }

    @Test
    public void settingsSetAreReadBack() throws Exception {
        // Each line moves one setting by one step; the @After defaults put them back.
        pair(CameraPhotoSizeType.values(), camera::setCameraPhotoSize, camera::getCameraPhotoSize, () -> p.photoSize);
        pair(CameraISOType.values(), camera::setCameraISO, camera::getCameraISO, () -> p.iso);
        pair(CameraWhiteBalanceType.values(), camera::setCameraWhiteBalance, camera::getCameraWhiteBalance, () -> p.whiteBalance);
        pair(CameraExposureMeteringType.values(), camera::setCameraExposureMetering, camera::getCameraExposureMetering, () -> p.exposureMetering);
        pair(CameraExposureCompensationType.values(), camera::setCameraExposureCompensation, camera::getCameraExposureCompensation, () -> p.exposureCompensation);
        pair(CameraAntiFlickerType.values(), camera::setCameraAntiFlicker, camera::getCameraAntiFlicker, () -> p.antiFlicker);
        pair(CameraSharpnessType.values(), camera::setCameraSharpness, camera::getCameraSharpness, () -> p.sharpness);
        pair(CameraContrastType.values(), camera::setCameraContrast, camera::getCameraContrast, () -> p.contrast);
        pair(CameraPhotoFormatType.values(), camera::setCameraPhotoFormat, camera::getCameraPhotoFormat, () -> p.photoFormat);
        pair(CameraMultiShotCount.values(), camera::setMutiPhotoCount, camera::getMutiPhotoCount, () -> p.multiShotCount);
        pair(CameraActionWhenBreak.values(), camera::setCameraActionWhenConnectionBroken, camera::getCameraActionWhenConnectionBroken, () -> p.cameraAction);
        // FOV is always sent with a fixed 1920x1080 30p resolution, so the line after also checks
        // the resolution half of the recording parameter.
        pair(CameraRecordingFovType.values(), (fov, c) -> camera.setCameraRecordingParam(
                CameraRecordingResolutionType.Camera_Recording_Resolution_1920x1080_30p, fov, c), camera::getCameraRecordingParam, () -> p.recordingFov);
        assertEquals(CameraRecordingResolutionType.Camera_Recording_Resolution_1920x1080_30p, p.recordingResolution);

        // Count 7 and interval 40000 must come back exactly as sent.
        assertEquals(0, run(c -> camera.setContinuousPhotoParam(7, 40000, c)));
        assertEquals(0, run(camera::getContinuousPhotoParam));
        assertEquals(7, p.mContinuousPhotoParam.count);
        assertEquals(40000, p.mContinuousPhotoParam.interval);
        // Latitude and longitude are compared within 1e-9 degrees, so the round trip may lose no
        // more precision than that.
        assertEquals(0, run(c -> camera.setCameraGps(new DjiLocationCoordinate2D(-33.8688, 151.2093), c)));
        assertEquals(0, run(camera::getCameraGps));
        assertEquals(-33.8688, p.cameraGps.latitude, 1e-9);
        assertEquals(151.2093, p.cameraGps.longitude, 1e-9);
        assertEquals(0, run(c -> camera.setCameraFilePrefix("PIC_", c)));
        // The prefix is checked through VisionCmd rather than through the property.
        assertEquals("PIC_", VisionCmd.getCameraFilePrefix());
        assertEquals(0, run(c -> camera.setCameraMode(CameraMode.Camera_USB_Mode, c)));
        // The mode change counts only once bit 0x02 of the state info is set, polled for up to 10
        // s; switching back waits for that bit to clear, leaving capture mode for later tests.
        until("USB mode", () -> (VisionCmd.getCameraSystemStateInfo() & 0x02) != 0, 10000);
        assertEquals(0, run(c -> camera.setCameraMode(CameraMode.Camera_Camera_Mode, c)));
        until("capture mode", () -> (VisionCmd.getCameraSystemStateInfo() & 0x02) == 0, 10000);

        // values the code refuses never reach the camera
        assertEquals(-1, run(c -> camera.setContinuousPhotoParam(0, 5, c)));
        assertEquals(-1, run(c -> camera.setCameraFilePrefix("pic1", c)));
        // Latitude 91 is outside ±90 and is refused with -1.
        assertEquals(-1, run(c -> camera.setCameraGps(new DjiLocationCoordinate2D(91, 0), c)));
    }

    /** The names of the files the camera lists (an empty card answers -12 with an empty list). */
    @SuppressWarnings("unchecked")
    private List<String> mediaNames() throws InterruptedException {
        // The error in slot 1 is not checked, so an empty card's -12 and a full answer both yield
        // a name list.
        List<String> names = new ArrayList<String>();
        for (DJIMedia m : (List<DJIMedia>) DJIPhantomCameraMediaTest.fetchList(camera)[0]) {
            names.add(m.fileName);
        }
        return names;
    }

    @Test
    public void saveRestoreFormatAndSyncTime() throws Exception {
        // Format must leave the card with no files, as the empty name list confirms.
        assertEquals(0, run(camera::saveCameraConfig));
        assertEquals(0, run(camera::formatSDCard));
        assertEquals(Arrays.asList(), mediaNames());
        assertEquals(0, run(c -> camera.setCameraFilePrefix("SRV_", c)));
        // After the format this photo is the card's only file, so a stored count of 1 identifies
        // it; its name must be SRV_ followed by four digits.
        assertEquals(0, run(camera::startTakePhoto));
        until("stored", () -> aircraft.media.list().size() == 1, 5000);
        assertTrue(mediaNames().get(0).matches("SRV_\\d{4}\\.JPG"));
        // Defaults are restored before syncTime; the wait then needs bit 0x04 of the state info to
        // be set within 10 s.
        assertEquals(0, run(camera::restoreCameraDefaultSettings));
        assertEquals(0, run(camera::syncTime));
        until("time synced", () -> (VisionCmd.getCameraSystemStateInfo() & 0x04) != 0, 10000);
    }

    @Test
    public void shotsAnswerAndPushTheirFileNames() throws Exception {
        BlockingQueue<String> names = new LinkedBlockingQueue<String>();
        // Each pushed name is flattened to "type path\name" so one regex can check all of it.
        camera.setDjiCameraFileNameInfoCallBack(info -> names.add(info.type + " " + info.filePath + "\\" + info.fileName));
        assertEquals(0, run(c -> camera.setMutiPhotoCount(CameraMultiShotCount.Camera_Multi_Shot_3, c)));
        assertEquals(0, run(camera::startTakePhoto));
        for (int i = 0; i < 3; i++) {
            // One start in three-shot mode must push three names, each polled for 5 s. Each
            // four-backslash run in the source is a regex for one literal backslash. A poll that
            // times out returns null and fails the test on matches.
            assertTrue(names.poll(5, TimeUnit.SECONDS).matches("Camera_Multi_Capture DCIM\\\\100MEDIA\\\\DJI_\\d{4}\\.JPG"));
        }
        // Ends the multi capture before recording.
        assertEquals(0, run(camera::stopTakePhoto));
        assertEquals(0, run(camera::startRecord));
        assertEquals(0, run(camera::stopRecord));
        // For the video only the type and the .MP4 ending are checked.
        assertTrue(names.poll(5, TimeUnit.SECONDS).matches("Camera_Take_Video .*\\.MP4"));
    }

    @Test
    public void updateTimerDeliversStateAndSdCard() throws Exception {
        // Each latch opens on the first report that passes its check; reports that fail the check
        // are ignored, not failed.
        CountDownLatch state = new CountDownLatch(1);
        CountDownLatch card = new CountDownLatch(1);
        camera.setDjiCameraSystemStateCallBack(s -> {
            if (s.isSDCardExist) state.countDown();
        });
        camera.setDjiCameraSdcardInfoCallBack(sd -> {
            // The card report must show a card with a positive total size and remaining space no
            // larger than the total.
            if (sd.isInserted && sd.totalSize > 0 && sd.remainSize <= sd.totalSize) card.countDown();
        });
        // Reports come every 1000 ms, so each 5 s wait gives several chances.
        assertTrue(camera.startUpdateTimer(1000));
        try {
            assertTrue(state.await(5, TimeUnit.SECONDS));
            assertTrue(card.await(5, TimeUnit.SECONDS));
        } finally {
            // The timer is stopped in finally so it does not keep reporting into later tests.
            camera.stopUpdateTimer();
        }
    }

    @Test
    public void cameraErrorCodesReachTheCallerAsAnswered() throws Exception {
        // failNext pairs its first value with an error code to return once; the calls must hand
        // back 233 and 234 unchanged, not a code of their own.
        aircraft.camera.failNext(0x12, 233);
        assertEquals(233, run(c -> camera.setCameraISO(CameraISOType.Camera_ISO_800, c)));
        aircraft.camera.failNext(0x01, 234);
        assertEquals(234, run(camera::startTakePhoto));
    }
}
