/*
 * Checks the rules underneath the agent endpoints, reusing SmsAgentsResourceTest's handler and
 * static helpers. It covers four rules: how inheritance is stamped on a grouped agent and cleansed
 * back out of a payload, that a group provider refuses attributes that cannot be inherited, how ID
 * token algorithms are checked for Public and Confidential clients, and that an empty update
 * leaves the stored attributes alone. GroupProvider builds a SmsAbstractAgentProvider over
 * IdType.AGENTGROUP from parts taken out of the shared injector.
 */
package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openam.core.rest.sms.SmsAgentsResourceTest.OAUTH2;
import static org.braledex.openam.core.rest.sms.SmsAgentsResourceTest.client;
import static org.braledex.openam.core.rest.sms.SmsAgentsResourceTest.context;
import static org.braledex.openam.core.rest.sms.SmsAgentsResourceTest.create;
import static org.braledex.openam.core.rest.sms.SmsAgentsResourceTest.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.shared.locale.AMResourceBundleCache;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.errors.AgentResourceExceptionMappingHandler;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the agent endpoints rest on. */
class SmsAgentsRulesTest {

    @BeforeAll
    static void setUp() {
        // JUnit runs a @BeforeAll only for its own class, so this call is what fills the handler
        // and injector that the imported helpers read.
        SmsAgentsResourceTest.setUp();
    }

    @Test
    void stampedAgentCleansBackToItsOwnValues() throws Exception {
        // scopes is sent as a plain array on a grouped agent, and the answer stamps it as an owned
        // wrapper.
        JsonValue stamped = create(OAUTH2, "h7-roundtrip", json(object(field("coreOAuth2ClientConfig",
                object(field("agentgroup", "oauthGroup"), field("scopes", array("email")))))));
        JsonValue core = stamped.get("coreOAuth2ClientConfig");
        assertEquals(json(object(field("inherited", false), field("value", array("email")))).getObject(),
                core.get("scopes").getObject());

        // The cleanser drops inherited wrappers and unwraps own ones.
        JsonValue payload = json(object(field("core", object(
                field("a", object(field("inherited", true), field("value", "g"))),
                field("b", object(field("inherited", false), field("value", "own"))),
                field("c", object(field("inherited", false)))))));
        // The cleanser changes the payload in place: a (inherited) is dropped, b is unwrapped to
        // "own", and c (owned, no value) becomes null.
        new SmsAgentsResource.AgentInheritanceCleanser(payload).cleanse();
        assertEquals(json(object(field("core", object(field("b", "own"), field("c", null))))).getObject(),
                payload.getObject());
    }

    @Test
    void groupPayloadWithUninheritableAttributesIsRefused() throws Exception {
        SmsAbstractAgentProvider groups = new GroupProvider();
        JsonValue payload = json(object(field("coreOAuth2ClientConfig", object(field("agentgroup", "other")))));
        // agentgroup cannot be inherited, so a group payload holding it is refused with 400, and
        // the message gives its JSON pointer.
        ResourceException e = assertThrows(ResourceException.class, () -> groups.createInstance(context("/"),
                Requests.newCreateRequest(OAUTH2, "h7-group", payload)).getOrThrow());
        assertEquals(400, e.getCode());
        assertTrue(e.getMessage().contains("/coreOAuth2ClientConfig/agentgroup"), e.getMessage());
        // The group template holds none of them either.
        JsonValue template = groups.template(context("/")).getOrThrow().getJsonContent();
        assertFalse(template.get("coreOAuth2ClientConfig").isDefined("agentgroup"));
        assertTrue(template.get("coreOAuth2ClientConfig").isDefined("scopes"));
    }

