/* Stand-in for the server's resource bundle cache: loads java.util.ResourceBundles once per name and locale. */
package com.sun.identity.shared.locale;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public final class AMResourceBundleCache {
    private static final AMResourceBundleCache INSTANCE = new AMResourceBundleCache();

    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();

    private AMResourceBundleCache() {
    }

    public static AMResourceBundleCache getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getResBundle(String name, Locale locale) {
        Locale key = locale == null ? Locale.ROOT : locale;
        return bundles.computeIfAbsent(name + "_" + key, k -> ResourceBundle.getBundle(name, key));
    }
}
