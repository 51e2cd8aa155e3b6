/* Stand-in for the utility library's typed option map (used for LDAP connection settings). */
package org.braledex.util;

import java.util.HashMap;
import java.util.Map;

public final class Options {
    private final Map<Option<?>, Object> values = new HashMap<>();

    private Options() {
    }

    public static Options defaultOptions() {
        return new Options();
    }

    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    public <T> T get(Option<T> option) {
        return values.containsKey(option) ? option.cast(values.get(option)) : option.getDefaultValue();
    }
}
