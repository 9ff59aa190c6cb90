/*
 * Checks DJILogger's line format and its upload cycle by pointing the logger at a local TCP server
 * through the logentries.endpoint property and collecting every received line in a queue. Setup
 * gives Robolectric a Wi-Fi connection and initializes the connection manager and then the logger.
 * It then empties the logger's scheduled timer and calls onPause, so each test starts at the same
 * point of the cycle. Tests then drive ticks by calling uploadAllLogs themselves. Saved lines are
 * read back from the app's files directory, so a test can tell a tick that saves from one that
 * uploads.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.aircraft.TestAircraft.until;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.calvino.dji2.example.CordovaHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.aircraft.TestAircraft;

/**
 * DJILogger's prefix, save/load/upload cycle and onPause, and the plugin's
 * connectToOriginalNetwork, against a TCP line receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DJILoggerTest {
    /**
     * Expected start of every uploaded line; the trailing space keeps it apart from the level and
     * message that follow.
     */
    static final String TOKEN = "YOUR_LOGENTRIES_TOKEN ";
    /**
     * Filled by the receiver's thread and drained by the tests with timed polls, so assertions
     * wait for delivery without fixed sleeps.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    ServerSocket receiver;
    Context context;
    /**
     * Obtained from getLogger rather than constructed; setUp initializes it again before each
     * test.
     */
    final DJILogger logger = DJILogger.getLogger();

    @Before
    public void setUp() throws Exception {
        receiver = startReceiver(received);
        context = RuntimeEnvironment.getApplication();
        // Network id 7 under an ordinary SSID is the home network where uploads go out; tests
        // switch to a drone's network to hold them back.
        setNetwork(context, "HomeNet", 7);
        DDConnectionManager.getConnectionManager().initialize(context, null, 0);
        logger.initialize(context);
        // Emptying the timer after initialize keeps its own ticks from racing the ticks each test
        // triggers by hand.
        stopTimer();
        logger.onPause(); // known phase: the next tick loads and uploads
    }

    @After
    public void tearDown() throws IOException {
        // Cleared so this test's receiver address does not reach a later test, which starts its
        // own receiver.
        System.clearProperty("logentries.endpoint");
        receiver.close();
    }

    /** A line receiver on a free port, named by logentries.endpoint; lines go to the queue. */
    static ServerSocket startReceiver(final BlockingQueue<String> lines) throws IOException {
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // receiver local; the backlog of 5 lets connections queue while one is being read.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                // Each accepted connection is read to its end before the next accept, so lines
                // from one connection keep their order; once the socket is closed, accept throws
                // and isClosed ends the loop.
                try (Socket s = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // Daemon, so a thread blocked in accept never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
        // The property holds host:port of this receiver, known only after binding.
        System.setProperty("logentries.endpoint", "127.0.0.1:" + server.getLocalPort());
        return server;
    }

    static void setNetwork(Context context, String ssid, int networkId) {
        // Builds a WifiInfo through Robolectric's shadow and installs it as the current
        // connection, so code reading the SSID or network id sees these values.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The ten-second timer is shared by every initialize; tests run its ticks themselves. */
    static void stopTimer() throws Exception {
        // Reached by reflection with setAccessible, since the test has no other handle on the
        // logger's executor.
        Field f = DJILogger.class.getDeclaredField("executor_");
        f.setAccessible(true);
        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) f.get(DJILogger.getLogger());
        // Clears pending ticks, then submits an empty task and waits up to five seconds for it, so
        // a tick already running on a single worker has finished; the second clear drops anything
        // queued meanwhile.
        timer.getQueue().clear();
        timer.submit(() -> { }).get(5, TimeUnit.SECONDS);
        timer.getQueue().clear();
    }

    String saved() throws IOException {
        // An absent file reads as the empty string, so checking for "" passes both when the file
        // was removed and when it was emptied.
        File file = new File(context.getFilesDir(), "logentries_saved_logs.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void cycleUploadsPrefixedLinesOnLoadTicksAndSavesOnTheOthers() throws Exception {
        // Session and username set before logging appear in the prefix of every later line, as the
        // expected suffix shows.
        logger.setSessionId("s1");
        logger.setUsername("ann");
        logger.info("one");
        logger.uploadAllLogs(); // load tick: uploads
        String line = received.poll(3, TimeUnit.SECONDS);
        // The received line is the assertion message, so a failure shows what actually arrived.
        assertTrue(line, line.startsWith(TOKEN) && line.endsWith(" INFO User: ann, Session: s1, DJI: one"));

        logger.warn("two");
        logger.uploadAllLogs(); // save tick: no upload
        // The tick after a load tick writes buffered lines to the saved file instead of sending
        // them.
        assertTrue(saved().contains(" WARN User: ann, Session: s1, DJI: two"));
        // A null after 300 ms is taken to show that the save tick sent nothing.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        logger.uploadAllLogs(); // load tick: the saved line goes out
        assertTrue(received.poll(3, TimeUnit.SECONDS).endsWith("DJI: two"));
        // After the load tick sends the saved line, the file is gone or empty.
        assertEquals("", saved());
    }

    @Test
    public void noUploadOnThePhantomNetworkUntilBackOnAnother() throws Exception {
        // A drone's SSID on another network id; on it, the test expects the load tick to send
        // nothing.
        setNetwork(context, "Phantom_a1b2c3", 8);
        logger.error("in flight");
        logger.uploadAllLogs(); // load tick on the drone's network
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        setNetwork(context, "HomeNet", 7);
        // Two ticks back home: with phases alternating as in the first test, the first saves and
        // the second loads and sends the line held since the drone tick.
        logger.uploadAllLogs();
        logger.uploadAllLogs();
        assertTrue(received.poll(3, TimeUnit.SECONDS).endsWith("DJI: in flight"));
    }

    @Test
    public void onPauseSavesTheBufferedLines() throws Exception {
        logger.debug("paused");
        // debug only buffers the line; nothing is in the file until onPause or a save tick.
        assertEquals("", saved());
        logger.onPause();
        assertTrue(saved().contains(" DEBUG ") && saved().contains("DJI: paused"));
    }

    @Test
    public void connectToOriginalNetworkUploadsOnceBackOnIt() throws Exception {
        // Called before initializeDJI so the plugin has an aircraft to connect to.
        TestAircraft.get(); // initializeDJI connects to the aircraft stand-in
        CordovaHost host = new CordovaHost();
        host.start();
        host.exec("initializeDJI", "[\"ann\"]"); // on HomeNet: the original network
        // The plugin's initialize puts ticks on the shared timer again, so it is emptied before
        // onPause sets the phase.
        stopTimer();
        setNetwork(context, "Phantom_a1b2c3", 8);
        logger.onPause(); // known phase: the next tick loads and uploads
        host.exec("connectToOriginalNetwork", "[]");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Waits up to 2000 ms until Robolectric records an enableNetwork call for network 7 with
        // true, showing the plugin asked to return to the original network.
        until("network 7 enabled", () -> Pair.create(7, true).equals(shadowOf(wifi).getLastEnabledNetwork()), 2000);
        setNetwork(context, "HomeNet", 7); // the phone rejoins it
        String line;
        // Earlier log lines can arrive first, so polling goes on until the command's own line
        // arrives or five seconds pass with nothing.
        do {
            line = received.poll(5, TimeUnit.SECONDS);
        } while (line != null && !line.endsWith("DJI: Executing command: connectToOriginalNetwork"));
        assertNotNull(line);
        host.stop();
    }
}
