package org.braledex.openam.core.rest.sms;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.iplanet.sso.SSOException;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.braledex.api.annotations.Operation;
import org.braledex.api.models.Action;
import org.braledex.api.models.ApiDescription;
import org.braledex.api.models.Parameter;
import org.braledex.api.models.Paths;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.api.models.VersionedPath;
import org.braledex.http.ApiProducer;
import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.rest.resource.LocaleContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.i18n.LocalizableString;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the SMS providers: the schema of one service (or sub-schema) and the schema, template and getType actions.
 */
public abstract class SmsResourceProvider implements Describable<ApiDescription, Request> {

    /**
     * The descriptor keys below are this prefix plus a key, so each resolves as "bundle#key"
     * against this class's loader.
     */
    private static final String API_DESCRIPTOR = "i18n:api-descriptor/SmsResourceProvider#";
    /** Description of the schema action. */
    public static final LocalizableString SCHEMA_DESCRIPTION =
            new LocalizableString(API_DESCRIPTOR + "action.schema.description", SmsResourceProvider.class);
    /** Description of the template action. */
    public static final LocalizableString TEMPLATE_DESCRIPTION =
            new LocalizableString(API_DESCRIPTOR + "action.template.description", SmsResourceProvider.class);
    /** Description of the query operation. */
    public static final LocalizableString QUERY_DESCRIPTION =
            new LocalizableString(API_DESCRIPTOR + "query.description", SmsResourceProvider.class);
    private static final String PROPERTIES = "properties";

    private final Logger logger = LoggerFactory.getLogger(SmsResourceProvider.class);
    /** The schema of the configurations served. */
    protected final ServiceSchema schema;
    /** The service's top-level schema (the schema itself when it is top level). */
    protected final ServiceSchema rootSchema;
    /** Global or realm (organization) configurations. */
    protected final SchemaType type;
    /** The sub-schemas from the service's config down to {@link #schema}. */
    protected final List<ServiceSchema> subSchemaPath;
    /** The path segment of the route, or null. */
    protected final String uriPath;
    /** Converts between attribute maps and JSON. */
    protected final SmsJsonConverter converter;
    /** The i18n bundles. */
    protected final AMResourceBundleCache resourceBundleCache;
    /** The locale when the request names none. */
    protected final Locale defaultLocale;
    /** The service's name. */
    protected final String serviceName;
    /**
     * Built lazily by api(). volatile makes a finished description visible to other threads. Two
     * threads may both build it, and the last write is kept.
     */
    private volatile ApiDescription description;

    /** The instance-name flag and the data store lookup belong to the shared constructor shape; unused here. */
    SmsResourceProvider(ServiceSchema schema, SchemaType type, List<ServiceSchema> subSchemaPath, String uriPath,
            boolean serviceHasInstanceName, SmsJsonConverter converter, AMResourceBundleCache resourceBundleCache,
            Locale defaultLocale, ServiceSchema rootSchema, DataStoreLookup dataStoreLookup) {
        this.schema = schema;
        // A null root schema means the schema is itself the service's top-level schema.
        this.rootSchema = rootSchema == null ? schema : rootSchema;
        this.type = type;
        this.subSchemaPath = subSchemaPath;
        this.uriPath = uriPath;
        this.converter = converter;
        this.resourceBundleCache = resourceBundleCache;
        this.defaultLocale = defaultLocale;
        this.serviceName = schema.getServiceName();
    }

    /**
     * Answers the JSON schema of the configurations, titled in the request's locale.
     *
     * @param context the request context, whose locale (else the default) is used.
     * @return a promise of the action response holding the JSON schema.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> schema(Context context) {
        // The context must not be null here, because Optional.of rejects null. getTypeValue uses
        // ofNullable and tolerates it.
        return Responses.newActionResponse(createSchema(Optional.of(context))).asPromise();
    }

    /**
     * Answers a new configuration holding the attributes' default values.
     *
     * @return a promise of the action response holding the template.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> template() {
        return Responses.newActionResponse(createTemplate()).asPromise();
    }

    /**
     * Answers the type of the configurations, see {@link #getTypeValue(Context)}.
     *
     * @param context the request context, whose locale names the type.
     * @return a promise of the action response holding the type, or a 500 when the schema cannot be read.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> getType(Context context) {
        try {
            return Responses.newActionResponse(getTypeValue(context)).asPromise();
        } catch (SSOException | SMSException e) {
            logger.warn("Unable to read the type of {}", serviceName, e);
            return new InternalServerErrorException("Unable to read SMS schema: " + e.getMessage()).asPromise();
        }
    }

    /** The type as {@code {_id, name, collection}}: its id, localised name and whether it is a collection. */
    protected JsonValue getTypeValue(Context context) throws SSOException, SMSException {
        // A sub-schema with no i18n key of its own takes its title from the root schema.
        ServiceSchema named = titled();
        // With no translation, the name falls back to the type id, so "name" is never null.
        String name = translate(named, named.getI18NKey(), getLocale(Optional.ofNullable(context)));
        return json(object(field("_id", getTypeId()), field("name", name == null ? getTypeId() : name),
                field("collection", schema.supportsMultipleConfigurations())));
    }

