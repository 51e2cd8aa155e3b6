/* Stand-in for the server's clock access: the current time, in one place so that the code reads one clock. */
package org.braledex.openam.utils;

import java.util.Date;

public final class Time {

    private Time() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Date newDate() {
        return new Date(currentTimeMillis());
    }
}
