/* Stand-in for the server's SMS validator that refuses an empty value for a required attribute. */
package com.sun.identity.sm;

import java.util.Set;

public class RequiredValueValidator {

    public boolean validate(Set<String> values) {
        return values != null && values.stream().anyMatch(v -> v != null && !v.trim().isEmpty());
    }
}
