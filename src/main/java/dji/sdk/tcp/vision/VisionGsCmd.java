package dji.sdk.tcp.vision;

import dji.sdk.tcp.QueueBase;
import dji.sdk.tcp.RecvPack;
import dji.sdk.util.BytesUtil;

/**
 * Ground station commands, all on the control target: 0x80 open, 0x82 close, 0x83 upload job,
 * 0x84 upload point, 0x85 download job, 0x86 download point, 0x87 start, 0x88 pause (0) or
 * resume (1), 0x89 go home, 0x8A one key fly, 0x8B joystick. The aircraft answers the flight
 * commands with a result code in the first data byte and pushes the flying data on 0x81, which
 * VisionCmd.recvPackParse hands to parserGsData.
 * A point on the wire: index short, longitude and latitude doubles in radians, height float,
 * speed float, angle short, timeOut short, stayTime short.
 */
public class VisionGsCmd {
    private static final int timeOut = 1000;
    private static final int defaultRepeatTimes = 3;

    public static class GsJob {
        public boolean isLoop = false;
        public int num = 0;
        public float speed = 0.0f;
    }

    /** Latitude and longitude in radians. */
    public static class GsPoint {
        public int index = 0;
        public double latitude = 0.0;
        public double longitude = 0.0;
        public float height = 0.0f;
        public float speed = 0.0f;
        public short angle = 0;
        public short timeOut = 0;
        public short stayTime = 0;
    }

    /** The last 0x81 push: target waypoint, position in degrees, attitude and speeds. */
    public static class FlyAttiInfo {
        private static volatile int index = -1;
        private static volatile double latitude = 0.0;
        private static volatile double longitude = 0.0;
        private static volatile float pitch = 0.0f;
        private static volatile float roll = 0.0f;
        private static volatile float yaw = 0.0f;
        private static volatile float xSpeed = 0.0f;
        private static volatile float ySpeed = 0.0f;
        private static volatile float zSpeed = 0.0f;

        public static int getIndex() {
            return index;
        }

        public static double getLatitude() {
            return latitude;
        }

        public static double getLongitude() {
            return longitude;
        }

        public static float getPitch() {
            return pitch;
        }

        public static float getRoll() {
            return roll;
        }

        public static float getYaw() {
            return yaw;
        }

        public static float getXSpeed() {
            return xSpeed;
        }

        public static float getYSpeed() {
            return ySpeed;
        }

        public static float getZSpeed() {
            return zSpeed;
        }
    }

    /** The last 0x81 push: height, control mode and GPS state codes. */
    public static class FlyStateInfo {
        private static volatile float height = 0.0f;
        private static volatile int mode = -1;
        private static volatile int gpsState = 0;

        public static float getHeight() {
            return height;
        }

        public static int getMode() {
            return mode;
        }

        public static int getGpsState() {
            return gpsState;
        }
    }

    public static boolean open() {
        return isOk(synSendCmd((byte) 0x80, new byte[1]));
    }

    public static boolean close() {
        return isOk(synSendCmd((byte) 0x82, new byte[1]));
    }

