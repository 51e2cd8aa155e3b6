/*
 * Stand-in for the HTTP library's router context: made by a router for each matched route; holds the values of
 * the route's {name} template variables, merged over those of the enclosing routes.
 */
package org.braledex.http.routing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public final class UriRouterContext extends AbstractContext {
    private final Map<String, String> uriTemplateVariables;

    public UriRouterContext(Context parent, Map<String, String> uriTemplateVariables) {
        super(parent, "router");
        Map<String, String> variables = new LinkedHashMap<>();
        if (parent != null && parent.containsContext(UriRouterContext.class)) {
            variables.putAll(parent.asContext(UriRouterContext.class).getUriTemplateVariables());
        }
        variables.putAll(uriTemplateVariables);
        this.uriTemplateVariables = Collections.unmodifiableMap(variables);
    }

    public Map<String, String> getUriTemplateVariables() {
        return uriTemplateVariables;
    }
}
