/*
 * Stand-in for the utility library's localizable string: plain text, or a bundle reference of the form
 * "i18n:bundle/path#key" resolved in the caller's preferred locale through the given class's loader.
 */
package org.braledex.util.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizableString {
    public static final String TRANSLATION_KEY_PREFIX = "i18n:";

    private final String value;
    private final ClassLoader loader;

    public LocalizableString(String value) {
        this(value, (ClassLoader) null);
    }

    public LocalizableString(String value, Class<?> type) {
        this(value, type == null ? null : type.getClassLoader());
    }

    public LocalizableString(String value, ClassLoader loader) {
        this.value = value;
        this.loader = loader == null ? LocalizableString.class.getClassLoader() : loader;
    }

    private boolean isTranslatable() {
        return value != null && value.startsWith(TRANSLATION_KEY_PREFIX) && value.contains("#");
    }

    public String toTranslatedString(PreferredLocales locales) {
        if (!isTranslatable()) {
            return value;
        }
        String reference = value.substring(TRANSLATION_KEY_PREFIX.length());
        int hash = reference.indexOf('#');
        String bundleName = reference.substring(0, hash).replace('/', '.');
        String key = reference.substring(hash + 1);
        try {
            ResourceBundle bundle = (locales == null ? new PreferredLocales() : locales)
                    .getBundleInPreferredLocale(bundleName, loader);
            return bundle.containsKey(key) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** How JSON writers (Jackson) write it: translated in the default locale. */
    @com.fasterxml.jackson.annotation.JsonValue
    private String translated() {
        return toTranslatedString(new PreferredLocales());
    }

    @Override
    public String toString() {
        return value;
    }
}
