package dji.sdk.util;

import java.io.UnsupportedEncodingException;

/**
 * Conversions between values and the little-endian bytes of the aircraft link. Reads take the
 * bytes there are: a short from fewer than 2 bytes or an int from fewer than 4 is zero-extended.
 */
public class BytesUtil {

    /** The byte as unsigned: (byte) 0xE8 gives 232. */
    public static int getInt(byte b) {
        return b & 0xff;
    }

    /** The short as unsigned: (short) 0x9C40 gives 40000. */
    public static int getInt(short s) {
        return s & 0xffff;
    }

    public static int getInt(byte[] b) {
        return (int) getLong(b, 4);
    }

    public static short getShort(byte[] b) {
        return (short) getLong(b, 2);
    }

    private static long getLong(byte[] b, int size) {
        long v = 0;
        for (int i = Math.min(size, b == null ? 0 : b.length) - 1; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    public static float getFloat(byte[] b) {
        return Float.intBitsToFloat(getInt(b));
    }

    public static double getDouble(byte[] b) {
        return Double.longBitsToDouble(getLong(b, 8));
    }

    /** The bytes up to the first zero byte, as text. */
    public static String getString(byte[] b) {
        int len = 0;
        while (len < b.length && b[len] != 0) {
            len++;
        }
        try {
            return new String(b, 0, len, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, 0, len);
        }
    }

    public static byte getByte(int value) {
        return (byte) value;
    }

    public static byte[] getBytes(short value) {
        return toBytes(value, 2);
    }

    public static byte[] getBytes(int value) {
        return toBytes(value, 4);
    }

    public static byte[] getBytes(long value) {
        return toBytes(value, 8);
    }

    public static byte[] getBytes(float value) {
        return getBytes(Float.floatToIntBits(value));
    }

    public static byte[] getBytes(double value) {
        return getBytes(Double.doubleToLongBits(value));
    }

    public static byte[] getBytes(String value, String charsetName) {
        try {
            return value.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    private static byte[] toBytes(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    /** len bytes from offset; bytes past the end of b read as 0. */
    public static byte[] readBytes(byte[] b, int offset, int len) {
        byte[] r = new byte[len];
        if (offset < b.length) {
            System.arraycopy(b, offset, r, 0, Math.min(len, b.length - offset));
        }
        return r;
    }

    public static byte[] arrayComb(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
