/*
 * Answers the SDK's flight-controller, battery and gimbal requests from settable fields and from
 * the ground station part's position and flying flag, building each reply as a little-endian
 * buffer. A request on another target, or a control command outside the two id ranges, gets null,
 * so Aircraft.answer goes on to the next part; gimbal requests are checked before that range test,
 * so 0x24 and 0x25 on the control target are answered here. A set command stores its value only
 * after its check passes, else the reply carries OUT_OF_RANGE, and the matching get returns what
 * was stored; in-range commands without a case get ccode 0 and no data. The 0x49 velocities and
 * heading are recomputed at most once a second from the change of position, and the battery
 * history grows only when 0x54 is asked and the state has changed, up to 32 entries.
 */
package standin.aircraft;

import dji.sdk.tcp.RecvPack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the aircraft's flight controller (control target 0x4A, commands 0x40-0x7F and
 * 0x90-0x95), its smart battery, its gimbal (0x4C, and 0x24/0x25 on the control target) and, on
 * the relay link, its range extender; part of the aircraft stand-in (see Aircraft). Positions
 * are in radians on the wire, longitude first; the flight state (position, height, flying) is
 * the ground station's.
 */
public class FlightPart implements Aircraft.Part {
    private static final byte CONTROL = 0x4A;
    private static final byte GIMBAL = 0x4C;
    /** The ccode of a command whose value is out of range. */
    static final int OUT_OF_RANGE = 231;

    /** Charge of the smart battery in percent, satellites seen, and the controller's error code. */
    public volatile int battery = 100;
    public volatile int satellites = 10;
    public volatile int error = 0;
    /** Power level of the range extender, 0-10. */
    public volatile int rangeExtenderPower = 10;

    private final Aircraft aircraft;
    private double homeLat;
    private double homeLng;
    private final short[] gimbal = new short[3];
    private byte[] gimbalState = new byte[21];
    private byte[] forbidFly = new byte[5];
    private byte[] forbidArea = new byte[18];
    /** Whether the last 0x70 chose going home on a low battery, and whether compass calibration runs. */
    public volatile boolean goHome;
    public volatile boolean calibrating;
    private byte batteryGoHomeFlag;
    private float goHomeAltitude = 20f;
    private float goHomeAltitudeFpv = 20f;
    private int lastState;
    private final List<Integer> history = new ArrayList<Integer>();
    private double lastLat, lastLng, lastHeight;
    private long lastTime;
    private short vx, vy, vz, yaw;

    FlightPart(Aircraft aircraft) {
        this.aircraft = aircraft;
        homeLat = aircraft.homeLatitude;
        homeLng = aircraft.homeLongitude;
    }

