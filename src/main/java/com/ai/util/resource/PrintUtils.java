/*
 * Static helpers that turn arrays, collections and maps into delimited text, escape control
 * characters, and format millisecond durations as days, hours, minutes and seconds. Null input
 * gives null from arrayToString and escapeString, but the text null from the collection and map
 * methods.
 */
package com.ai.util.resource;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings( { "unchecked" })
public class PrintUtils {

    private static final String[] PSEUDO = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

    // For example, {1, 2, 3} gives "1, 2, 3", and an empty array gives an empty string.
    public static <V> String arrayToString(V[] a) {
        if (a == null)
            return null;
        StringBuilder buf = new StringBuilder();
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (i != 0)
                    buf.append(", ");
                buf.append(a[i]);
            }
        }
        return buf.toString();
    }

    public static String collectionToString(Collection collection) {
        return collectionToString(collection, ", ");
    }

    /**
     * The elements in a List can be distinguished by a comma only. This method
     * prints out collection using this paradigm
     */
    public static String collectionToStringWithoutSpace(Collection collection) {
        return collectionToString(collection, ",");
    }

    // The divider goes only between items, so a single item gets none; null items are appended as
    // the text null.
    public static String collectionToString(Collection collection, String divider) {
        StringBuilder buf = new StringBuilder();
        if (collection == null) {
            buf.append("null");
        } else {
            boolean firstLoop = true;
            for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                if (firstLoop) {
                    firstLoop = false;
                } else {
                    buf.append(divider);
                }
                Object item = iterator.next();
                buf.append(item);
            }
        }
        return buf.toString();
    }

    public static String escapeString(String parameterValue) {
        if (parameterValue == null)
            return null;

        // replaceAll takes a regex and a replacement in which a backslash must itself be escaped,
        // so the four-backslash literal writes one backslash: a carriage return becomes the two
        // characters backslash and r.
        parameterValue = parameterValue.replaceAll("\r", "\\\\r");
        parameterValue = parameterValue.replaceAll("\n", "\\\\n");
        parameterValue = parameterValue.replaceAll("\t", "\\\\t");

        return parameterValue;
    }

    public static String mapToString(Map map) {

        StringBuilder buf = new StringBuilder();
        if (map == null) {
            buf.append("null");
        } else {
            boolean firstLoop = true;
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                if (firstLoop) {
                    firstLoop = false;
                } else {
                    buf.append(", ");
                }
                Map.Entry entry = (Map.Entry) iter.next();
                // Entries follow the map's iteration order, giving text such as a:1, b:2.
                buf.append(entry.getKey()).append(":").append(entry.getValue());
            }
        }
        return buf.toString();
    }

    // Treats the value as milliseconds and drops any leftover under a second. For example,
    // 90061000 gives min 1501 and sec 1, then hour 25 and min 1, then day 1 and hour 1, so the
    // result is 1 day(s) 1 hr(s) 1 min 1 sec.
    public static String formatDuration(Long expiryTime) {
        if (expiryTime == null) {
            return "n/a";
        } else {
            long timeLeft = expiryTime;
            // Long.MAX_VALUE is printed as Infinity instead of as a day count.
            if (timeLeft == Long.MAX_VALUE)
                return "Infinity";
            int min = (int) (timeLeft / (60 * 1000));
            int sec = (int) (timeLeft / 1000 % 60);
            int hour = min / 60;
            min = min % 60;
            int day = hour / 24;
            hour = hour % 24;

            StringBuffer buf = new StringBuffer();

            append(buf, day, "day(s)", true);
            append(buf, hour, "hr(s)", true);
            append(buf, min, "min", true);
            append(buf, sec, "sec", false);

            return buf.toString();
        }
    }

    // Zero parts are skipped, except the seconds part when nothing has been written yet. So 0 or
    // 500 gives 0 sec, while 3600000 gives 1 hr(s) with no seconds part.
    private static void append(StringBuffer buf, int num, String symbol, boolean ignoreIfZero) {
        if (num > 0 || (!ignoreIfZero && buf.length() == 0)) {
            if (buf.length() > 0)
                buf.append(" ");
            buf.append(num).append(" ").append(symbol);
        }
    }

}
