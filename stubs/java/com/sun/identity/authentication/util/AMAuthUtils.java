/* Stand-in for the server's authentication helpers: realm-qualified data ("realm:data"). */
package com.sun.identity.authentication.util;

public final class AMAuthUtils {

    private AMAuthUtils() {
    }

    public static String getDataFromRealmQualifiedData(String realmQualifiedData) {
        if (realmQualifiedData == null) {
            return null;
        }
        int colon = realmQualifiedData.indexOf(':');
        return colon < 0 ? realmQualifiedData : realmQualifiedData.substring(colon + 1);
    }
}
