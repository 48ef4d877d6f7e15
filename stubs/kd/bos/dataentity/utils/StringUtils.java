/* Stand-in for the host's string helpers; blank means null or a toString() of only whitespace. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String value, String part) {
        return value != null && part != null && value.contains(part);
    }

    public static String replacePattern(String value, String regex, String replacement) {
        return value == null ? null : value.replaceAll("(?s)" + regex, replacement);
    }

    public static int lastIndexOf(String value, String part) {
        return value == null || part == null ? -1 : value.lastIndexOf(part);
    }

    public static String substringAfter(String value, String separator) {
        if (value == null || separator == null) {
            return value;
        }
        int i = value.indexOf(separator);
        return i < 0 ? "" : value.substring(i + separator.length());
    }

    public static String substringBefore(String value, String separator) {
        if (value == null || separator == null) {
            return value;
        }
        int i = value.indexOf(separator);
        return i < 0 ? value : value.substring(0, i);
    }
}
