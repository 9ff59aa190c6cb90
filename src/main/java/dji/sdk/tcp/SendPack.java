package dji.sdk.tcp;

/**
 * One packet from the mobile side to the aircraft. Layout on the wire (little-endian):
 * 0x55, total length (2 bytes), seq (2 bytes), target type, cmd, data. A packet from the aircraft
 * has a ccode byte after cmd (see RecvPack).
 */
public class SendPack {
    public static final byte HEAD = 0x55;
    public static final int HEAD_LEN = 7;
    private static short nextSeq = 0;

    public short seq;
    public byte cmdType;
    public byte cmd;
    public byte[] data;
    public byte[] buffer;

    public SendPack(byte cmdType, byte cmd, byte[] data) {
        this(newSeq(), cmdType, cmd, data);
    }

    public SendPack(short seq, byte cmdType, byte cmd, byte[] data) {
        this.seq = seq;
        this.cmdType = cmdType;
        this.cmd = cmd;
        this.data = data == null ? new byte[0] : data;
        buffer = pack(seq, cmdType, cmd, null, this.data);
    }

    private static synchronized short newSeq() {
        return ++nextSeq;
    }

    /** Builds a packet; a null ccode leaves the ccode byte out. */
    public static byte[] pack(short seq, byte cmdType, byte cmd, Byte ccode, byte[] data) {
        int len = HEAD_LEN + (ccode == null ? 0 : 1) + data.length;
        byte[] b = new byte[len];
        b[0] = HEAD;
        b[1] = (byte) len;
        b[2] = (byte) (len >> 8);
        b[3] = (byte) seq;
        b[4] = (byte) (seq >> 8);
        b[5] = cmdType;
        b[6] = cmd;
        int off = HEAD_LEN;
        if (ccode != null) {
            b[off++] = ccode;
        }
        System.arraycopy(data, 0, b, off, data.length);
        return b;
    }

    @Override
    public String toString() {
        return "SendPack seq=" + seq + " type=" + cmdType + " cmd=" + (cmd & 0xff) + " len=" + data.length;
    }
}
