/* Stand-in for the server's SMS realm (organization) manager: lists the realms the in-memory SMS store holds
 * ("/", the realms of the "sms" seed section, and realms whose configurations were written). */
package com.sun.identity.sm;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.iplanet.sso.SSOToken;

public class OrganizationConfigManager {
    private final String realm;

    public OrganizationConfigManager(SSOToken token, String realm) throws SMSException {
        this.realm = SmsStore.realmKey(realm);
        if (!SmsStore.get().realms().contains(this.realm)) {
            throw new SMSException("No such realm: " + realm);
        }
    }

    public Set<String> getSubOrganizationNames(String pattern, boolean recursive) throws SMSException {
        Pattern regex = Pattern.compile(("\\Q" + (pattern == null ? "*" : pattern) + "\\E").replace("*", "\\E.*\\Q"),
                Pattern.CASE_INSENSITIVE);
        String prefix = "/".equals(realm) ? "/" : realm + "/";
        Set<String> names = new LinkedHashSet<>();
        for (String candidate : SmsStore.get().realms()) {
            if (candidate.startsWith(prefix) && candidate.length() > prefix.length()) {
                String relative = candidate.substring(prefix.length());
                String last = relative.substring(relative.lastIndexOf('/') + 1);
                if ((recursive || !relative.contains("/")) && regex.matcher(last).matches()) {
                    names.add(relative);
                }
            }
        }
        return names;
    }
}
