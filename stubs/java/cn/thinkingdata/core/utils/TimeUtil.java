/** Stand-in for the analytics core library: parses dates written in a given zone offset. */
package cn.thinkingdata.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public final class TimeUtil {
    /** Parses text with the pattern in the zone zoneOffsetHours from UTC; null when the text does not match. */
    public static Date getFormatDate(String text, String pattern, double zoneOffsetHours) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(new SimpleTimeZone((int) Math.round(zoneOffsetHours * 3600000), "GMT"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