    /** The JSON schema built from the attribute schemas. */
    JsonValue createSchema(Optional<Context> context) {
        JsonValue result = json(object(field("type", "object")));
        // Each attribute lands at /properties/<resourceName>, or at
        // /properties/<section>/properties/<resourceName> when it belongs to a section.
        addAttributeSchema(result, "/" + PROPERTIES + "/", schema, context);
        return result;
    }

    /**
     * Adds a property at {@code path + resourceName} (inside its section's object, if any) for each attribute with
     * an i18n key, marked required unless optional.
     */
    protected void addAttributeSchema(JsonValue result, String path, ServiceSchema schemas, Optional<Context> context) {
        Locale locale = getLocale(context);
        Map<String, String> sections = converter.getAttributeNameToSection();
        Set<String> sectionsAdded = new HashSet<>();
        // One counter runs across all attributes, sectioned or not. For attributes a (section s),
        // b (none) and c (s), the orders are 0, 1 and 2, so s holds orders 0 and 2.
        int order = 0;
        for (AttributeSchema attribute : schemas.getAttributeSchemas()) {
            String key = attribute.getI18NKey();
            // Attributes without an i18n key are left out of the schema entirely.
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            String section = sections.get(attribute.getName());
            String propertyPath = path;
            if (section != null) {
                // add is true only the first time a section is seen, so each section object is
                // created once. Its propertyOrder is the count of sections seen before it: 0, 1, 2
                // and so on.
                if (sectionsAdded.add(section)) {
                    String title = translate(schemas, "section." + section, locale);
                    // putPermissive creates any missing parent objects along the pointer.
                    result.putPermissive(new JsonPointer(path + section), object(field("type", "object"),
                            field("title", title == null ? section : title),
                            field("propertyOrder", sectionsAdded.size() - 1), field(PROPERTIES, object())));
                }
                propertyPath = path + section + "/" + PROPERTIES + "/";
            }
            String title = translate(schemas, key, locale);
            // Help text is looked up under the attribute key plus ".help". A missing one becomes
            // an empty description.
            String help = translate(schemas, key + ".help", locale);
            JsonValue property = json(object(field("title", title == null ? key : title),
                    field("description", help == null ? "" : help), field("propertyOrder", order++),
                    field("required", !attribute.isOptional())));
            addType(property, attribute);
            result.putPermissive(new JsonPointer(propertyPath + attribute.getResourceName()), property.getObject());
        }
    }

    /**
     * A multi-valued attribute becomes an array, and its type and enum go on "items". format and
     * exampleValue always stay on the outer property.
     */
    private void addType(JsonValue property, AttributeSchema attribute) {
        List<String> choices = Arrays.asList(attribute.getChoiceValues());
        JsonValue target = property;
        if (!attribute.getType().isSingle()) {
            property.put("type", "array");
            property.put("items", object());
            target = property.get("items");
        }
        target.put("type", jsonType(attribute.getSyntax()));
        if (!choices.isEmpty()) {
            target.put("enum", choices);
        }
        if (attribute.getSyntax() == AttributeSchema.Syntax.PASSWORD) {
            property.put("format", "password");
        }
        property.put("exampleValue", "");
    }

    /**
     * NUMBER maps to "integer" and DECIMAL to "number". Any syntax not listed, PASSWORD included,
     * is a string.
     */
    private static String jsonType(AttributeSchema.Syntax syntax) {
        switch (syntax) {
        case BOOLEAN:
            return "boolean";
        case NUMBER:
            return "integer";
        case DECIMAL:
            return "number";
        case JSON:
            return "object";
        default:
            return "string";
        }
    }

    /** A new configuration from the attributes' default values. */
    protected JsonValue createTemplate() {
        return converter.toJson(schema.getAttributeDefaults(), false);
    }

    /** The localised name of the type, for API descriptors. */
    protected LocalizableString getI18NName() {
        // The same titled schema supplies both the bundle and the key, as in getTypeValue.
        return localizable(titled(), titled().getI18NKey());
    }

