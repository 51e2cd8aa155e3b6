/* Stand-in for the utility library's ordered list of the caller's preferred locales (from Accept-Language). */
package org.braledex.util.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Tries each preferred locale in order without fallback, keeping a bundle only if its language
 * matches, else loads the root bundle, which may throw; a null or empty list means the default
 * locale.
 */
public class PreferredLocales {
    private final List<Locale> locales;

    public PreferredLocales() {
        this(null);
    }

    public PreferredLocales(List<Locale> locales) {
        this.locales = locales == null || locales.isEmpty()
                ? Collections.singletonList(Locale.getDefault())
                : Collections.unmodifiableList(new ArrayList<>(locales));
    }

    public ResourceBundle getBundleInPreferredLocale(String bundleName, ClassLoader classLoader) {
        ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
        for (Locale locale : locales) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, classLoader, control);
                if (!bundle.getLocale().getLanguage().isEmpty()
                        && bundle.getLocale().getLanguage().equals(locale.getLanguage())) {
                    return bundle;
                }
            } catch (MissingResourceException e) {
            }
        }
        return ResourceBundle.getBundle(bundleName, Locale.ROOT, classLoader, control);
    }
}
