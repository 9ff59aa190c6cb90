/*
 * Stand-in for the aircraft's ground station (part of the aircraft stand-in, see Aircraft): it
 * opens and closes, keeps the uploaded task, flies it on start one waypoint a second, pauses,
 * resumes, goes home and lands, and pushes flying data (0x81) once a second while open.
 */
package standin.aircraft;

import dji.sdk.tcp.RecvPack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Commands on the control target 0x4A: 0x80 open, 0x82 close, 0x83 upload job (loop byte, num
 * short, speed float), 0x84 upload point, 0x85 download job, 0x86 download point (index short),
 * 0x87 start, 0x88 pause (0) or resume (1), 0x89 go home, 0x8A one key fly, 0x8B joystick (pitch,
 * roll, yaw, throttle shorts). A point is index short, longitude and latitude doubles (radians),
 * height float, then the rest, kept as sent. Results go in the first data byte.
 */
public class GroundStationPart implements Aircraft.Part {
    static final int MAX_POINTS = 16;
    static final float ONE_KEY_HEIGHT = 10f;
    /** Modes pushed in 0x81 (the SDK's codes). */
    static final int MODE_GPS_ATTI = 2, MODE_WAYPOINT = 11, MODE_GOHOME = 12, MODE_PAUSE = 13, MODE_LANDING = 17, MODE_TAKEOFF = 18;

    private final Aircraft aircraft;
    private final Timer timer = new Timer("ground station", true);
    /** Where the aircraft is (degrees, metres above home) and whether it flies: FlightPart reports these. */
    public volatile double latitude;
    public volatile double longitude;
    public volatile float height;
    public volatile boolean flying;
    /** The mode code pushed in 0x81. */
    public volatile int mode = MODE_GPS_ATTI;
    /** While true, opening the ground station is refused. */
    public volatile boolean refuseOpen;
    /** The last joystick packet's values as sent (pitch, roll, yaw, throttle), null before any. */
    public volatile int[] stick;

    private boolean open;
    private boolean loop;
    private float speed;
    private byte[][] task = new byte[0][];
    private List<byte[]> flown = new ArrayList<byte[]>();
    private int target = -1;
    private boolean arrived;
    private short pushSeq;

