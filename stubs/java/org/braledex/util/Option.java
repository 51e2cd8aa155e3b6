/* Stand-in for the utility library's typed option key of an Options map. */
package org.braledex.util;

public final class Option<T> {
    private final T defaultValue;

    private Option(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> Option<T> withDefault(T defaultValue) {
        return new Option<>(defaultValue);
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    T cast(Object value) {
        return (T) value;
    }
}
