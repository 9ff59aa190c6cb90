/*
 * Exercises the plugin's image handling. Files under the dji2 folder of external storage are
 * uploaded to a local UploadServer whose URL comes from the dji2.upload.url property, and they can
 * be listed and deleted; photos are also downloaded from the TestAircraft's camera media. Plugin
 * actions go through a CordovaHost, whose results list holds lines made of callback id, status and
 * message; answer polls that list while running the host's loop. Each test starts a new server
 * over a fresh temporary directory and clears the property afterwards.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static standin.aircraft.TestAircraft.until;

import android.os.Environment;

import com.calvino.dji2.example.CordovaHost;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.interfaces.DJIMediaFetchCallBack;
import dji.sdk.tcp.vision.VisionCmd;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.aircraft.Aircraft;
import standin.aircraft.TestAircraft;
import standin.upload.UploadServer;

/** Image downloads, uploads to the upload server stand-in, and the plugin's image actions. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own host; setUp starts it.
     */
    final CordovaHost host = new CordovaHost();
    File images;
    File stored;
    UploadServer server;

    @Before
    public void setUp() throws Exception {
        host.start();
        // Each session's images sit in a folder named after the session under this directory, as
        // the checks on s1 expect.
        images = new File(Environment.getExternalStorageDirectory(), "dji2");
        stored = Files.createTempDirectory("uploads").toFile();
        server = new UploadServer(stored);
        // start(0) picks a free port and returns it, which goes into the upload URL with the /up
        // path.
        System.setProperty("dji2.upload.url", "http://127.0.0.1:" + server.start(0) + "/up");
    }

    @After
    public void tearDown() {
        System.clearProperty("dji2.upload.url");
        server.stop();
    }

    @Test
    public void uploadImagesStoresEveryImageAndSendsEvents() throws Exception {
        // Registered first; its callback id prefixes every imageUploaded event the upload sends
        // later.
        String events = host.exec("onImageEvent", "[]");
        // One small and one larger file, each filled from a Random seeded with its size, so the
        // bytes are the same on every run.
        byte[] a = image("s1", "a.jpg", 3000), b = image("s1", "b.jpg", 70000);
        String upload = host.exec("uploadImages", "[\"s1\"]");
        // answer gives the first result line for the upload's callback id, which must carry OK.
        assertTrue(answer(upload).startsWith(upload + " OK"));
        assertArrayEquals(a, Files.readAllBytes(new File(stored, "s1/a.jpg").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(stored, "s1/b.jpg").toPath()));
        // A session folder whose images were all stored is removed locally.
        assertFalse(new File(images, "s1").exists());
        assertTrue(host.results.contains(events + " OK {\"name\":\"imageUploaded\",\"session\":\"s1\",\"file\":\"a.jpg\"}"));
        assertTrue(host.results.contains(events + " OK {\"name\":\"imageUploaded\",\"session\":\"s1\",\"file\":\"b.jpg\"}"));
    }

    @Test
    public void uploadImagesAnswersAnErrorAndKeepsTheImagesWhenNothingStoresThem() throws Exception {
        image("s1", "a.jpg", 10);
        // First case: no upload URL at all.
        System.clearProperty("dji2.upload.url");
        String unset = host.exec("uploadImages", "[\"s1\"]");
        assertTrue(answer(unset).startsWith(unset + " ERROR "));
        // Binding and then closing a socket yields a port that most likely has no listener, so the
        // second case is a server that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("dji2.upload.url", "http://127.0.0.1:" + closed.getLocalPort() + "/up");
        String down = host.exec("uploadImages", "[\"s1\"]");
        assertTrue(answer(down).startsWith(down + " ERROR "));
        // Neither failure may delete the image.
        assertTrue(new File(images, "s1/a.jpg").exists());
    }

    @Test
    public void checkForUploadsListsSessionsWithImagesAndDeleteImagesRemovesThem() throws Exception {
        image("s1", "a.jpg", 10);
        image("s2", "b.jpg", 10);
        // An empty session folder must not be listed; only folders holding images count.
        new File(images, "s3").mkdirs();
        String check = host.exec("checkForUploads", "[]");
        // The exact string pins both the order and the JSON form of the list.
        assertEquals(check + " OK [\"s1\",\"s2\"]", answer(check));
        host.exec("deleteImages", "[\"s1\"]");
        check = host.exec("checkForUploads", "[]");
        assertEquals(check + " OK [\"s2\"]", answer(check));
        assertFalse(new File(images, "s1").exists());
    }

    @Test
    public void confirmUploadsReleasesTheWaitingUploadStep() throws Exception {
        // Each call starts a new waiting step; confirming with true makes it return true, and
        // false makes it return false.
        assertTrue(waitForUploadStep("[true]"));
        assertFalse(waitForUploadStep("[false]"));
    }

    /** The mission end's download, tried as the plugin does it after triggerDownloads. */
    @Test
    public void downloadImagesFetchesThePhotosTakenSinceTheCount() throws Exception {
        // Adds a photo before counting, then retries while mediaCount gives -1, up to 100 times 50
        // ms apart, running the host loop so the camera can report its list.
        Aircraft aircraft = connect();
        aircraft.media.addPhoto();
        int initial = mediaCount();
        for (int i = 0; i < 100 && initial < 0; i++) { // until the camera has told of its card
            host.loop(50);
            initial = mediaCount();
        }
        // Two photos with a video between them, all taken after the count; the names and events
        // below expect only the photos.
        String first = aircraft.media.addPhoto();
        aircraft.media.addVideo();
        String second = aircraft.media.addPhoto();
        List<String> events = new ArrayList<>();
        Downloader downloader = new Downloader();
        downloader.initialize("s1");
        downloader.registerImageCallback(recorder(events));
        CountDownLatch done = new CountDownLatch(1);
        // The second downloadImages starts while the first is still running and fails at once with
        // false, unlike the true that a failed download gives further down.
        downloader.downloadImages(initial).done(result -> done.countDown());
        List<Object> rejected = new ArrayList<>();
        downloader.downloadImages(initial).fail(rejected::add);
        assertEquals(Arrays.asList((Object) false), rejected);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(first, second), names(new File(images, "s1")));
        // Only the first file's bytes are compared with the aircraft's media.
        assertArrayEquals(aircraft.media.get(first).bytes, Files.readAllBytes(new File(images, "s1/" + first).toPath()));
        assertEquals(Arrays.asList(
                "{\"name\":\"imageDownloaded\",\"session\":\"s1\",\"file\":\"" + first + "\"}",
                "{\"name\":\"imageDownloaded\",\"session\":\"s1\",\"file\":\"" + second + "\"}"), events);

        // In flight only the newest photo is taken.
        String third = aircraft.media.addPhoto();
        downloader.initialize("s2");
        // downloadSingleImage takes only the newest photo since the count, here third, into s2;
        // the test waits up to 10 s for isDownloading to turn false.
        downloader.downloadSingleImage(initial);
        until("downloading", () -> !downloader.isDownloading(), 10000);
        assertEquals(Arrays.asList(third), names(new File(images, "s2")));

        // A download that fails (the camera tells of no card) asks to be retried.
        aircraft.media.setInserted(false);
        try {
            // Waits up to 5 s until the camera state masked with 0x800 is zero, the condition this
            // test names no card.
            until("no card", () -> (VisionCmd.getCameraSystemStateInfo() & 0x800) == 0, 5000);
            List<Object> failed = new ArrayList<>();
            // waitSafely blocks until the promise settles, so the fail value is recorded before
            // the assertion.
            downloader.downloadImages(initial).fail(failed::add).waitSafely();
            assertEquals(Arrays.asList((Object) true), failed);
        } finally {
            // In finally, so the aircraft has its card again even when an assertion fails.
            aircraft.media.setInserted(true);
        }
    }

    private Aircraft connect() throws Exception {
        Aircraft aircraft = TestAircraft.get();
        // Level 2 avoids the permission request during initializeDJI, as InitializeDJITest checks.
        TestAircraft.setLevel(2);
        host.exec("initializeDJI", "[\"user\"]");
        // Waits up to 5 s for VisionCmd to report the camera link; downloads go over it.
        until("link up", VisionCmd::getCameraConnectionIsOk, 5000);
        return aircraft;
    }

    private int mediaCount() throws Exception {
        // -1 stands for a null list or no answer, which tells the caller to retry.
        final int[] count = {-1};
        final CountDownLatch latch = new CountDownLatch(1);
        DJIDrone.getDjiCamera().fetchMediaList(new DJIMediaFetchCallBack() {
            @Override
            public void onResult(List<DJIMedia> list, DJIError error) {
                count[0] = list == null ? -1 : list.size();
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return count[0];
    }

    /** Runs the plugin's upload step, which waits for confirmUploads; returns its answer. */
    private boolean waitForUploadStep(String confirmation) throws Exception {
        // The plugin comes from the host's private webView and its private uploadImagesNow is
        // called by reflection, since the test cannot reach either otherwise.
        Field field = CordovaHost.class.getDeclaredField("webView");
        field.setAccessible(true);
        Object plugin = ((CordovaWebViewImpl) field.get(host)).getPluginManager().getPlugin("dji2");
        Method step = dji2.class.getDeclaredMethod("uploadImagesNow");
        step.setAccessible(true);
        FutureTask<Object> waiting = new FutureTask<>(() -> step.invoke(plugin));
        new Thread(waiting).start();
        // After 400 ms the step must still be running, showing it blocks until confirmUploads
        // answers.
        Thread.sleep(400);
        assertFalse(waiting.isDone());
        host.exec("confirmUploads", confirmation);
        return (Boolean) waiting.get(2, TimeUnit.SECONDS);
    }

    private String answer(String callbackId) throws InterruptedException {
        // Up to 100 rounds of 50 ms of host loop, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            // Scans a copy of the results, not the live list the host keeps adding to.
            for (String line : host.results.toArray(new String[0])) {
                if (line.startsWith(callbackId + " ")) {
                    return line;
                }
            }
            host.loop(50);
        }
        // fail throws, so the return after it is never reached.
        fail("no answer to " + callbackId);
        return null;
    }

    private byte[] image(String session, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content depend only on the size.
        new java.util.Random(size).nextBytes(data);
        File folder = new File(images, session);
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), data);
        return data;
    }

    private static List<String> names(File folder) {
        String[] names = folder.list();
        // File.list gives no fixed order, so names are sorted before comparing.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static CallbackContext recorder(final List<String> events) {
        return new CallbackContext("images", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Each event must keep the callback open, since one callback receives many events;
                // its message text is recorded.
                assertTrue(result.getKeepCallback());
                events.add(result.getMessage());
            }
        };
    }
}
