/* Stand-in for the services library's request context: a chain of typed contexts, each with a parent. */
package org.braledex.services.context;

public interface Context {
    String getContextName();

    String getId();

    Context getParent();

    <T extends Context> T asContext(Class<T> type);

    boolean containsContext(Class<? extends Context> type);
}
