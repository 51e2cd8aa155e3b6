/* Stand-in for the HTTP library's header: a name with its values. */
package org.braledex.http.protocol;

import java.util.List;

public abstract class Header {
    public abstract String getName();

    public abstract List<String> getValues();

    @Override
    public String toString() {
        return getName() + ": " + String.join(", ", getValues());
    }
}
