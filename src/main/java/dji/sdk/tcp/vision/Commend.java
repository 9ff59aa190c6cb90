package dji.sdk.tcp.vision;

import dji.sdk.tcp.SendPack;

/**
 * Builds the mobile side's packets for each target: camera 0x48, control 0x4A, gimbal 0x4C.
 */
public class Commend {
    public static final byte TARGET_CAMERA = 0x48;
    public static final byte TARGET_CONTROL = 0x4A;
    public static final byte TARGET_GIMBAL = 0x4C;

    public static SendPack mobile_request_camera(byte cmd, byte[] data) {
        return new SendPack(TARGET_CAMERA, cmd, data);
    }

    public static SendPack mobile_request_control(byte cmd, byte[] data) {
        return new SendPack(TARGET_CONTROL, cmd, data);
    }

    public static SendPack mobile_request_gimbal(byte cmd, byte[] data) {
        return new SendPack(TARGET_GIMBAL, cmd, data);
    }

    /** An acknowledgement to the camera carries the seq of the push it answers. */
    public static SendPack mobile_ack_camera(byte cmd, byte[] data, short seq) {
        return new SendPack(seq, TARGET_CAMERA, cmd, data);
    }
}
