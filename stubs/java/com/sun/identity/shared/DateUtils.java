/* Stand-in for the shared library's date helpers. */
package com.sun.identity.shared;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DateUtils {
    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private DateUtils() {
    }

    public static String toUTCDateFormat(Date date) {
        return UTC_FORMAT.format(date.toInstant());
    }
}
