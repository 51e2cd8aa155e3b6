/* Stand-in for the server's session constants: the default session storage category. */
package com.iplanet.dpro.session.service;

import com.iplanet.dpro.session.SessionCategory;

public final class SessionConstants {

    public static final SessionCategory CTS_SESSION_CATEGORY = SessionCategory.CTS;

    private SessionConstants() {
    }
}
