/* Stand-in for the server's locale request context: carries the locale chosen for the request. */
package org.braledex.openam.rest.resource;

import java.util.Locale;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public class LocaleContext extends AbstractContext {
    private final Locale locale;

    public LocaleContext(Context parent, Locale locale) {
        super(parent, "locale");
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
