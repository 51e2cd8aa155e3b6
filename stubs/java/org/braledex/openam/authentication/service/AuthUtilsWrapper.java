/* Stand-in for the server's injectable authentication helpers. */
package org.braledex.openam.authentication.service;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.inject.Singleton;

@Singleton
public class AuthUtilsWrapper {

    public String trimFullLoginURLForUpgrade(String fullLoginUrl) {
        int query = fullLoginUrl.indexOf('?');
        if (query < 0) {
            return fullLoginUrl;
        }
        String kept = Arrays.stream(fullLoginUrl.substring(query + 1).split("&"))
                .filter(p -> !p.isEmpty() && !p.toLowerCase().startsWith("forceauth="))
                .collect(Collectors.joining("&"));
        return kept.isEmpty() ? fullLoginUrl.substring(0, query) : fullLoginUrl.substring(0, query + 1) + kept;
    }
}