    @Test
    void algorithmChecksForPublicAndConfidentialClients() throws Exception {
        // Public clients may leave the algorithms blank, but may not use symmetric encryption.
        create(OAUTH2, "h7-pub-blank", client("Public", "", ""));
        for (JsonValue bad : new JsonValue[] {client("Public", "RS256", "A128KW"), client("Public", "RS256", "dir"),
                client("Confidential", "RS256", "nope")}) {
            // Each of these creates fails, so reusing the single id h7-pub-bad is harmless.
            ResourceException e = assertThrows(ResourceException.class, () -> create(OAUTH2, "h7-pub-bad", bad));
            assertEquals(400, e.getCode(), bad.toString());
            assertTrue(e.getMessage().contains("ID Token"), e.getMessage());
        }
        // Updates are checked as well.
        assertEquals(400, assertThrows(ResourceException.class,
                () -> update(OAUTH2 + "/h7-pub-blank", client("Public", "HS384", ""))).getCode());
    }

    @Test
    void anEmptyUpdateRemovesNothing() throws Exception {
        create(OAUTH2, "h7-remove", json(object(field("coreOAuth2ClientConfig", object(
                field("userpassword", "s3cret"), field("redirectionUris", array("https://app.example.org/cb")))))));
        // The stored attributes are read before and after an update with an empty body. In
        // updateKeepsPasswordAndTypeAndPrefixesDeviceUrls, a non-empty update drops an omitted
        // attribute; here, with an empty body, redirectionUris and everything else stay.
        Map<String, Set<String>> stored = new AMIdentity(null, "h7-remove", IdType.AGENTONLY, "/").getAttributes();
        update(OAUTH2 + "/h7-remove", json(object()));
        assertEquals(stored, new AMIdentity(null, "h7-remove", IdType.AGENTONLY, "/").getAttributes());
        assertTrue(stored.containsKey("redirectionUris"), stored.toString());
    }

    /** An agent group provider over the same agent type, as the group endpoints of the server would build it. */
    private static final class GroupProvider extends SmsAbstractAgentProvider {
        GroupProvider() throws Exception {
            // The arguments are the named resource-bundle cache, English, the agent query
            // function, the endpoint functions, the exception mapper, the agent type
            // "OAuth2Client", IdType.AGENTGROUP, the i18n prefix for groups, a name and the data
            // store lookup.
            super(SmsAgentsResourceTest.injector.getInstance(Key.get(AMResourceBundleCache.class,
                            Names.named("AMResourceBundleCache"))), Locale.ENGLISH,
                    SmsAgentsResourceTest.injector.getInstance(SmsAgentsEndpointFunctions.AgentQueryFunction.class),
                    SmsAgentsResourceTest.injector.getInstance(SmsAgentsEndpointFunctions.class),
                    new AgentResourceExceptionMappingHandler(), "OAuth2Client", IdType.AGENTGROUP,
                    "i18n:api-descriptor/SmsAgentGroupsResource#", "GroupProvider",
                    SmsAgentsResourceTest.injector.getInstance(DataStoreLookup.class));
        }

        @Override
        void create(SSOToken token, Realm realm, String name, String type, Map<String, Set<String>> attributes,
                String serverURL, String agentURL) {
            // Both create overloads throw, so any write that reached the store would fail. The 400
            // in groupPayloadWithUninheritableAttributesIsRefused therefore shows the payload was
            // refused before any create.
            throw new UnsupportedOperationException("groups have no URLs");
        }

        @Override
        void create(SSOToken token, Realm realm, String name, String type, Map<String, Set<String>> attributes) {
            throw new UnsupportedOperationException("refused before");
        }

        @Override
        IdType getIdType() {
            return IdType.AGENTGROUP;
        }

        @Override
        JsonValue createJsonFromMappedAttributes(Map<String, Set<String>> attributes, Context context,
                Set<String> nullAttributes) {
            // Builds JSON from the stored attributes alone; nullAttributes and the context are
            // ignored here.
            return getConverter().toJson(attributes, false);
        }

        @Override
        JsonValue getSchema(Optional<Context> context) {
            // Without a resource provider the schema is an empty object rather than a failure.
            return getResourceProvider() == null ? json(object()) : getResourceProvider().createSchema(context);
        }
    }
}
