package dji.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as the SDK's log files name and stamp them. */
public class DateUtils {
    private static final String DAY = "yyyy-MM-dd";

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String getSystemTime() {
        return new SimpleDateFormat(DAY + " HH:mm:ss", Locale.US).format(new Date());
    }

    /** Today, as "yyyy-MM-dd". */
    public static String getSystemTimeOnlyYMD() {
        return new SimpleDateFormat(DAY, Locale.US).format(new Date());
    }

    /** Reads "yyyy-MM-dd"; null for anything else. */
    public static Date string2Date(String day) {
        SimpleDateFormat format = new SimpleDateFormat(DAY, Locale.US);
        format.setLenient(false);
        try {
            return day == null ? null : format.parse(day);
        } catch (ParseException e) {
            return null;
        }
    }
}
