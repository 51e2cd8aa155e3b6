package org.braledex.openam.core.rest.sms;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;

import java.security.AccessController;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions the agent endpoints use: the schemas of the agent service, JSON converters for them, and the agent
 * identities of a realm.
 */
@Singleton
public class SmsAgentsEndpointFunctions {

    /** The service whose organization schema holds one sub-schema per agent type. */
    private static final String AGENT_SERVICE = "AgentService";
    /**
     * Attribute that holds an agent's type; getAgentType matches its key ignoring case.
     */
    private static final String AGENT_TYPE = "AgentType";

    private final Logger debug = LoggerFactory.getLogger(SmsAgentsEndpointFunctions.class);
    private final SmsJsonConverterFactory converterFactory;

    /**
     * Creates the functions.
     *
     * @param converterFactory makes JSON converters for schemas.
     */
    @Inject
    public SmsAgentsEndpointFunctions(SmsJsonConverterFactory converterFactory) {
        this.converterFactory = converterFactory;
    }

    /**
     * Gets the organization schema of the agent service.
     *
     * @return the agent service schema.
     * @throws SMSException if the service has no organization schema.
     * @throws SSOException if the admin token is not valid.
     */
    ServiceSchema getAgentServiceSchema() throws SMSException, SSOException {
        // Schemas are read with the admin token, so the result does not depend on the caller's
        // rights.
        SSOToken adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        ServiceSchema schema = new ServiceSchemaManager(AGENT_SERVICE, adminToken).getOrganizationSchema();
        // A missing organization schema comes back as null; turning it into an SMSException gives
        // callers one failure path.
        if (schema == null) {
            throw new SMSException("No organization schema for " + AGENT_SERVICE);
        }
        return schema;
    }

    /**
     * Gets the schema of one agent type.
     *
     * @param agentType the agent type, the name of a sub-schema of the agent service.
     * @return the agent type's schema.
     * @throws SMSException if there is no such agent type.
     * @throws SSOException if the admin token is not valid.
     */
    ServiceSchema getAgentSchema(String agentType) throws SMSException, SSOException {
        // An unknown agent type also comes back as null rather than as an exception.
        ServiceSchema schema = getAgentServiceSchema().getSubSchema(agentType);
        if (schema == null) {
            throw new SMSException("Unknown agent type " + agentType);
        }
        return schema;
    }

    /**
     * Gets a JSON converter for a schema.
     *
     * @param schema the schema.
     * @return the converter.
     */
    SmsJsonConverter getJsonConverter(ServiceSchema schema) {
        return converterFactory.create(schema, false);
    }

    /**
     * Gets the agents repository of a realm.
     *
     * @param realm the realm.
     * @return the repository.
     */
    AgentsRepository getAgentsRepo(Realm realm) {
        // Each call makes a new repository bound to the realm's path; nothing is cached between
        // calls.
        return new AgentsRepository(realm.asPath());
    }

    /**
     * Gets the agent type stored in an agent's attributes.
     *
     * @param attributes the agent's attributes.
     * @return the agent type, or an empty string when none is stored.
     */
    String getAgentType(Map<String, Set<String>> attributes) {
        // The first key equal to "AgentType" in any case that has a non-empty value set wins. Null
        // or empty sets are skipped.
        for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
            if (AGENT_TYPE.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null
                    && !entry.getValue().isEmpty()) {
                // With several values, the one returned is whatever the set's iterator yields
                // first.
                return entry.getValue().iterator().next();
            }
        }
        // An empty string means "no type", so callers must test for "" and not for null.
        debug.debug("No {} attribute among {}", AGENT_TYPE, attributes.keySet());
        return "";
    }

    /**
     * The agents and agent groups of one realm.
     */
    static class AgentsRepository {

        private final String realm;

        AgentsRepository(String realm) {
            this.realm = realm;
        }

        /**
         * Deletes an identity.
         *
         * @param token the caller's token.
         * @param type the identity type.
         * @param name the identity's name.
         * @throws IdRepoException if there is no such identity.
         * @throws SSOException if the token is not valid.
         */
        void delete(SSOToken token, IdType type, String name) throws IdRepoException, SSOException {
            // A new identity repository is opened for every delete, so no state is held across
            // calls.
            new AMIdentityRepository(token, realm).deleteIdentity(type, name);
        }

        /**
         * Reads all identities of a type with their attributes.
         *
         * @param token the caller's token.
         * @param type the identity type.
         * @return identity name to attributes.
         * @throws IdRepoException if the identities cannot be read.
         * @throws SSOException if the token is not valid.
         */
        Map<String, Map<String, Set<String>>> search(SSOToken token, IdType type)
                throws IdRepoException, SSOException {
            // Keeps the order the search returns. An identity whose name repeats replaces the
            // earlier entry.
            Map<String, Map<String, Set<String>>> results = new LinkedHashMap<>();
            // The pattern "*" matches every name of the type; no limit is applied here.
            for (AMIdentity identity : new AMIdentityRepository(token, realm).searchIdentities(type, "*")) {
                results.put(identity.getName(), identity.getAttributes());
            }
            return results;
        }
    }

    /**
     * Reads every identity of an IdType in a realm, with its attributes.
     */
    public static class AgentQueryFunction {

        private final SmsAgentsEndpointFunctions endpoint;

        /**
         * Creates the function.
         *
         * @param endpoint the functions giving the agents repository.
         */
        @Inject
        public AgentQueryFunction(SmsAgentsEndpointFunctions endpoint) {
            this.endpoint = endpoint;
        }

        /**
         * Reads all identities of a type in a realm.
         *
         * @param realm the realm.
         * @param token the caller's token.
         * @param type the identity type.
         * @return identity name to attributes.
         * @throws IdRepoException if the identities cannot be read.
         * @throws SSOException if the token is not valid.
         */
        Map<String, Map<String, Set<String>>> apply(Realm realm, SSOToken token, IdType type)
                throws IdRepoException, SSOException {
            // Each call builds a fresh repository for the realm, so one function instance serves
            // every realm.
            return endpoint.getAgentsRepo(realm).search(token, type);
        }
    }
}
