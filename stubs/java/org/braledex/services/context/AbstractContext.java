/* Stand-in for the services library's base class of contexts. */
package org.braledex.services.context;

import java.util.UUID;

public abstract class AbstractContext implements Context {
    private final Context parent;
    private final String name;
    private final String id;

    protected AbstractContext(Context parent, String name) {
        this(UUID.randomUUID().toString(), name, parent);
    }

    protected AbstractContext(String id, String name, Context parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getContextName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Context getParent() {
        return parent;
    }

    @Override
    public <T extends Context> T asContext(Class<T> type) {
        for (Context c = this; c != null; c = c.getParent()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        throw new IllegalArgumentException("No context of type " + type.getName() + " found.");
    }

    @Override
    public boolean containsContext(Class<? extends Context> type) {
        for (Context c = this; c != null; c = c.getParent()) {
            if (type.isInstance(c)) {
                return true;
            }
        }
        return false;
    }
}
