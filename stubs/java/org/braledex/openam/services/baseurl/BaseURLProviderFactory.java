/* Stand-in for the server's base URL provider factory: one provider per realm. */
package org.braledex.openam.services.baseurl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;

@Singleton
public class BaseURLProviderFactory {

    private final Map<String, BaseURLProvider> providers = new ConcurrentHashMap<>();

    public BaseURLProvider get(String realmPath) {
        return providers.computeIfAbsent(realmPath.toLowerCase(), r -> new BaseURLProvider());
    }

    public BaseURLProvider get(Realm realm) {
        return get(realm.asPath());
    }
}
