/*
 * Stand-in for the server's console configuration reader: a realm's settings of a service, read from the SMS store
 * stand-in with the admin token and turned into a typed object by a builder.
 */
package org.braledex.openam.sm.config;

import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConsoleConfigHandler {

    private static final Logger logger = LoggerFactory.getLogger(ConsoleConfigHandler.class);

    public <T> T getConfig(String realm, Class<? extends ConfigBuilder<T>> builderType) {
        ConfigBuilder<T> builder;
        try {
            builder = builderType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + builderType, e);
        }
        return builder.build(readAttributes(builder.getServiceName(), realm));
    }

    private Map<String, Set<String>> readAttributes(String serviceName, String realm) {
        try {
            ServiceConfig config = new ServiceConfigManager(serviceName, SSOTokenManager.getInstance().getAdminToken())
                    .getOrganizationConfig(Realms.of(realm).asPath(), null);
            if (config != null && config.getAttributes() != null) {
                return config.getAttributes();
            }
        } catch (Exception e) {
            logger.warn("Cannot read {} settings of realm {}, using defaults", serviceName, realm, e);
        }
        return Collections.emptyMap();
    }

    public interface ConfigBuilder<T> {

        String getServiceName();

        T build(Map<String, Set<String>> attributes);
    }
}
