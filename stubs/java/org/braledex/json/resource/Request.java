/* Stand-in for the resource library's common request interface: a path plus parameters and locales. */
package org.braledex.json.resource;

import java.util.Map;

import org.braledex.util.i18n.PreferredLocales;

public interface Request {
    String getResourcePath();

    ResourcePath getResourcePathObject();

    Request setResourcePath(String path);

    Request setResourcePath(ResourcePath path);

    String getAdditionalParameter(String name);

    Map<String, String> getAdditionalParameters();

    Request setAdditionalParameter(String name, String value);

    PreferredLocales getPreferredLocales();

    Request setPreferredLocales(PreferredLocales locales);
}
