package dji.sdk.tcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One packet as received, decoded from its raw buffer (layout in SendPack). A packet that carries
 * a ccode (every reply from the aircraft) is parsed with hasCcode true; a camera file-name push
 * and a request carry none.
 */
public class RecvPack {
    public short seq;
    public byte cmdType;
    public byte cmd;
    public byte ccode;
    public byte[] data;
    public byte[] buffer;

    public RecvPack(byte[] buffer, boolean hasCcode) {
        if (buffer == null || buffer.length < SendPack.HEAD_LEN + (hasCcode ? 1 : 0) || buffer[0] != SendPack.HEAD) {
            throw new IllegalArgumentException("not a packet");
        }
        this.buffer = buffer;
        seq = (short) ((buffer[3] & 0xff) | (buffer[4] << 8));
        cmdType = buffer[5];
        cmd = buffer[6];
        int off = SendPack.HEAD_LEN;
        if (hasCcode) {
            ccode = buffer[off++];
        }
        int len = Math.min(buffer.length, (buffer[1] & 0xff) | ((buffer[2] & 0xff) << 8));
        data = new byte[Math.max(0, len - off)];
        System.arraycopy(buffer, off, data, 0, data.length);
    }

    @Override
    public String toString() {
        return "RecvPack seq=" + seq + " type=" + cmdType + " cmd=" + (cmd & 0xff) + " ccode=" + ccode + " len=" + data.length;
    }

    /** Reads one packet (0x55, 2-byte length, rest of the packet), or null at the end of the stream. */
    public static byte[] readPacket(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int head;
        do {
            head = in.read();
            if (head < 0) {
                return null;
            }
        } while (head != (SendPack.HEAD & 0xff));
        int lo = in.readUnsignedByte();
        int hi = in.readUnsignedByte();
        byte[] packet = new byte[Math.max(lo | (hi << 8), SendPack.HEAD_LEN)];
        packet[0] = SendPack.HEAD;
        packet[1] = (byte) lo;
        packet[2] = (byte) hi;
        in.readFully(packet, 3, packet.length - 3);
        return packet;
    }
}