    public static boolean uploadJob(GsJob job) {
        byte[] data = new byte[]{BytesUtil.getByte(job.isLoop ? 1 : 0)};
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes((short) job.num));
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes(job.speed));
        return isOk(synSendCmd((byte) 0x83, data));
    }

    /** Sends the points one by one; stops at the first the aircraft does not take. */
    public static boolean uploadPoints(GsPoint[] points) {
        for (GsPoint p : points) {
            byte[] data = BytesUtil.getBytes((short) p.index);
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.longitude));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.latitude));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.height));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.speed));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.angle));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.timeOut));
            data = BytesUtil.arrayComb(data, BytesUtil.getBytes(p.stayTime));
            if (!isOk(synSendCmd((byte) 0x84, data))) {
                return false;
            }
        }
        return true;
    }

    /** The job header kept by the aircraft, or null. */
    public static GsJob downloadJob() {
        RecvPack recvPack = synSendCmd((byte) 0x85, new byte[1]);
        if (!isOk(recvPack) || recvPack.data.length < 7) {
            return null;
        }
        GsJob job = new GsJob();
        job.isLoop = recvPack.data[0] != 0;
        job.num = BytesUtil.getShort(BytesUtil.readBytes(recvPack.data, 1, 2));
        job.speed = BytesUtil.getFloat(BytesUtil.readBytes(recvPack.data, 3, 4));
        return job;
    }

    /** The point the aircraft keeps at this index, or null. */
    public static GsPoint downloadPoint(int index) {
        RecvPack recvPack = synSendCmd((byte) 0x86, BytesUtil.getBytes((short) index));
        if (!isOk(recvPack) || recvPack.data.length < 32) {
            return null;
        }
        byte[] d = recvPack.data;
        GsPoint p = new GsPoint();
        p.index = BytesUtil.getShort(BytesUtil.readBytes(d, 0, 2));
        p.longitude = BytesUtil.getDouble(BytesUtil.readBytes(d, 2, 8));
        p.latitude = BytesUtil.getDouble(BytesUtil.readBytes(d, 10, 8));
        p.height = BytesUtil.getFloat(BytesUtil.readBytes(d, 18, 4));
        p.speed = BytesUtil.getFloat(BytesUtil.readBytes(d, 22, 4));
        p.angle = BytesUtil.getShort(BytesUtil.readBytes(d, 26, 2));
        p.timeOut = BytesUtil.getShort(BytesUtil.readBytes(d, 28, 2));
        p.stayTime = BytesUtil.getShort(BytesUtil.readBytes(d, 30, 2));
        return p;
    }

    /** 1 taken off, 2 GPS not ready, 3 mode error; 0 when no answer came. */
    public static int startFly() {
        return resultCode(synSendCmd((byte) 0x87, new byte[1]));
    }

    /** 0 pauses, 1 resumes. */
    public static int pausePoint(int resume) {
        return resultCode(synSendCmd((byte) 0x88, new byte[]{BytesUtil.getByte(resume)}));
    }

    /** 21 going home, 22 GPS not ready; 0 when no answer came. */
    public static int startReturn() {
        return resultCode(synSendCmd((byte) 0x89, new byte[1]));
    }

    /** 1 taking off, 2 GPS not ready, 3 taking off already, 4 flying already. */
    public static int oneKeyFly() {
        return resultCode(synSendCmd((byte) 0x8A, new byte[1]));
    }

    public static boolean setJoyStick(int pitch, int roll, int yaw, int throttle) {
        byte[] data = BytesUtil.getBytes((short) pitch);
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes((short) roll));
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes((short) yaw));
        data = BytesUtil.arrayComb(data, BytesUtil.getBytes((short) throttle));
        return isOk(synSendCmd((byte) 0x8B, data));
    }

    /** Centres the sticks: no turn, no tilt, throttle held (5000). */
    public static boolean clearJoyStick() {
        return setJoyStick(0, 0, 0, 5000);
    }

    /**
     * The 0x81 flying data: target index short, longitude and latitude doubles in radians, height,
     * pitch, roll, yaw, x, y and z speed floats, mode byte, GPS state byte. Shorter data is dropped.
     */
    public static void parserGsData(byte[] data) {
        if (data == null || data.length < 48) {
            return;
        }
        FlyAttiInfo.index = BytesUtil.getShort(BytesUtil.readBytes(data, 0, 2));
        FlyAttiInfo.longitude = BytesUtil.getDouble(BytesUtil.readBytes(data, 2, 8)) * 180.0 / Math.PI;
        FlyAttiInfo.latitude = BytesUtil.getDouble(BytesUtil.readBytes(data, 10, 8)) * 180.0 / Math.PI;
        FlyStateInfo.height = BytesUtil.getFloat(BytesUtil.readBytes(data, 18, 4));
        FlyAttiInfo.pitch = BytesUtil.getFloat(BytesUtil.readBytes(data, 22, 4));
        FlyAttiInfo.roll = BytesUtil.getFloat(BytesUtil.readBytes(data, 26, 4));
        FlyAttiInfo.yaw = BytesUtil.getFloat(BytesUtil.readBytes(data, 30, 4));
        FlyAttiInfo.xSpeed = BytesUtil.getFloat(BytesUtil.readBytes(data, 34, 4));
        FlyAttiInfo.ySpeed = BytesUtil.getFloat(BytesUtil.readBytes(data, 38, 4));
        FlyAttiInfo.zSpeed = BytesUtil.getFloat(BytesUtil.readBytes(data, 42, 4));
        FlyStateInfo.mode = BytesUtil.getInt(data[46]);
        FlyStateInfo.gpsState = BytesUtil.getInt(data[47]);
    }

    private static boolean isOk(RecvPack recvPack) {
        return recvPack != null && recvPack.ccode == 0x00;
    }

    /** The result code in the first data byte; 0 when no answer came, -1 when it was refused. */
    private static int resultCode(RecvPack recvPack) {
        if (recvPack == null) {
            return 0;
        }
        return isOk(recvPack) && recvPack.data.length >= 1 ? BytesUtil.getInt(recvPack.data[0]) : -1;
    }

    /**
     * Sends a control command and waits for its reply as VisionCmd's synSendCmd does, sending it
     * again after each timeout, up to three times. Null when the link is down or nothing came.
     */
    private static RecvPack synSendCmd(byte cmd, byte[] data) {
        CamHolderCtr ctr = CamHolderCtr.getinstance();
        for (int i = 0; i < defaultRepeatTimes && ctr.isConnected(); i++) {
            ctr.sendmessage(Commend.mobile_request_control(cmd, data));
            ctr.getQueue().addMsg(BytesUtil.getInt(cmd));
            long end = System.currentTimeMillis() + timeOut;
            do {
                QueueBase.stMsg msg = ctr.getQueue().getMeg(BytesUtil.getInt(cmd));
                if (msg != null && msg.isResponse) {
                    return (RecvPack) msg.pack;
                }
            } while (System.currentTimeMillis() < end);
        }
        return null;
    }
}
