/* Stand-in support for the resource library's requests: the state all request types share. */
package org.braledex.json.resource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.util.i18n.PreferredLocales;

abstract class AbstractRequest<R extends Request> implements Request {
    private ResourcePath resourcePath = ResourcePath.empty();
    private final Map<String, String> additionalParameters = new LinkedHashMap<>();
    private PreferredLocales preferredLocales = new PreferredLocales();

    @SuppressWarnings("unchecked")
    final R self() {
        return (R) this;
    }

    @Override
    public String getResourcePath() {
        return resourcePath.toString();
    }

    @Override
    public ResourcePath getResourcePathObject() {
        return resourcePath;
    }

    @Override
    public R setResourcePath(String path) {
        return setResourcePath(ResourcePath.valueOf(path));
    }

    @Override
    public R setResourcePath(ResourcePath path) {
        this.resourcePath = path == null ? ResourcePath.empty() : path;
        return self();
    }

    @Override
    public String getAdditionalParameter(String name) {
        return additionalParameters.get(name);
    }

    @Override
    public Map<String, String> getAdditionalParameters() {
        return additionalParameters;
    }

    @Override
    public R setAdditionalParameter(String name, String value) {
        if (value == null) {
            additionalParameters.remove(name);
        } else {
            additionalParameters.put(name, value);
        }
        return self();
    }

    @Override
    public PreferredLocales getPreferredLocales() {
        return preferredLocales;
    }

    @Override
    public R setPreferredLocales(PreferredLocales locales) {
        this.preferredLocales = locales == null ? new PreferredLocales() : locales;
        return self();
    }

    R copyFrom(Request other) {
        setResourcePath(other.getResourcePathObject());
        additionalParameters.putAll(other.getAdditionalParameters());
        setPreferredLocales(other.getPreferredLocales());
        return self();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{path=" + resourcePath + ", params=" + additionalParameters + "}";
    }
}
