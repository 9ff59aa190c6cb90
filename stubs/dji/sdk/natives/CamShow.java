/*
 * Stand-in for the native video decoder. While a stream runs it hands blank YUV 4:2:0 frames of
 * the chosen size, at the chosen rate, to DJIPhantomCamera.onVideoRecv, as the decoder hands it
 * the frames it decodes.
 */
package dji.sdk.natives;

import dji.sdk.api.Camera.DJIPhantomCamera;

public class CamShow {
    private static Thread stream;
    private static volatile int type = 1;
    private static volatile boolean paused;

    public static synchronized void native_init() {
        paused = false;
    }

    /** Starts the stream; type is the resolution flag: 1, 2, 4 or 8. */
    public static synchronized void native_startStream(int streamType) {
        type = streamType;
        if (stream != null) {
            return;
        }
        final Thread t = new Thread("CamShow") {
            @Override
            public void run() {
                while (stream == this) {
                    int[] mode = mode(type);
                    if (!paused) {
                        byte[] frame = blankFrame(mode[0], mode[1]);
                        DJIPhantomCamera.onVideoRecv(frame, frame.length);
                    }
                    try {
                        Thread.sleep(1000 / mode[2]);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        stream = t;
        t.start();
    }

    public static synchronized void native_stopStream() {
        if (stream != null) {
            stream.interrupt();
            stream = null;
        }
    }

    public static void native_pauseStream(boolean pause) {
        paused = pause;
    }

    public static void native_setType(int streamType) {
        type = streamType;
    }

    public static void native_GLUnInit() {
    }

    public static void native_unInit() {
        native_stopStream();
    }

    /** Width, height and frames per second of a resolution flag. */
    private static int[] mode(int flag) {
        switch (flag) {
            case 2:
                return new int[]{320, 240, 15};
            case 4:
                return new int[]{640, 480, 30};
            case 8:
                return new int[]{320, 240, 30};
            default:
                return new int[]{640, 480, 15};
        }
    }

    /** A black frame: luma 16, chroma 128. */
    private static byte[] blankFrame(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 16);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
