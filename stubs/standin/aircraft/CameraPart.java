package standin.aircraft;

import dji.sdk.tcp.RecvPack;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The aircraft stand-in's camera (see Aircraft): it answers the camera commands (target 0x48)
 * from its own settings and state. A setting stored by its set command is what its get command
 * (the next id) answers; a value out of range is refused with BAD_VALUE. Photos and videos go to
 * the MediaStore, and each one's file name is pushed (0x37, no ccode); without a card in the
 * MediaStore the state word lacks the card bit and photo and record starts answer 232.
 */
public class CameraPart implements Aircraft.Part {
    static final byte TARGET = 0x48;
    /** The ccode of a refused value. */
    public static final int BAD_VALUE = 231;
    private static final int USB_MODE = 0x02;
    private static final int TIME_SYNCED = 0x04;
    private static final int ONE_PHOTO = 0x08;
    private static final int MULTI_PHOTO = 0x10;
    private static final int RECORDING = 0x20;
    private static final int SD_CARD = 0x800;
    /** The ccode of a photo or record start without a card. */
    private static final int NO_CARD = 232;
    private static final int CONTINUOUS_PHOTO = 0x8000;
    private static final int CARD_MB = 15000;
    private static final int PHOTO_MB = 5;
    private static final int VIDEO_MB = 60;
    private static final int MULTI_SPAN_MS = 300;
    /** Set commands with a one-byte value and its largest value (the smallest is 0). */
    private static final int[][] BYTE_SETTINGS = {{0x03, 1}, {0x10, 4}, {0x12, 3}, {0x14, 3}, {0x16, 2},
            {0x1a, 2}, {0x1c, 13}, {0x1e, 2}, {0x28, 2}, {0x2a, 2}, {0x30, 2}};
    /** The other set commands. */
    private static final int RECORD_PARAM = 0x18, MULTI_COUNT = 0x2c, CONTINUOUS_PARAM = 0x2e, GPS = 0x32,
            PREFIX = 0x35;

    /** The camera's version (0x41); one that contains "g" plays the g-type product. */
    public volatile String version = "1.0.0.18";
    private final Aircraft aircraft;
    private final Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
    private final Map<Integer, Integer> failures = new HashMap<Integer, Integer>();
    private final Timer shutter = new Timer("camera", true);
    private int state;
    private int photos;
    private int videos;
    private short pushSeq;
    private TimerTask continuous;

    CameraPart(Aircraft aircraft) {
        this.aircraft = aircraft;
        restore();
    }

    /** The next request of this command is answered with this ccode and does nothing else. */
    public synchronized void failNext(int cmd, int ccode) {
        failures.put(cmd & 0xff, ccode);
    }

    private void restore() {
        settings.clear();
        for (int[] s : BYTE_SETTINGS) {
            settings.put(s[0], new byte[1]);
        }
        settings.put(RECORD_PARAM, new byte[2]);
        settings.put(MULTI_COUNT, new byte[]{3});
        settings.put(CONTINUOUS_PARAM, new byte[]{0, (byte) 255, 5, 0});
        settings.put(GPS, new byte[16]);
        settings.put(PREFIX, "DJI_".getBytes());
        aircraft.media.setPrefix("DJI_");
        state &= ~USB_MODE;
    }

    public synchronized Aircraft.Reply handle(RecvPack request) {
        if (request.cmdType != TARGET) {
            return null;
        }
        int cmd = request.cmd & 0xff;
        byte[] d = request.data;
        Integer failure = failures.remove(cmd);
        if (failure != null) {
            return new Aircraft.Reply(failure, null);
        }
        switch (cmd) {
            case 0x01:
                return photo(d.length > 0 ? d[0] : 0);
            case 0x02:
                return record((d.length > 0 ? d[0] : 0) & 0x01);
            case 0x20:
                if (!validTime(d)) {
                    return new Aircraft.Reply(BAD_VALUE, null);
                }
                state |= TIME_SYNCED;
                return new Aircraft.Reply(0, null);
            case 0x27:
                restore();
                return new Aircraft.Reply(0, null);
            case 0x40:
                int word = state | (aircraft.media.isInserted() ? SD_CARD : 0);
                return new Aircraft.Reply(0, new byte[]{(byte) word, (byte) (word >> 8), (byte) (word >> 16), 0});
            case 0x41:
                return new Aircraft.Reply(0, version.getBytes());
            case 0x44:
                return new Aircraft.Reply(0, sdCard());
            case 0x45:
                photos = 0;
                videos = 0;
                aircraft.media.format();
                return new Aircraft.Reply(0, null);
            case 0x46:
                return new Aircraft.Reply(0, new byte[]{100, 0});
            default:
                if (settings.containsKey(cmd)) {
                    if (!valid(cmd, d)) {
                        return new Aircraft.Reply(BAD_VALUE, null);
                    }
                    settings.put(cmd, d.clone());
                    if (cmd == 0x03) {
                        state = d[0] == 1 ? state | USB_MODE : state & ~USB_MODE;
                    } else if (cmd == PREFIX) {
                        aircraft.media.setPrefix(new String(d));
                    }
                    return new Aircraft.Reply(0, null);
                }
                // a get command (the id after its set command) answers the stored value; others
                // (save 0x34, the file-name acknowledgement 0x37) are taken as they come
                return new Aircraft.Reply(0, settings.get(cmd - 1));
        }
    }

