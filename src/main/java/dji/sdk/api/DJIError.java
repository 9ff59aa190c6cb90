/*
 * Pairs a numeric result with its text and turns any code into that text through one static
 * switch. The switch is a pure lookup that keeps no state. Codes not listed, such as -3 or 226,
 * fall to the default case and yield the text with the number appended.
 */
package dji.sdk.api;

/**
 * Result of an SDK call: 0 is success, negative codes come from the SDK itself and positive ones
 * are the camera's reply codes.
 */
public class DJIError {
    public int errorCode;
    public String errorDescription;

    /**
     * Codes are not contiguous: the SDK side skips -3, -4, -6 and -7, and the camera side jumps
     * from 225 to 228 and then 231. For example, 229 returns "Unknown error 229".
     */
    public static String getErrorDescriptionByErrcode(int errorCode) {
        switch (errorCode) {
            case 0:
                return "Success";
            case -1:
                return "Invalid parameter";
            case -2:
                return "No reply from the aircraft";
            case -5:
                return "Camera not connected";
            case -8:
                return "Camera did not enter USB mode";
            case -9:
                return "Thumbnail not available";
            case -10:
                return "File download failed";
            case -11:
                return "File request refused";
            case -12:
                return "No media found";
            case -13:
                return "Media list is already loading";
            case 225:
                return "Camera command timed out";
            case 228:
                return "Camera not in capture mode";
            case 231:
                return "Value out of range";
            case 232:
                return "No SD card";
            case 233:
                return "SD card full";
            case 234:
                return "SD card error";
            default:
                return "Unknown error " + errorCode;
        }
    }
}
