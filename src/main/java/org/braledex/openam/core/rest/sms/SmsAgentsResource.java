package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.configuration.AgentConfiguration;
import com.sun.identity.common.configuration.ConfigurationException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SMSException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Named;

import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.Update;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.errors.AgentResourceExceptionMappingHandler;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;

/**
 * An extension of {@link SmsAbstractAgentProvider} that manages agent inheritance on CRUD actions.
 *
 */
@CollectionProvider(details = @Handler(resourceSchema = @Schema(fromType = String.class), mvccSupported = false))
public class SmsAgentsResource extends SmsAbstractAgentProvider {

    // Agent JSON wraps each inheritable attribute as {"inherited": boolean, "value": ...}; these
    // are the two keys inside that wrapper.
    private static final String AGENT_JSON_VALUE_PATH = "/value";
    private static final String AGENT_JSON_INHERITED_PATH = "/inherited";

    // Schema pointers written by AgentSchemaInheritanceStamper, so the schema describes the same
    // wrapper objects the agent JSON carries.
    private static final String SCHEMA_INHERITED_TYPE_PATH = "/properties/inherited/type";
    private static final String SCHEMA_INHERITED_REQUIRED_PATH = "/properties/inherited/required";
    private static final String SCHEMA_VALUE_TYPE_PATH = "/properties/value/type";
    private static final String SCHEMA_VALUE_REQUIRED_PATH = "/properties/value/required";

    private static final String TYPE = "type";
    private static final String OBJECT_TYPE = "object";
    private static final String REQUIRED = "required";
    private static final String INHERITED = "inherited";
    private static final String VALUE = "value";
    private static final String STR_BOOLEAN = "boolean";

    public SmsAgentsResource(@Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale, SmsAgentsEndpointFunctions.AgentQueryFunction agentQuery,
            SmsAgentsEndpointFunctions endpoint, AgentResourceExceptionMappingHandler exceptionMappingHandler,
            String agentType, DataStoreLookup dataStoreLookup)
            throws SMSException, IdRepoException, SSOException {
        super(resourceBundleCache, defaultLocale, agentQuery, endpoint, exceptionMappingHandler, agentType,
                IdType.AGENT, "i18n:api-descriptor/SmsAgentsResource#", "SmsAgentsResource", dataStoreLookup);
    }

    @Create(operationDescription = @Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        // Inherited entries are stripped and own entries unwrapped before the base class sees the
        // content, so only the agent's own plain values reach SMS.
        AgentInheritanceCleanser cleanser = new AgentInheritanceCleanser(request.getContent());
        cleanser.cleanse();

        return super.createInstance(context, request);
    }

    @Read(operationDescription = @Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId) {
        return super.readInstance(context, resourceId);
    }

    // Builds the wrapped view of an agent by comparing it with its group, taking the group id from
    // the first value of "agentgroup".
    private JsonValue stampInheritanceInformation(Context context, JsonValue agentJson, Map<String,
            Set<String>> attrs, Set<String> nullAttributes) throws IdRepoException, SSOException {
        String groupId = CollectionUtils.getFirstItem(attrs.get("agentgroup"));
        JsonValue groupJson = null;

        if (agentGroupExists(groupId, context)) {
            Realm realm = getRealm(context);
            AMIdentity groupIdentity = makeAgentGroupIdentity(getCallerSSOToken(context), groupId, realm);
            Map<String, Set<String>> groupAttrs = groupIdentity.getAttributes();
            groupJson = getConverter().toJson(realm.asPath(), groupAttrs, false,
                    json(object()));
        }

        // With no group, the agent's own copy stands in as the parent, so every attribute present
        // on the agent is stamped as not inherited.
        if (groupJson == null) {
            groupJson = agentJson.copy();
        }

        AgentInheritanceStamper inheritanceStamper = new AgentInheritanceStamper(groupJson,
                getUninheritableAttributes(), nullAttributes);
        agentJson = inheritanceStamper.stamp(agentJson);

        return agentJson;
    }

    @Update(operationDescription = @Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        // Same cleansing as on create; an update body read back from this resource carries
        // wrappers that SMS cannot store.
        AgentInheritanceCleanser cleanser = new AgentInheritanceCleanser(request.getContent());
        cleanser.cleanse();

        return super.updateInstance(context, resourceId, request);
    }

