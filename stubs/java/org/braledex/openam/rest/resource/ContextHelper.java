/* Stand-in for the server's REST context helper: reads the user and realm a request addresses from its contexts. */
package org.braledex.openam.rest.resource;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.openam.rest.RealmContext;
import org.braledex.services.context.Context;

public class ContextHelper {

    @Inject
    public ContextHelper() {
    }

    public String getUserId(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof UriRouterContext) {
                String user = ((UriRouterContext) current).getUriTemplateVariables().get("user");
                if (user != null) {
                    return URLDecoder.decode(user, StandardCharsets.UTF_8);
                }
            }
            current = current.getParent();
        }
        return null;
    }

    public String getRealm(Context context) {
        return RealmContext.getRealm(context).asPath();
    }
}
