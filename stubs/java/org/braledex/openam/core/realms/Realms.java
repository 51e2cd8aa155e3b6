/* Stand-in for the server's realm lookup: turns a realm path or DN into a Realm value. */
package org.braledex.openam.core.realms;

import java.util.ArrayList;
import java.util.List;

import com.sun.identity.sm.SMSEntry;

public final class Realms {
    private static final Realm ROOT = new Realm("/");

    private Realms() {
    }

    public static Realm root() {
        return ROOT;
    }

    public static Realm of(String pathOrDn) {
        if (pathOrDn == null || pathOrDn.trim().isEmpty()) {
            return ROOT;
        }
        String value = pathOrDn.trim();
        if (value.contains("=")) {
            return fromDn(value);
        }
        List<String> names = new ArrayList<>();
        for (String name : value.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names.isEmpty() ? ROOT : new Realm("/" + String.join("/", names));
    }

    private static Realm fromDn(String dn) {
        String rootSuffix = SMSEntry.getRootSuffix();
        if (dn.equalsIgnoreCase(rootSuffix)) {
            return ROOT;
        }
        List<String> names = new ArrayList<>();
        for (String rdn : dn.split(",")) {
            String[] pair = rdn.trim().split("=", 2);
            if (pair.length == 2 && "o".equalsIgnoreCase(pair[0].trim())) {
                names.add(0, pair[1].trim());
            } else {
                break;
            }
        }
        return names.isEmpty() ? ROOT : new Realm("/" + String.join("/", names));
    }
}