    @Delete(operationDescription = @Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId) {
        return super.deleteInstance(context, resourceId);
    }

    @Action(operationDescription = @Operation)
    @Override
    public Promise<ActionResponse, ResourceException> template(Context context) {
        return super.template(context);
    }

    @Action(operationDescription = @Operation)
    @Override
    public Promise<ActionResponse, ResourceException> schema(Context context) {
        return super.schema(context);
    }

    @Query(operationDescription = @Operation, type = QueryType.FILTER, queryableFields = "*")
    @Override
    public Promise<QueryResponse, ResourceException> query(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return super.query(context, request, handler);
    }

    @Override
    void create(SSOToken callerToken, Realm realm, String agentName, String agentType,
            Map<String, Set<String>> attributes, String serverURL, String agentURL)
            throws SMSException, SSOException, ConfigurationException, IdRepoException {
        AgentConfiguration.createAgent(callerToken, realm.asPath(),
                agentName, agentType, attributes, serverURL, agentURL);
    }

    @Override
    void create(SSOToken callerToken, Realm realm, String agentName, String agentType,
            Map<String, Set<String>> attributes)
            throws SMSException, SSOException, ConfigurationException, IdRepoException {
        AgentConfiguration.createAgent(callerToken, realm.asPath(),
                agentName, agentType, attributes);
    }

    @Override
    void validateAgentUrl(String agentUrl) throws BadRequestException {
        if (StringUtils.isEmpty(agentUrl)) {
            throw new BadRequestException("Missing required 'agentUrl' attribute in request body");
        }
    }

    @Override
    IdType getIdType() {
        // Agent groups are excluded here, while the base class is built with IdType.AGENT.
        return IdType.AGENTONLY;
    }

    @Override
    JsonValue createJsonFromMappedAttributes(Map<String, Set<String>> attrs, Context context,
            Set<String> nullAttributes) throws IdRepoException, SSOException {
        // The agent's flat attributes are converted first; stamping then rewrites that JSON in
        // place.
        JsonValue agentJson = getConverter().toJson(getRealm(context).asPath(), attrs, false,
                json(object()));
        agentJson = stampInheritanceInformation(context, agentJson, attrs, nullAttributes);
        return agentJson;
    }

    @Override
    JsonValue getSchema(Optional<Context> context) {
        JsonValue schema = getResourceProvider().createSchema(context);
        // Every schema property is rewritten to describe the inherited/value wrapper, except
        // uninheritable ones.
        schema = schema.as(new AgentSchemaInheritanceStamper(getUninheritableAttributes()));
        return schema;
    }

    /**
     * Stamps agent inheritance information onto an agent JSON object, replicating the effects of agent inheritance.
     */
    private static class AgentInheritanceStamper {

        private JsonValue group;
        private Set<Attribute> uninheritableAttributes;
        private Set<String> nullAttributes;

        /**
         * Constructs a new instance with the given {@code group} which will act as the parent for any agent this
         * instance stamps.
         *
         * @param group The group to act as the parent of all stamped agents.
         * @param uninheritableAttributes The attributes whose inheritance capability should be ignored when stamping.
         * @param nullAttributes The attributes that will be set to null in the resultant agent's JSON.
         */
        public AgentInheritanceStamper(JsonValue group, Set<Attribute> uninheritableAttributes,
                Set<String> nullAttributes) {
            this.group = group;
            this.uninheritableAttributes = uninheritableAttributes;
            this.nullAttributes = nullAttributes;
        }

        /**
         * Stamps a JSON object representing an agent with inheritance information, and uses the instance's defined group
         * as the parent agent.
         *
         * @param agent The agent to stamp with inheritance information.
         * @return A JSON object representing the agent, now annotated with inheritance information.
         */
        public JsonValue stamp(JsonValue agent) {
            traverseAndTransform(group, agent);
            return agent;
        }

