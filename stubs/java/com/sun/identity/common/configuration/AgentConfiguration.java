/*
 * Stand-in for the server's agent configuration helper: the default values of each agent type come from the
 * AgentService schema of the stand-in SMS store (one sub-schema per agent type), and agents are created in the
 * stand-in identity repository. An agent type is an integration agent when its defaults are built from the agent's
 * URL (they hold @AGENT_...@ tags); creating one with a server and an agent URL swaps those tags.
 */
package com.sun.identity.common.configuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import org.braledex.openam.agent.AgentConstants;

public final class AgentConfiguration {

    public static final String DEVICE_KEY = "cdssoRootUrl";

    private static final String AGENT_SERVICE = "AgentService";
    private static final String AGENT_TYPE = "AgentType";
    private static final Pattern TAG = Pattern.compile("@([A-Z_]+)@");
    private static final String AGENT_TAG_PREFIX = "@AGENT_";

    private AgentConfiguration() {
    }

    public static Map<String, Set<String>> getDefaultValues(String agentType, boolean group)
            throws SMSException, SSOException {
        Map<String, Set<String>> defaults = new HashMap<>();
        for (AttributeSchema attribute : agentSchema(agentType).getAttributeSchemas()) {
            Set<String> values = attribute.getDefaultValues();
            if (values == null || values.isEmpty()
                    || (group && AgentConstants.UNINHERITABLE_ATTRIBUTE_NAMES.contains(attribute.getName()))) {
                continue;
            }
            defaults.put(attribute.getName(), new HashSet<>(values));
        }
        return defaults;
    }

    public static boolean isIntegrationAgent(String agentType) throws SMSException, SSOException {
        for (AttributeSchema attribute : agentSchema(agentType).getAttributeSchemas()) {
            Set<String> values = attribute.getDefaultValues();
            if (values != null && values.stream().anyMatch(v -> v != null && v.contains(AGENT_TAG_PREFIX))) {
                return true;
            }
        }
        return false;
    }

    public static void createAgent(SSOToken token, String realm, String agentName, String agentType,
            Map<String, Set<String>> attributes)
            throws SMSException, SSOException, ConfigurationException, IdRepoException {
        if (!agentTypes().contains(agentType)) {
            throw new ConfigurationException("Unknown agent type " + agentType);
        }
        Map<String, Set<String>> toStore = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
            Set<String> values = new HashSet<>();
            for (String value : entry.getValue()) {
                if (value == null || !TAG.matcher(value).find()) {
                    values.add(value);
                }
            }
            if (!values.isEmpty() || entry.getValue().isEmpty()) {
                toStore.put(entry.getKey(), values);
            }
        }
        toStore.keySet().removeIf(AGENT_TYPE::equalsIgnoreCase);
        toStore.put(AGENT_TYPE, new HashSet<>(Set.of(agentType)));
        new AMIdentityRepository(token, realm).createIdentity(IdType.AGENTONLY, agentName, toStore);
    }

    public static void createAgent(SSOToken token, String realm, String agentName, String agentType,
            Map<String, Set<String>> attributes, String serverURL, String agentURL)
            throws SMSException, SSOException, ConfigurationException, IdRepoException {
        Map<String, String> tags = new HashMap<>();
        URL server = parse(serverURL, "server");
        tags.put("SERVER_PROTO", server.getProtocol());
        tags.put("SERVER_HOST", server.getHost());
        tags.put("SERVER_PORT", String.valueOf(port(server)));
        tags.put("AM_SERVICES_DEPLOY_URI", server.getPath().replaceAll("/+$", ""));
        URL agent = parse(agentURL, "agent");
        tags.put("AGENT_PROTO", agent.getProtocol());
        tags.put("AGENT_HOST", agent.getHost());
        tags.put("AGENT_PORT", String.valueOf(port(agent)));

        Map<String, Set<String>> swapped = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
            Set<String> values = new HashSet<>();
            for (String value : entry.getValue()) {
                values.add(value == null ? null : swap(value, tags));
            }
            swapped.put(entry.getKey(), values);
        }
        createAgent(token, realm, agentName, agentType, swapped);
    }

    private static String swap(String value, Map<String, String> tags) {
        Matcher matcher = TAG.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = tags.getOrDefault(matcher.group(1), matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static URL parse(String url, String what) throws ConfigurationException {
        if (url == null || url.isEmpty()) {
            throw new ConfigurationException("Missing " + what + " URL");
        }
        try {
            URL parsed = new URL(url);
            if (parsed.getHost().isEmpty()) {
                throw new ConfigurationException("Invalid " + what + " URL " + url + ": no host");
            }
            return parsed;
        } catch (MalformedURLException e) {
            throw new ConfigurationException("Invalid " + what + " URL " + url + ": " + e.getMessage());
        }
    }

    private static int port(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    private static ServiceSchema agentSchema(String agentType) throws SMSException, SSOException {
        ServiceSchema schema = organizationSchema().getSubSchema(agentType);
        if (schema == null) {
            throw new SMSException("Unknown agent type " + agentType);
        }
        return schema;
    }

    private static Set<String> agentTypes() throws SMSException, SSOException {
        return organizationSchema().getSubSchemaNames();
    }

    private static ServiceSchema organizationSchema() throws SMSException, SSOException {
        SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        return new ServiceSchemaManager(AGENT_SERVICE, adminToken).getOrganizationSchema();
    }
}
