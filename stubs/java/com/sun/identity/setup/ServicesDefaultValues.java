/*
 * Stand-in for the server's set-up default values: the values the set-up swaps into configuration templates
 * for their @KEY@ tags, derived from the settings.
 */
package com.sun.identity.setup;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.identity.sm.SMSEntry;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

public final class ServicesDefaultValues {

    private ServicesDefaultValues() {
    }

    public static Map<String, Object> getDefaultValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        String rootSuffix = SMSEntry.getRootSuffix();
        values.put("ROOT_SUFFIX", rootSuffix);
        try {
            values.put("NORMALIZED_ORGBASE", new DN(rootSuffix).toNormalizedString());
        } catch (LDAPException e) {
            throw new IllegalStateException("The root suffix setting is not a DN: " + rootSuffix, e);
        }
        return values;
    }

    public static String tagSwap(String text) {
        String result = text;
        for (Map.Entry<String, Object> value : getDefaultValues().entrySet()) {
            result = result.replace("@" + value.getKey() + "@", String.valueOf(value.getValue()));
        }
        return result;
    }
}
