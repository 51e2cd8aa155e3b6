/* Stand-in for the utility library's duration: an amount of a time unit. */
package org.braledex.util.time;

import java.util.concurrent.TimeUnit;

public final class Duration {
    private final long number;
    private final TimeUnit unit;

    private Duration(long number, TimeUnit unit) {
        this.number = number;
        this.unit = unit;
    }

    public static Duration duration(long number, TimeUnit unit) {
        return new Duration(number, unit);
    }

    public long to(TimeUnit target) {
        return target.convert(number, unit);
    }
}
