/* Stand-in for the server's servlet context holder: the start stores the context, code reads files through it. */
package org.braledex.openam.core.guice;

import javax.servlet.ServletContext;

public final class ServletContextCache {
    private static volatile ServletContext storedContext;

    private ServletContextCache() {
    }

    public static void setStoredContext(ServletContext context) {
        storedContext = context;
    }

    public static ServletContext getStoredContext() {
        return storedContext;
    }
}
