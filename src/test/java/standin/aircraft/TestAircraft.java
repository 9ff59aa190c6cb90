package standin.aircraft;

import dji.sdk.api.DJIDrone;

import java.lang.reflect.Field;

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
}
