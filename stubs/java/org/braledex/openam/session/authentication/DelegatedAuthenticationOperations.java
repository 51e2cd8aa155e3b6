/* Stand-in for the server's delegated authentication operations: the storage category of authentication sessions. */
package org.braledex.openam.session.authentication;

import com.iplanet.dpro.session.SessionCategory;

public final class DelegatedAuthenticationOperations {

    public static final SessionCategory SESSION_CATEGORY = SessionCategory.IN_MEMORY;

    private DelegatedAuthenticationOperations() {
    }
}
