/* Stand-in for the host's date utilities: the user's time zone (the JVM's unless the host sets one). */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    private static volatile TimeZone userTimeZone;

    public static TimeZone getUserTimeZone() {
        return userTimeZone != null ? userTimeZone : TimeZone.getDefault();
    }

    public static void setUserTimeZone(TimeZone timeZone) {
        userTimeZone = timeZone;
    }
}
