package standin.aircraft;

import static org.junit.Assert.assertTrue;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIDroneTypeDef.DJIDroneType;
import dji.sdk.tcp.vision.VisionCmd;
import dji.sdk.tcp.vision.VisionGsCmd;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: one aircraft stand-in per class loader, on free ports of this machine, with the
 * SDK's address settings pointed at it. Test code alone sets the SDK level, behind the check.
 */
public final class TestAircraft {
    public static final double HOME_LAT = 37.7749;
    public static final double HOME_LNG = -122.4194;
    private static Aircraft aircraft;

    private TestAircraft() {
    }

    public static synchronized Aircraft get() throws Exception {
        if (aircraft == null) {
            aircraft = new Aircraft(HOME_LAT, HOME_LNG);
            int[] ports = aircraft.start(0, 0, 0);
            System.setProperty("dji.camera.tcp", "127.0.0.1:" + ports[0]);
            System.setProperty("dji.relay.tcp", "127.0.0.1:" + ports[1]);
            System.setProperty("dji.camera.http", "127.0.0.1:" + ports[2]);
            System.setProperty("dji.stat.host", "127.0.0.1");
        }
        return aircraft;
    }

    public static void setLevel(int level) throws Exception {
        Field field = DJIDrone.class.getDeclaredField("SDK_LEVEL");
        field.setAccessible(true);
        field.setInt(null, level);
    }

    /** The stand-in, with the SDK connected to it at level 2 and the link up within millis. */
    public static Aircraft connect(long millis) throws Exception {
        Aircraft aircraft = get();
        setLevel(2);
        DJIDrone.initWithType(RuntimeEnvironment.getApplication(), DJIDroneType.DJIDrone_Vision);
        DJIDrone.connectToDrone();
        until("link up", VisionCmd::getCameraConnectionIsOk, millis);
        return aircraft;
    }

    /** Sends the stand-in home if it flies and waits until it has landed. */
    public static void land() throws Exception {
        if (get().groundStation.flying) {
            VisionGsCmd.startReturn();
            until("landed", () -> !aircraft.groundStation.flying, 5000);
        }
    }

    /** Runs the main looper as time passes until the condition holds; fails with what after millis. */
    public static void until(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20);
            Thread.sleep(20);
        }
    }
}