        // Recursively traverses a JsonValue, checking each item to see if it is a valid target of inheritance.
        // If it is, the JSON entry is transformed to include the relevant inheritance information.
        //
        // Only the top level of the group object and its direct children are traversed into; deeper entries
        // are checked as a whole.
        //
        // Null attributes in the child agent (i.e. in the agent JSON object, rather than the group JSON) are handled
        // here. Only an individual level JSON object is checked to see if it should be nulled.
        private void traverseAndTransform(JsonValue group, JsonValue agent) {
            // Pointer size below 2 means the root or one of its direct children, e.g. "/" or
            // "/section"; a map deeper than that, such as "/section/attr", is treated as a single
            // attribute.
            if (group.isMap() && group.getPointer().size() < 2) {
                for (String key : group.keys()) {
                    traverseAndTransform(group.get(key), agent);
                }
            } else if (isTransformationTarget(group)) {
                transform(group, agent);
            } else {
                JsonPointer groupValueLocation = group.getPointer();
                // The last pointer token is the attribute name, e.g. "/section/attr" gives "attr".
                String attributeName = groupValueLocation.get(groupValueLocation.size() - 1);

                // If an attribute has been explicitly nulled in the create/update request, we should explicitly remove
                // the attribute's values in the agent object.
                if (nullAttributes.contains(attributeName)) {
                    agent.remove(groupValueLocation);
                }
            }
        }

        // Checks if this JSON object is a target for having inheritance information inserted.
        private boolean isTransformationTarget(JsonValue group) {
            // The match is a substring test on the whole pointer path, so an uninheritable name
            // occurring anywhere in the path excludes the entry.
            return uninheritableAttributes.stream()
                    .allMatch(attr -> attr.getResourceName() == null
                            || !group.getPointer().toString().contains(attr.getResourceName()));
        }

        // For a given group JsonValue (the group JsonValue is data that has inferred up through the agent group
        // hierarchy), creates the corresponding data at the corresponding location in the agent JSON object.
        private void transform(JsonValue group, JsonValue agent) {

            JsonPointer groupValueLocation = group.getPointer();
            Object groupValue = group.getObject();
            JsonValue agentValue = agent.get(groupValueLocation);
            String attributeName = groupValueLocation.get(groupValueLocation.size() - 1);
            JsonValue transformed = json(object());

            // An attribute missing from the agent is shown as inherited, with the group's value
            // when the group has one.
            if (agentValue == null) {
                transformed.putPermissive(new JsonPointer(AGENT_JSON_INHERITED_PATH), true);
                if (groupValue != null) {
                    transformed.putPermissive(new JsonPointer(AGENT_JSON_VALUE_PATH), groupValue);
                }
            } else {
                transformed.putPermissive(new JsonPointer(AGENT_JSON_INHERITED_PATH), false);
                // If a value for the attribute has been supplied, then we add the attribute's value to the agent object.
                if (!nullAttributes.contains(attributeName)) {
                    transformed.putPermissive(new JsonPointer(AGENT_JSON_VALUE_PATH), agentValue);
                }
                // Remove the raw data from the agent object, since it is confusing to have the data present there
                // and within the value object.
                agent.remove(groupValueLocation);
            }

            // putPermissive creates any missing parent objects at the group's path in the agent.
            agent.putPermissive(groupValueLocation, transformed);
        }
    }

    /**
     * Stamps object schemas for agent inheritance.
     */
    private static class AgentSchemaInheritanceStamper implements Function<JsonValue, JsonValue, JsonValueException> {

        private Set<Attribute> uninheritableAttributes;

        public AgentSchemaInheritanceStamper(Set<Attribute> uninheritableAttributes) {
            this.uninheritableAttributes = uninheritableAttributes;
        }

        @Override
        public final JsonValue apply(final JsonValue value) {
            // The result keeps the input's pointer so nested calls to isTransformationTarget can
            // still match on the full path.
            return new JsonValue(traverseAndTransform(value), value.getPointer());
        }

        // Traverse through all the schema objects to stamp them.
        private Object traverseAndTransform(JsonValue value) {
            if (value.isMap()) {
                if (isTransformationTarget(value)) {
                    return transform(value);
                }

                return traverse(value);
            }

            // Non-map values, such as arrays and scalars, are returned unchanged.
            return value;
        }

