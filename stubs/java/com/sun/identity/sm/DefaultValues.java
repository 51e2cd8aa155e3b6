/* Stand-in for the server's SMS hook computing an attribute's default values at run time. */
package com.sun.identity.sm;

import java.util.Set;

public abstract class DefaultValues {

    public abstract Set<String> getDefaultValues();
}
