/*
 * Stand-in for the server's data store service: builds an LDAP connection factory for a data store from its
 * stored global configuration (amDataStoreService / dataStoreContainer / <id>).
 */
package org.braledex.openam.services.datastore;

import java.security.AccessController;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import org.braledex.openam.ldap.LDAPURL;
import org.braledex.openam.ldap.LDAPUtils;
import org.braledex.openam.utils.SchemaAttributeUtils;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.util.Options;

@Singleton
public class DataStoreService {
    private static final String SERVICE = "amDataStoreService";
    private static final String CONTAINER = "dataStoreContainer";

    @Inject
    public DataStoreService() {
    }

    public ConnectionFactory getConnectionFactory(DataStoreId id) {
        Map<String, Set<String>> config = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        config.putAll(readConfig(id));
        boolean ssl = Boolean.parseBoolean(first(config, "useSsl"));
        Options options = Options.defaultOptions();
        if (Boolean.parseBoolean(first(config, "useStartTLS"))) {
            options.set(LdapConnectionFactory.SSL_USE_STARTTLS, true);
        }
        Set<String> urls = SchemaAttributeUtils.stripAttributeNameFromValue(
                config.getOrDefault("serverUrls", Collections.emptySet()));
        if (urls.isEmpty()) {
            throw new IllegalArgumentException("Data store " + id + " has no server URL");
        }
        Set<LDAPURL> ldapUrls = LDAPUtils.getLdapUrls(LDAPUtils.convertToLDAPURLs(new LinkedHashSet<>(urls)), ssl);
        StringJoiner hosts = new StringJoiner(" ");
        ldapUrls.forEach(url -> hosts.add(url.getHost() + ":" + url.getPort()));
        LDAPURL first = ldapUrls.iterator().next();
        return LDAPUtils.createFailoverConnectionFactory(hosts.toString(), first.getPort(), first.isSSL(),
                first(config, "bindDN"), first(config, "bindPassword"), options);
    }

    private Map<String, Set<String>> readConfig(DataStoreId id) {
        try {
            SSOToken token = AccessController.doPrivileged(AdminTokenAction.getInstance());
            ServiceConfig global = new ServiceConfigManager(SERVICE, token).getGlobalConfig(null);
            ServiceConfig container = global == null ? null : global.getSubConfig(CONTAINER);
            ServiceConfig store = container == null ? null : container.getSubConfig(id.getId());
            if (store == null) {
                throw new IllegalArgumentException("No data store with id " + id);
            }
            return store.getAttributes();
        } catch (SMSException | SSOException e) {
            throw new IllegalStateException("Cannot read the configuration of data store " + id, e);
        }
    }

    private static String first(Map<String, Set<String>> config, String name) {
        Set<String> values = config.get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }
}