    GroundStationPart(Aircraft aircraft) {
        this.aircraft = aircraft;
        latitude = aircraft.homeLatitude;
        longitude = aircraft.homeLongitude;
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                tick();
            }
        }, 1000, 1000);
    }

    public synchronized Aircraft.Reply handle(RecvPack request) {
        if (request.cmdType != 0x4A || (request.cmd & 0xf0) != 0x80) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(request.data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            switch (request.cmd & 0xff) {
                case 0x80:
                    open = !refuseOpen;
                    return new Aircraft.Reply(open ? 0 : 1, null);
                case 0x82:
                    open = false;
                    return ok(null);
                case 0x83: {
                    boolean isLoop = in.get() != 0;
                    int num = in.getShort();
                    float jobSpeed = in.getFloat();
                    if (num < 0 || num > MAX_POINTS) {
                        return new Aircraft.Reply(1, null);
                    }
                    loop = isLoop;
                    speed = jobSpeed;
                    task = new byte[num][];
                    return ok(null);
                }
                case 0x84: {
                    int index = in.getShort();
                    if (index < 0 || index >= task.length || request.data.length < 22) {
                        return new Aircraft.Reply(1, null);
                    }
                    task[index] = request.data.clone();
                    return ok(null);
                }
                case 0x85:
                    return ok(ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) (loop ? 1 : 0)).putShort((short) task.length).putFloat(speed).array());
                case 0x86: {
                    int index = in.getShort();
                    boolean have = index >= 0 && index < task.length && task[index] != null;
                    return have ? ok(task[index]) : new Aircraft.Reply(1, null);
                }
                case 0x87:
                    return result(start() ? 1 : 3);
                case 0x88:
                    return result(in.get() == 0 ? pause() : resume());
                case 0x89:
                    if (flying) {
                        mode = MODE_GOHOME;
                    }
                    return result(21);
                case 0x8A:
                    return result(oneKeyFly());
                case 0x8B: {
                    int[] values = {in.getShort(), in.getShort(), in.getShort(), in.getShort()};
                    stick = values;
                    boolean inRange = values[3] >= 0 && values[3] <= 10000;
                    for (int i = 0; i < 3; i++) {
                        inRange &= values[i] >= -1000 && values[i] <= 1000;
                    }
                    return new Aircraft.Reply(inRange ? 0 : 1, null);
                }
                default:
                    return new Aircraft.Reply(1, null);
            }
        } catch (RuntimeException e) {
            // too short a packet
            return new Aircraft.Reply(1, null);
        }
    }

    private static Aircraft.Reply ok(byte[] data) {
        return new Aircraft.Reply(0, data);
    }

    private static Aircraft.Reply result(int code) {
        return ok(new byte[]{(byte) code});
    }

    /** Takes off (if on the ground) and flies the uploaded task from its first waypoint. */
    private boolean start() {
        List<byte[]> points = new ArrayList<byte[]>();
        for (byte[] point : task) {
            if (point != null) {
                points.add(point);
            }
        }
        if (!open || points.isEmpty()) {
            return false;
        }
        flown = points;
        target = 0;
        arrived = false;
        flying = true;
        mode = MODE_WAYPOINT;
        return true;
    }

    private int pause() {
        if (!flying) {
            return 2;
        }
        mode = MODE_PAUSE;
        return 1;
    }

    private int resume() {
        if (!flying || mode != MODE_PAUSE) {
            return 0;
        }
        mode = target >= 0 ? MODE_WAYPOINT : MODE_PAUSE;
        return 1;
    }

    private int oneKeyFly() {
        if (!open) {
            return 0;
        }
        if (flying) {
            return 4;
        }
        flying = true;
        target = -1;
        mode = MODE_TAKEOFF;
        return 1;
    }

    /** One second of flight, then the flying data push. */
    synchronized void tick() {
        double lat = latitude, lng = longitude;
        float h = height;
        switch (mode) {
            case MODE_WAYPOINT:
                if (arrived && target < flown.size()) {
                    target++;
                }
                if (loop && target == flown.size()) {
                    target = 0;
                }
                if (target < flown.size()) {
                    ByteBuffer point = ByteBuffer.wrap(flown.get(target)).order(ByteOrder.LITTLE_ENDIAN);
                    longitude = Math.toDegrees(point.getDouble(2));
                    latitude = Math.toDegrees(point.getDouble(10));
                    height = point.getFloat(18);
                    arrived = true;
                }
                break;
            case MODE_TAKEOFF:
                height = ONE_KEY_HEIGHT;
                mode = MODE_PAUSE;
                break;
            case MODE_GOHOME:
                latitude = aircraft.homeLatitude;
                longitude = aircraft.homeLongitude;
                mode = MODE_LANDING;
                break;
            case MODE_LANDING:
                height = 0;
                flying = false;
                target = -1;
                mode = MODE_GPS_ATTI;
                break;
            default:
                break;
        }
        float vx = (float) ((latitude - lat) * 111320);
        float vy = (float) ((longitude - lng) * 111320 * Math.cos(Math.toRadians(latitude)));
        float vz = height - h;
        if (open) {
            ByteBuffer data = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
            data.putShort((short) target).putDouble(Math.toRadians(longitude)).putDouble(Math.toRadians(latitude));
            data.putFloat(height).putFloat(0).putFloat(0).putFloat(0).putFloat(vx).putFloat(vy).putFloat(vz);
            data.put((byte) mode).put((byte) 2);
            aircraft.push(++pushSeq, (byte) 0x4A, (byte) 0x81, (byte) 0, data.array());
        }
    }

    void stop() {
        timer.cancel();
    }
}