    private boolean valid(int cmd, byte[] d) {
        for (int[] s : BYTE_SETTINGS) {
            if (s[0] == cmd) {
                return d.length == 1 && d[0] >= 0 && d[0] <= s[1];
            }
        }
        switch (cmd) {
            case RECORD_PARAM:
                return d.length == 2 && d[0] >= 0 && d[0] <= 8 && d[1] >= 0 && d[1] <= 2;
            case MULTI_COUNT:
                return d.length == 1 && (d[0] == 3 || d[0] == 5);
            case CONTINUOUS_PARAM:
                return d.length == 4 && d[1] != 0 && (d[2] != 0 || d[3] != 0);
            case GPS:
                return d.length == 16;
            default:
                return d.length == 4 && new String(d).matches("[A-Z_]{4}");
        }
    }

    /** Seven BCD bytes: year (low, high), month, day, hour, minute, second. */
    private static boolean validTime(byte[] d) {
        if (d.length != 7) {
            return false;
        }
        int[] max = {99, 99, 12, 31, 23, 59, 59};
        for (int i = 0; i < 7; i++) {
            int v = ((d[i] >> 4) & 0x0f) * 10 + (d[i] & 0x0f);
            if ((d[i] & 0x0f) > 9 || v > max[i] || (i == 2 || i == 3) && v == 0) {
                return false;
            }
        }
        return true;
    }

    private byte[] sdCard() {
        int free = Math.max(0, CARD_MB - photos * PHOTO_MB - videos * VIDEO_MB);
        int flags = aircraft.media.isInserted() ? 0x01 | 0x02 | 0x10 | (free == 0 ? 0x04 : 0) : 0;
        byte[] b = new byte[13];
        b[0] = (byte) flags;
        int[] values = {CARD_MB, free, photos};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                b[1 + i * 4 + j] = (byte) (values[i] >> (8 * j));
            }
        }
        return b;
    }

    /** 0 stops continuous capture; 1 takes one photo, 2 the multi-shot count, 3 starts continuous capture. */
    private Aircraft.Reply photo(int mode) {
        if (mode != 0 && !aircraft.media.isInserted()) {
            return new Aircraft.Reply(NO_CARD, null);
        }
        if (continuous != null) {
            continuous.cancel();
            continuous = null;
            state &= ~CONTINUOUS_PHOTO;
        }
        if (mode == 1) {
            shoot(1, ONE_PHOTO, 1, MULTI_SPAN_MS);
        } else if (mode == 2) {
            shoot(2, MULTI_PHOTO, settings.get(MULTI_COUNT)[0], MULTI_SPAN_MS);
        } else if (mode == 3) {
            byte[] c = settings.get(CONTINUOUS_PARAM);
            continuous = shoot(3, CONTINUOUS_PHOTO, c[1] & 0xff, ((c[2] & 0xff) | (c[3] & 0xff) << 8) * 1000);
        } else if (mode != 0) {
            return new Aircraft.Reply(BAD_VALUE, null);
        }
        return new Aircraft.Reply(0, null);
    }

    /** Takes count photos, the first at once, periodMs apart, with the state bit set meanwhile. */
    private TimerTask shoot(final int type, final int bit, final int count, int periodMs) {
        state |= bit;
        TimerTask task = new TimerTask() {
            private int left = count;

            @Override
            public void run() {
                String name = aircraft.media.addPhoto();
                synchronized (CameraPart.this) {
                    photos += name != null ? 1 : 0;
                    if (--left <= 0) {
                        cancel();
                        if (continuous == this || bit != CONTINUOUS_PHOTO) {
                            state &= ~bit;
                            continuous = continuous == this ? null : continuous;
                        }
                    }
                }
                if (name != null) {
                    pushFileName(type, name);
                }
            }
        };
        shutter.schedule(task, 0, periodMs);
        return task;
    }

    /** 1 starts recording, 0 stops it and stores the video. */
    private Aircraft.Reply record(int start) {
        if (start == 1 && !aircraft.media.isInserted()) {
            return new Aircraft.Reply(NO_CARD, null);
        } else if (start == 1) {
            state |= RECORDING;
        } else if ((state & RECORDING) != 0) {
            state &= ~RECORDING;
            String name = aircraft.media.addVideo();
            if (name != null) {
                videos++;
                pushFileName(4, name);
            }
        }
        return new Aircraft.Reply(0, null);
    }

    /** Pushes a file name: capture type, folder index 100, 12 name bytes. */
    private void pushFileName(int type, String name) {
        byte[] data = new byte[15];
        data[0] = (byte) type;
        data[1] = 100;
        byte[] n = name.getBytes();
        System.arraycopy(n, 0, data, 3, Math.min(12, n.length));
        short seq;
        synchronized (this) {
            seq = ++pushSeq;
        }
        aircraft.push(seq, TARGET, (byte) 0x37, null, data);
    }
}
