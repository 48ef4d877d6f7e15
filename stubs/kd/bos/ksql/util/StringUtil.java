/* Stand-in for the host's SQL-layer string helper: emptiness test. */
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
