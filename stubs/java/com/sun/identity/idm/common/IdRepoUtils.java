/*
 * Stand-in for the server's identity repository helpers: loads the schema of an LDAP identity repository by
 * connecting to the server its configuration names and applying the repository type's schema LDIF
 * (a stand-in data file beside this class, "<type>-schema.ldif", with @BASE_DN@ swapped for the repository's base DN).
 */
package com.sun.identity.idm.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import org.braledex.openam.ldap.LDAPURL;
import org.braledex.openam.ldap.LDAPUtils;
import org.braledex.openam.ldap.LdifUtils;
import org.braledex.opendj.ldap.Connection;
import org.braledex.util.Options;

public final class IdRepoUtils {
    private static final String ID_REPO_SERVICE = "sunIdentityRepositoryService";
    private static final int LDAP_PORT = 389;

    private IdRepoUtils() {
    }

    public static void loadIdRepoSchema(SSOToken token, String idRepoName, String realm) throws IdRepoException {
        Map<String, Set<String>> config;
        String type;
        try {
            ServiceConfig repo = new ServiceConfigManager(ID_REPO_SERVICE, token).getOrganizationConfig(realm, null)
                    .getSubConfig(idRepoName);
            if (repo == null) {
                throw new IdRepoException("No identity repository " + idRepoName + " in realm " + realm,
                        IdRepoException.IDENTITY_NOT_FOUND);
            }
            config = repo.getAttributes();
            type = repo.getSchemaID();
        } catch (SMSException | SSOException e) {
            throw new IdRepoException("Cannot read identity repository " + idRepoName + ": " + e.getMessage());
        }
        String ldif = readSchemaFile(type).replace("@BASE_DN@", single(config, "baseDN"));
        Set<LDAPURL> urls;
        try {
            urls = LDAPUtils.getLdapUrls(LDAPUtils.convertToLDAPURLs(config.getOrDefault("serverUrls", Set.of())),
                    Boolean.parseBoolean(single(config, "useSsl")));
        } catch (IllegalArgumentException e) {
            throw new IdRepoException(e.getMessage());
        }
        if (urls.isEmpty()) {
            throw new IdRepoException("Identity repository " + idRepoName + " names no LDAP server");
        }
        String hosts = urls.stream().map(url -> url.getHost() + ":" + url.getPort()).collect(Collectors.joining(" "));
        try (Connection connection = LDAPUtils.createFailoverConnectionFactory(hosts, LDAP_PORT,
                urls.iterator().next().isSSL(), single(config, "bindDN"), single(config, "bindPassword"),
                Options.defaultOptions()).getConnection()) {
            LdifUtils.createSchemaFromLDIF(new DataInputStream(
                    new ByteArrayInputStream(ldif.getBytes(StandardCharsets.UTF_8))), connection);
        } catch (IOException e) {
            throw new IdRepoException("Unable to load the schema of " + idRepoName + ": " + e.getMessage());
        }
    }

    private static String readSchemaFile(String type) throws IdRepoException {
        try (InputStream in = IdRepoUtils.class.getResourceAsStream(type + "-schema.ldif")) {
            if (in == null) {
                throw new IdRepoException("No schema for identity repository type " + type);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IdRepoException("Cannot read the schema of identity repository type " + type);
        }
    }

    private static String single(Map<String, Set<String>> config, String name) {
        Set<String> values = config.get(name);
        return values == null || values.isEmpty() ? "" : values.iterator().next();
    }
}
