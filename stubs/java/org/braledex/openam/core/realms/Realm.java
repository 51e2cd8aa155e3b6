/* Stand-in for the server's realm type: a realm named by its path, with its DN under the SMS root suffix. */
package org.braledex.openam.core.realms;

import java.util.Objects;

import com.sun.identity.sm.SMSEntry;

public final class Realm {
    private final String path;

    Realm(String path) {
        this.path = path;
    }

    public String asPath() {
        return path;
    }

    public String asDN() {
        String rootSuffix = SMSEntry.getRootSuffix();
        if (isRoot()) {
            return rootSuffix;
        }
        StringBuilder dn = new StringBuilder();
        String[] names = path.substring(1).split("/");
        for (int i = names.length - 1; i >= 0; i--) {
            dn.append("o=").append(names[i]).append(',');
        }
        return dn.append("ou=services,").append(rootSuffix).toString();
    }

    public Realm getParent() {
        if (isRoot()) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return new Realm(slash == 0 ? "/" : path.substring(0, slash));
    }

    private boolean isRoot() {
        return "/".equals(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Realm && ((Realm) o).path.equalsIgnoreCase(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path.toLowerCase());
    }

    @Override
    public String toString() {
        return path;
    }
}
