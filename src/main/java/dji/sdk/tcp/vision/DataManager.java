package dji.sdk.tcp.vision;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last data per command id. PUSH ids are the polled aircraft state, stored by the reader as
 * each reply comes; LOCAL ids are the camera setting getters, whose replies synSendCmd keeps
 * until the matching setter succeeds and removes them.
 */
public class DataManager {
    public enum DATA_TYPE {
        PUSH, LOCAL, NONE
    }

    /** Gimbal angle, camera state, SD card, control info, control state, power, restricted area. */
    private static final byte[] PUSH_IDS = {0x25, 0x40, 0x44, 0x49, 0x52, 0x53, 0x65};
    /** Photo size, ISO, white balance, metering, photo format, exposure, anti-flicker, sharpness, contrast. */
    private static final byte[] LOCAL_IDS = {0x11, 0x13, 0x15, 0x17, 0x1b, 0x1d, 0x1f, 0x29, 0x2b};
    private static final DataManager instance = new DataManager();
    private final Map<Byte, byte[]> data = new ConcurrentHashMap<Byte, byte[]>();

    public static DataManager getInstance() {
        return instance;
    }

    public static DATA_TYPE getDataType(byte cmd) {
        for (byte id : PUSH_IDS) {
            if (id == cmd) {
                return DATA_TYPE.PUSH;
            }
        }
        for (byte id : LOCAL_IDS) {
            if (id == cmd) {
                return DATA_TYPE.LOCAL;
            }
        }
        return DATA_TYPE.NONE;
    }

    public void put(byte cmd, byte[] value) {
        if (value != null) {
            data.put(cmd, value);
        }
    }

    public byte[] get(byte cmd) {
        return data.get(cmd);
    }

    public void remove(byte cmd) {
        data.remove(cmd);
    }

    public void clear() {
        data.clear();
    }

    public boolean isExisted(byte cmd) {
        return data.containsKey(cmd);
    }
}