    /** The localised description of a schema, for API descriptors. */
    protected LocalizableString getSchemaDescription(String i18nKey) {
        // Descriptions always come from the root schema's bundle, whichever schema owns the key.
        return localizable(rootSchema, i18nKey + ".help");
    }

    /** The route's path parameters besides the id: none. */
    protected Parameter[] getParameters() {
        // Subclasses whose route has path parameters override this. The default is an empty array,
        // never null.
        return new Parameter[0];
    }

    /** Describes the resource for API descriptors. */
    protected Resource.Builder getResourceDescriptor(ServiceSchema schema) {
        // The schema is built with no context, so descriptor titles use the default locale.
        return Resource.resource()
                .title(getI18NName())
                .description(getSchemaDescription(schema.getI18NKey()))
                .mvccSupported(false)
                .resourceSchema(Schema.schema().schema(createSchema(Optional.empty())).build())
                .action(Action.action().name("schema").description(SCHEMA_DESCRIPTION).build())
                .action(Action.action().name("template").description(TEMPLATE_DESCRIPTION).build());
    }

    @Override
    public ApiDescription api(ApiProducer<ApiDescription> producer) {
        if (description == null) {
            description = ApiDescription.apiDescription().id(serviceName).version("v")
                    .paths(Paths.paths().put("", VersionedPath.versionedPath()
                            .put(VersionedPath.UNVERSIONED, getResourceDescriptor(schema).build()).build()).build())
                    .build();
        }
        return description;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        // The context and request are ignored, so every request gets the same cached description.
        return api(null);
    }

    @Override
    public void addDescriptorListener(Describable.Listener listener) {
        // the description follows the schema, which does not change
    }

    @Override
    public void removeDescriptorListener(Describable.Listener listener) {
        // see addDescriptorListener
    }

    private ServiceSchema titled() {
        return StringUtils.isNotEmpty(schema.getI18NKey()) ? schema : rootSchema;
    }

    private String getTypeId() {
        // The route's path segment wins over the schema's resource name. The same id is used for
        // "_id" and the type's "_id".
        return uriPath != null ? uriPath : schema.getResourceName();
    }

    private Locale getLocale(Optional<Context> context) {
        // Falls back to the default locale for an empty Optional or a context with no
        // LocaleContext.
        return context.filter(c -> c.containsContext(LocaleContext.class))
                .map(c -> c.asContext(LocaleContext.class).getLocale())
                .orElse(defaultLocale);
    }

    private String bundleName(ServiceSchema owner) {
        // A schema without its own i18n file borrows the root schema's file.
        return StringUtils.isNotEmpty(owner.getI18NFileName()) ? owner.getI18NFileName() : rootSchema.getI18NFileName();
    }

    private String translate(ServiceSchema owner, String key, Locale locale) {
        String bundle = bundleName(owner);
        // A null result tells callers to fall back to the raw key or id.
        if (StringUtils.isEmpty(bundle) || StringUtils.isEmpty(key)) {
            return null;
        }
        try {
            ResourceBundle resources = resourceBundleCache.getResBundle(bundle, locale);
            // containsKey avoids getString throwing for a missing key. The catch covers a missing
            // bundle, which is only logged at debug.
            return resources.containsKey(key) ? resources.getString(key) : null;
        } catch (MissingResourceException e) {
            logger.debug("No bundle {} for {}", bundle, serviceName);
            return null;
        }
    }

    private LocalizableString localizable(ServiceSchema owner, String key) {
        String bundle = bundleName(owner);
        // With no bundle or key, the plain service name is the text.
        return StringUtils.isEmpty(bundle) || StringUtils.isEmpty(key) ? new LocalizableString(serviceName)
                : new LocalizableString("i18n:" + bundle + "#" + key, getClass());
    }

    /**
     * Runs one SMS operation: SMS and SSO failures become a 500, JSON conversion failures a 400.
     */
    protected <T> Promise<T, ResourceException> call(String operation, String id, SmsCall<T> call) {
        // Checked SMS and SSO failures become a 500 and JsonException a 400. A ResourceException
        // thrown by the call, such as a 404 or 412, passes through unchanged. Any other unchecked
        // exception escapes this method rather than failing the promise.
        try {
            return Promises.newResultPromise(call.run());
        } catch (SMSException | SSOException e) {
            logger.warn("Unable to {} SMS config {} of {}", operation, id, serviceName, e);
            return new InternalServerErrorException("Unable to " + operation + " SMS config: " + e.getMessage())
                    .asPromise();
        } catch (JsonException e) {
            return new BadRequestException(e.getMessage(), e).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /** One SMS operation. */
    @FunctionalInterface
    protected interface SmsCall<T> {
        T run() throws SMSException, SSOException, ResourceException;
    }
}