    public synchronized Aircraft.Reply handle(RecvPack request) {
        int cmd = request.cmd & 0xff;
        byte[] in = request.data;
        if (request.cmdType == GIMBAL || (request.cmdType == CONTROL && (cmd == 0x24 || cmd == 0x25))) {
            if (cmd == 0x24) {
                moveGimbal(in);
            }
            return ok(le(6).putShort(gimbal[0]).putShort(gimbal[1]).putShort(gimbal[2]));
        }
        if (request.cmdType != CONTROL || !(cmd >= 0x40 && cmd <= 0x7F || cmd >= 0x90 && cmd <= 0x95)) {
            return null;
        }
        switch (cmd) {
            case 0x41:
                return ok(pad("FC V1.0.2.0", 16));
            case 0x49:
                return ok(controlInfo());
            case 0x4A:
                return ok(le(16).putDouble(Math.toRadians(homeLng)).putDouble(Math.toRadians(homeLat)));
            case 0x4B: {
                double lng = in.length < 16 ? 999 : Math.toDegrees(le(in).getDouble()), lat = in.length < 16 ? 0 : Math.toDegrees(le(in).getDouble(8));
                if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
                    return refuse();
                }
                homeLat = lat;
                homeLng = lng;
                return ok();
            }
            case 0x52:
                return ok(le(5).put((byte) (aircraft.groundStation.flying ? 1 : 0)).putInt(error));
            case 0x53:
                return ok(le(15).putShort((short) 11100).putShort((short) (aircraft.groundStation.flying ? -8000 : -300))
                        .putShort(remaining()).putShort((short) 5200).putShort((short) 250)
                        .put((byte) battery).put((byte) level()).put((byte) 0).putShort((short) 100));
            case 0x54:
                return ok(le(4).putInt(batteryState()));
            case 0x55: {
                ByteBuffer h = le(history.size() * 4);
                for (int state : history) {
                    h.putInt(state);
                }
                return ok(h);
            }
            case 0x60:
                if (in.length != 21) {
                    return refuse();
                }
                gimbalState = in.clone();
                return ok();
            case 0x61:
                return ok(gimbalState.clone());
            case 0x62: {
                if (in.length < 5 || (in[0] & 0xff) > 1 || le(in).getShort(1) < 0 || le(in).getShort(3) < 0) {
                    return refuse();
                }
                forbidFly = Arrays.copyOf(in, 5);
                return ok();
            }
            case 0x63:
                return ok(forbidFly.clone());
            case 0x64: {
                if (in.length < 17 || !(Math.abs(le(in).getDouble(1)) <= Math.PI && Math.abs(le(in).getDouble(9)) <= Math.PI / 2)) {
                    return refuse();
                }
                forbidArea = le(18).put((byte) 1).put((byte) 0).put(in, 1, 16).array();
                return ok();
            }
            case 0x65:
                return ok(forbidArea.clone());
            case 0x70: {
                int select = in.length > 0 ? in[0] & 0xff : 0;
                if (select != 0 && select != 0x80 && select != 0x81) {
                    return refuse();
                }
                if (select != 0) {
                    goHome = select == 0x81;
                }
                return ok(le(23).putShort((short) 5200).putShort((short) 5100).putShort(remaining())
                        .putShort((short) 11100).putShort((short) (aircraft.groundStation.flying ? -8000 : -300))
                        .putFloat(25f).put((byte) battery).put((byte) (goHome ? 1 : 0)));
            }
            case 0x72:
                if (in.length < 1 || (in[0] & 0xff) > 1) {
                    return refuse();
                }
                batteryGoHomeFlag = in[0];
                return ok(new byte[]{batteryGoHomeFlag});
            case 0x73:
                return ok(new byte[]{batteryGoHomeFlag});
            case 0x90:
                if (in.length < 1 || (in[0] & 0xff) > 1) {
                    return refuse();
                }
                calibrating = in[0] == 1;
                return ok();
            case 0x92:
            case 0x94: {
                float alt = in.length >= 4 ? le(in).getFloat() : Float.NaN;
                if (!(alt >= 20 && alt <= 500)) {
                    return refuse();
                }
                if (cmd == 0x92) {
                    goHomeAltitude = alt;
                } else {
                    goHomeAltitudeFpv = alt;
                }
                return ok();
            }
            case 0x93:
                return ok(le(4).putFloat(goHomeAltitude));
            case 0x95:
                return ok(le(4).putFloat(goHomeAltitudeFpv));
            default:
                return ok();
        }
    }

    /** Answers a request on the relay (range extender) link: 0x01 asks its power level. */
    Aircraft.Reply relay(RecvPack request) {
        return request.cmd == 0x01 ? ok((byte) rangeExtenderPower) : ok();
    }

    /**
     * Each enabled axis word (bit 15) sets its angle (low 12 bits); with bit 12 (type) the angle
     * is added, or with bit 13 (direction) clear, taken away. Pitch, roll, yaw in that order.
     */
    private void moveGimbal(byte[] in) {
        for (int axis = 0; axis < 3 && in.length >= axis * 2 + 2; axis++) {
            int word = le(in).getShort(axis * 2) & 0xffff;
            if ((word & 0x8000) == 0) {
                continue;
            }
            int angle = word & 0x0fff;
            if ((word & 0x1000) != 0) {
                angle = gimbal[axis] + ((word & 0x2000) != 0 ? angle : -angle);
            }
            gimbal[axis] = (short) angle;
        }
    }

    /** Layout as VisionCmd's readers take it (see VisionCmd.getControlInfo). */
    private byte[] controlInfo() {
        GroundStationPart gs = aircraft.groundStation;
        double lat = gs.latitude, lng = gs.longitude, height = gs.height;
        boolean flying = gs.flying;
        long now = System.currentTimeMillis();
        if (!flying) {
            vx = vy = vz = 0;
        } else if (now - lastTime >= 1000) {
            double s = (now - lastTime) / 1000.0;
            double north = Math.toRadians(lat - lastLat) * 6371000, east = Math.toRadians(lng - lastLng) * 6371000 * Math.cos(Math.toRadians(lat));
            vx = (short) Math.round(north / s * 10);
            vy = (short) Math.round(east / s * 10);
            vz = (short) Math.round((height - lastHeight) / s * 10);
            if (vx != 0 || vy != 0) {
                yaw = (short) Math.round(Math.toDegrees(Math.atan2(east, north)));
            }
        }
        if (now - lastTime >= 1000) {
            lastLat = lat;
            lastLng = lng;
            lastHeight = height;
            lastTime = now;
        }
        return le(52).put((byte) satellites)
                .putDouble(Math.toRadians(homeLng)).putDouble(Math.toRadians(homeLat))
                .putDouble(Math.toRadians(lng)).putDouble(Math.toRadians(lat))
                .putShort(vx).putShort(vy).putShort(vz).putFloat((float) height)
                .putShort((short) 180).putShort((short) 180).putShort((short) (yaw + 180))
                .putShort((short) battery).put((byte) ((level() << 1) | (flying ? 1 : 0))).array();
    }

    /** Battery level 0-7 from its charge. */
    private int level() {
        return Math.max(0, Math.min(7, Math.round(battery * 7 / 100f)));
    }

    private short remaining() {
        return (short) (5100 * Math.max(0, battery) / 100);
    }

    /** 0 when well, bit 0 when low (under 30%), bit 1 when critical (under 10%); changes are kept in the history. */
    private int batteryState() {
        int state = (battery < 30 ? 1 : 0) | (battery < 10 ? 2 : 0);
        if (state != lastState && history.size() < 32) {
            history.add(state);
        }
        lastState = state;
        return state;
    }

    private static byte[] pad(String text, int length) {
        return Arrays.copyOf(text.getBytes(), length);
    }

    private static ByteBuffer le(int length) {
        return le(new byte[length]);
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static Aircraft.Reply ok(ByteBuffer data) {
        return ok(data.array());
    }

    private static Aircraft.Reply ok(byte... data) {
        return new Aircraft.Reply(0, data);
    }

    private static Aircraft.Reply refuse() {
        return new Aircraft.Reply(OUT_OF_RANGE, null);
    }
}
