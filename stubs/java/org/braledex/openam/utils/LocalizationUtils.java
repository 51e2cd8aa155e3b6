/* Stand-in for the server's localization helper: the title of an attribute as a JSON schema gives it. */
package org.braledex.openam.utils;

import org.braledex.json.JsonValue;
import org.braledex.util.i18n.LocalizableString;
import org.braledex.util.i18n.PreferredLocales;

public final class LocalizationUtils {

    private LocalizationUtils() {
    }

    public static String getLocalizedTitleForAttribute(String attributeName, JsonValue schemaProperties,
            PreferredLocales preferredLocales) {
        if (schemaProperties == null || schemaProperties.isNull()) {
            return attributeName;
        }
        JsonValue title = schemaProperties.get(attributeName).get("title");
        if (title == null || title.isNull()) {
            return attributeName;
        }
        Object value = title.getObject();
        if (value instanceof LocalizableString) {
            return ((LocalizableString) value).toTranslatedString(preferredLocales);
        }
        return String.valueOf(value);
    }
}
