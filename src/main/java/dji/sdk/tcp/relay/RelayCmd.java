package dji.sdk.tcp.relay;

import dji.sdk.tcp.RecvPack;
import dji.sdk.tcp.SendPack;

/** The range extender's commands: target 0x4E; 0x01 asks its power level (0 to 10). */
public class RelayCmd {
    public static final byte TARGET_RELAY = 0x4E;
    private static final byte CMD_POWER = 0x01;
    private static final int TIME_OUT = 500;

    /** The range extender's power level, or -1 when it does not answer. */
    public static int get_repeater_power() {
        RecvPack reply = RelayCtr.getinstance().request(new SendPack(TARGET_RELAY, CMD_POWER, new byte[1]), TIME_OUT);
        if (reply == null || reply.ccode != 0 || reply.data.length < 1) {
            return -1;
        }
        return reply.data[0] & 0xff;
    }
}
