/*
 * Drives the camera's media calls and video stream against the test aircraft from
 * TestAircraft.connect, and checks each answer against the aircraft's own MediaStore. Each SDK
 * call hands its answer to a callback. The tests push that answer into a BlockingQueue and read it
 * with take, so every step waits for the one before it. The listing test first stores two photos
 * and a video so the card holds both kinds, then lists the card, downloads one photo and fetches
 * its thumbnail. The second test removes the card and then the link, and the third checks frame
 * sizes for each stream type.
 */
package dji.sdk.api.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIDroneTypeDef.DJIDroneType;
import dji.sdk.api.DJIError;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraMode;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPreviewResolustionType;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.api.media.DJIMediaTypeDef.MediaType;
import dji.sdk.tcp.vision.VisionCmd;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.aircraft.Aircraft;
import standin.aircraft.MediaStore;
import standin.aircraft.TestAircraft;

/** The camera's media (listing, download, thumbnail) and video stream against the aircraft stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DJIPhantomCameraMediaTest {
    /**
     * The aircraft connected before each test; its media store is the reference the camera's
     * answers are checked against.
     */
    private Aircraft aircraft;
    private DJICamera camera;

    @Before
    public void connect() throws Exception {
        // Connects afresh before each test, waiting up to 10000 ms, and the camera is read only
        // after the connection is made.
        aircraft = TestAircraft.connect(10000);
        camera = DJIDrone.getDjiCamera();
    }

    /**
     * Waits up to 20 seconds for the first answer in the queue and fails with "no answer" if none
     * comes, so a callback that never fires fails the test instead of blocking it.
     */
    private static <T> T take(BlockingQueue<T> q) throws InterruptedException {
        T t = q.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", t);
        return t;
    }

    /**
     * Media list answers are packed as {list, error}; this reads the error code from slot 1.
     */
    private static int code(Object[] answer) {
        return ((DJIError) answer[1]).errorCode;
    }

    /** The camera's media list answer: the list and the error. */
    static Object[] fetchList(DJICamera camera) throws InterruptedException {
        // Shared with DJIPhantomCameraTest; slot 0 may hold null, as the missing-card test shows.
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<Object[]>();
        camera.fetchMediaList((list, err) -> q.add(new Object[] {list, err}));
        return take(q);
    }

    /**
     * Counts list entries of one media type; for example, two JPGs and one MP4 give 2 for
     * MediaTypeJPG.
     */
    private int count(MediaType type, List<DJIMedia> list) {
        int n = 0;
        for (DJIMedia m : list) {
            n += m.mediaType == type ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts the .JPG files the aircraft itself holds. The match is case sensitive, so a name
     * ending in .jpg is not counted.
     */
    private int storedPhotos() {
        int jpgs = 0;
        for (MediaStore.Entry file : aircraft.media.list()) {
            jpgs += file.name.endsWith(".JPG") ? 1 : 0;
        }
        return jpgs;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsDownloadsAndThumbnailsTheCameraFiles() throws Exception {
        // The baseline is taken first because earlier tests may have left photos on the card;
        // later counts are relative to it.
        int jpgs = storedPhotos();
        BlockingQueue<DJIError> done = new LinkedBlockingQueue<DJIError>();
        camera.setCameraMode(CameraMode.Camera_Camera_Mode, done::add);
        assertEquals(0, take(done).errorCode);
        // one photo a start, whatever capture mode an earlier test left (see DJIPhantomCameraTest)
        assertEquals(0, VisionCmd.setCameraContinuePara(1, 1));
        // Takes two shots one at a time, each waiting until the stored count reaches jpgs + i;
        // with 3 photos already on the card it waits for 4, then for 5.
        for (int i = 1; i <= 2; i++) {
            camera.startTakePhoto(done::add);
            assertEquals(0, take(done).errorCode);
            // a start is answered before the shutter stores the photo
            int stored = jpgs + i;
            // The lambda needs an effectively final copy of the target, because the loop variable
            // i cannot be captured; hence stored.
            until("photo stored", () -> storedPhotos() == stored, 5000);
        }
        // Recording once puts an MP4 on the card, which the MP4 count check below needs.
        camera.startRecord(done::add);
        assertEquals(0, take(done).errorCode);
        camera.stopRecord(done::add);
        assertEquals(0, take(done).errorCode);

        // A second fetch while the first loads is told so at once and leaves the first list whole.
        BlockingQueue<Object[]> first = new LinkedBlockingQueue<Object[]>(), second = new LinkedBlockingQueue<Object[]>();
        camera.fetchMediaList((list, err) -> first.add(new Object[] {list, err}));
        camera.fetchMediaList((list, err) -> second.add(new Object[] {list, err}));
        assertEquals(-13, code(take(second)));
        Object[] answer = take(first);
        assertEquals(0, code(answer));
        // Unchecked cast, because the Object[] answer erases the list's type.
        List<DJIMedia> list = (List<DJIMedia>) answer[0];
        assertEquals(jpgs + 2, count(MediaType.MediaTypeJPG, list));
        // The list must have as many entries as the aircraft holds files.
        assertEquals(aircraft.media.list().size(), list.size());
        DJIMedia photo = null;
        for (DJIMedia m : list) {
            // Each listed name is looked up in the store, and its listed size must equal that
            // entry's byte length.
            MediaStore.Entry file = aircraft.media.get(m.fileName);
            assertEquals(file.bytes.length, m.fileSize);
            // Any name not ending in .JPG must be typed MP4, so a third media type would fail
            // here.
            assertEquals(m.fileName.endsWith(".JPG") ? MediaType.MediaTypeJPG : MediaType.MediaTypeMP4, m.mediaType);
            // Keeps the first JPG in list order as the photo to download; the JPG count above
            // guarantees one exists.
            photo = photo == null && m.mediaType == MediaType.MediaTypeJPG ? m : photo;
        }
        assertTrue(count(MediaType.MediaTypeMP4, list) > 0);

        BlockingQueue<Integer> progress = new LinkedBlockingQueue<Integer>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Chunks are appended only on success. Each callback also posts its percent, or -1 on an
        // error, so the loop below can tell the two apart.
        camera.fetchMediaData(photo, (buffer, size, percent, err) -> {
            if (err.errorCode == 0) {
                bytes.write(buffer, 0, size);
            }
            progress.add(err.errorCode == 0 ? percent : -1);
        });
        int percent;
        // Drains progress until an error (-1) or a percent of 100 or more; for example, 12, 57,
        // 100 stops at 100, while 12, -1 stops at -1 and fails the next assert.
        while ((percent = take(progress)) >= 0 && percent < 100) {
        }
        assertEquals(100, percent);
        // The gathered bytes must equal the stored file exactly, so a lost, repeated or reordered
        // chunk fails.
        assertArrayEquals(aircraft.media.get(photo.fileName).bytes, bytes.toByteArray());

        // The thumbnail call answers only with a DJIError, and the thumbnail is then expected on
        // the DJIMedia object itself.
        camera.fetchMediaThumbnail(photo, done::add);
        assertEquals(0, take(done).errorCode);
        assertNotNull(photo.thumbnail);
    }

    @Test
    public void noCardGives232AndNoLinkGivesMinus5() throws Exception {
        // The card is taken out on the aircraft side, and the SDK sees this only through its state
        // info, hence the wait before listing.
        aircraft.media.setInserted(false);
        try {
            // Waits for bit 0x800 of the state info to clear, the condition this test labels "no
            // card".
            until("no card", () -> (VisionCmd.getCameraSystemStateInfo() & 0x800) == 0, 5000);
            Object[] answer = fetchList(camera);
            // With no card, the answer carries 232 and no list at all rather than an empty one.
            assertEquals(232, code(answer));
            assertNull(answer[0]);
        } finally {
            // Reinserting in finally keeps the card in for later tests even if an assert above
            // fails.
            aircraft.media.setInserted(true);
        }
        // Drops the link before re-initialising, so the new camera has no connection to list
        // through.
        DJIDrone.disconnectToDrone();
        // destroyed once more, after the disconnect has
        camera.destroy();
        // Re-creates the SDK objects for the Vision type; the camera is fetched again because the
        // old reference was destroyed.
        DJIDrone.initWithType(RuntimeEnvironment.getApplication(), DJIDroneType.DJIDrone_Vision);
        camera = DJIDrone.getDjiCamera();
        assertEquals(-5, code(fetchList(camera)));
    }

    @Test
    public void videoFramesFollowTheStreamType() throws Exception {
        BlockingQueue<Integer> sizes = new LinkedBlockingQueue<Integer>();
        // Only each frame's byte count is kept.
        camera.setReceivedVideoDataCallBack((buffer, size) -> sizes.add(size));
        assertTrue(camera.setStreamType(CameraPreviewResolustionType.Resolution_Type_320x240_15fps));
        // 320 × 240 × 3 / 2 = 115200 bytes per frame; awaitFrame skips frames of any other size
        // still queued.
        awaitFrame(sizes, 320 * 240 * 3 / 2);
        camera.setStreamType(CameraPreviewResolustionType.Resolution_Type_640x480_15fps);
        // 640 × 480 × 3 / 2 = 460800 bytes per frame.
        awaitFrame(sizes, 640 * 480 * 3 / 2);
        // Unregisters the frame callback so that no more frames are queued after the test.
        camera.setReceivedVideoDataCallBack(null);
    }

    private static void awaitFrame(BlockingQueue<Integer> sizes, int size) throws Exception {
        // Discards frames until one has exactly the wanted size, so frames sent before the stream
        // type changed do not fail the test; each take inside the check can itself wait up to 20
        // seconds.
        until("no frame of " + size + " bytes", () -> take(sizes) == size, 5000);
    }
}