        // Checks if this JsonValue is a schema object of an inheritable attribute, by checking if it contains the
        // 'required' and 'type' keys.
        private boolean isTransformationTarget(JsonValue value) {
            // A property schema is recognised only when it has both "required" and "type";
            // container objects fall through to traverse.
            return value.keys().contains(REQUIRED) && value.keys().contains(TYPE)
                    && uninheritableAttributes.stream()
                        .allMatch(attr -> attr.getResourceName() == null
                            || !value.getPointer().toString().contains(attr.getResourceName()));
        }

        // Traverse down a step in the schema.
        private Object traverse(JsonValue value) {
            // A new map is built rather than editing value, because apply wraps each child in a
            // fresh JsonValue.
            Map<String, Object> result = object(value.size());

            for (String key : value.keys()) {
                result.put(key, apply(value.get(key)).getObject());
            }

            return result;
        }

        // Transforms the original schema object into one capable of handling the inheritance information.
        private JsonValue transform(JsonValue value) {
            value.putPermissive(new JsonPointer(SCHEMA_INHERITED_TYPE_PATH), STR_BOOLEAN);
            value.putPermissive(new JsonPointer(SCHEMA_INHERITED_REQUIRED_PATH), true);
            // The original type and required flag move under "value" before the top-level keys are
            // overwritten, so this order matters.
            value.putPermissive(new JsonPointer(SCHEMA_VALUE_TYPE_PATH), value.get(TYPE).asString());
            value.putPermissive(new JsonPointer(SCHEMA_VALUE_REQUIRED_PATH), value.get(REQUIRED).asBoolean());
            value.put(TYPE, OBJECT_TYPE);
            value.remove(REQUIRED);

            return value;
        }
    }

    // Reverses the stamping: wrappers marked inherited are dropped, and other wrappers are
    // replaced by their inner value.
    @VisibleForTesting
    static class AgentInheritanceCleanser {
        private final JsonValue value;
        private Set<JsonPointer> inherited = new HashSet<>();
        private Set<JsonPointer> own = new HashSet<>();

        /**
         * Constructs a new instance that runs on the specified JsonValue.
         * @param value The JsonValue to run on.
         */
        public AgentInheritanceCleanser(JsonValue value) {
            this.value = value;
        }

        /**
         * Traverses through the assigned JsonValue, removing all inherited attributes, and converting JSON objects to actual
         * values that SMS expects.
         */
        public void cleanse() throws JsonValueException {
            // Pointers are collected first and edited afterwards, so the JSON is not changed
            // during traversal.
            traverseAndMark(this.value);

            for (JsonPointer pointer : inherited) {
                this.value.remove(pointer);
            }

            for (JsonPointer pointer : own) {
                JsonValue value = this.value.get(pointer);
                this.value.putPermissive(
                        pointer,
                        value.isDefined(VALUE) ? value.get(VALUE).getObject() : null);
            }
        }

        // Recursively traverse through the JsonValue, remembering the locations of all inherited keys.
        private void traverseAndMark(JsonValue value) {
            if (value.isMap()) {
                // Any map with an "inherited" key is a wrapper and is not descended into; maps
                // without one are recursed.
                if (isOwnProperty(value)) {
                    own.add(value.getPointer());
                } else if (isInheritedProperty(value)) {
                    inherited.add(value.getPointer());
                } else {
                    traverse(value);
                }
            }
        }

        // Continue deeper into the JsonValue.
        private void traverse(JsonValue value) {
            for (String key : value.keys()) {
                traverseAndMark(value.get(key));
            }
        }

        // Checks if this map represents an agent attribute that has not been inherited.
        private boolean isOwnProperty(JsonValue value) {
            return isTargetProperty(value)
                    && !value.get(INHERITED).asBoolean();
        }

        // Checks if this map represents an agent attribute that has been inherited.
        private boolean isInheritedProperty(JsonValue value) {
            return isTargetProperty(value)
                    && value.get(INHERITED).asBoolean();
        }

        // Checks if this JSON object represents an agent attribute.
        private boolean isTargetProperty(JsonValue value) {
            return value.isDefined(INHERITED);
        }
    }
}
