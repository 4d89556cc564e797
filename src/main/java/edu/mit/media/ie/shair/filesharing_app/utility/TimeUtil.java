/*
 * Wraps android.text.format.Time to give the current time as a string or in milliseconds, format
 * times for display, and compare times when sorting.
 */
package edu.mit.media.ie.shair.filesharing_app.utility;

import android.text.format.Time;

public class TimeUtil {

    public static String getNowString() {
        Time t = new Time();
        t.setToNow();
        return t.format2445();
    }

    public static long getNowLong() {
        Time t = new Time();
        t.setToNow();
        return t.toMillis(false);
    }

    public static String format(long time) {
        Time t = new Time();
        t.set(time);
        return t.format("%b %d, %Y %l:%M%P");
    }

    /**
     * Returns -1, 0 or 1 according to the sign of a minus b.
     */
    public static int compare(long a, long b) {
        return Long.signum(a - b);
    }
}
