/* Stand-in for the server's realm request context: carries the realm a REST request addresses. */
package org.braledex.openam.rest;

import org.braledex.openam.core.realms.Realm;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public class RealmContext extends AbstractContext {
    private final Realm realm;

    public RealmContext(Context parent, Realm realm) {
        super(parent, "realm");
        this.realm = realm;
    }

    public Realm getRealm() {
        return realm;
    }

    public static Realm getRealm(Context context) {
        return context.asContext(RealmContext.class).getRealm();
    }
}
