/* Stand-in for the services library's root of every context chain. */
package org.braledex.services.context;

import java.util.UUID;

public final class RootContext extends AbstractContext {
    public RootContext() {
        this(UUID.randomUUID().toString());
    }

    public RootContext(String id) {
        super(id, "root", null);
    }
}
