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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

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
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the SMS REST providers: holds the schema of one service (or sub-schema) and answers the
 * {@code schema}, {@code template} and {@code getType} actions from it.
 */
public abstract class SmsResourceProvider implements Describable<ApiDescription, Request> {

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
    static final LocalizableString GET_TYPE_DESCRIPTION =
            new LocalizableString(API_DESCRIPTOR + "action.getType.description", SmsResourceProvider.class);

    private static final String PROPERTIES = "properties";

    private final Logger logger = LoggerFactory.getLogger(SmsResourceProvider.class);

    /** The schema whose configurations this provider serves. */
    protected final ServiceSchema schema;
    /** The top-level schema of the service (the schema itself when it is top level). */
    protected final ServiceSchema rootSchema;
    /** Whether the configurations are global or per realm. */
    protected final SchemaType type;
    /** The sub-schemas leading from the service's top-level config down to {@link #schema}. */
    protected final List<ServiceSchema> subSchemaPath;
    /** The path segment of this provider's route, or null. */
    protected final String uriPath;
    /** Whether the service name is the instance name. */
    protected final boolean serviceHasInstanceName;
    /** Converts between SMS attribute maps and JSON. */
    protected final SmsJsonConverter converter;
    /** Gives the service's i18n bundles. */
    protected final AMResourceBundleCache resourceBundleCache;
    /** Locale used when the request names none. */
    protected final Locale defaultLocale;
    /** The name of the service. */
    protected final String serviceName;
    /** Finds the data store of a configuration. */
    protected final DataStoreLookup dataStoreLookup;

    private volatile ApiDescription description;

    SmsResourceProvider(ServiceSchema schema, SchemaType type, List<ServiceSchema> subSchemaPath, String uriPath,
            boolean serviceHasInstanceName, SmsJsonConverter converter, AMResourceBundleCache resourceBundleCache,
            Locale defaultLocale, ServiceSchema rootSchema, DataStoreLookup dataStoreLookup) {
        this.schema = schema;
        this.rootSchema = rootSchema == null ? schema : rootSchema;
        this.type = type;
        this.subSchemaPath = subSchemaPath;
        this.uriPath = uriPath;
        this.serviceHasInstanceName = serviceHasInstanceName;
        this.converter = converter;
        this.resourceBundleCache = resourceBundleCache;
        this.defaultLocale = defaultLocale;
        this.serviceName = schema.getServiceName();
        this.dataStoreLookup = dataStoreLookup;
    }

    /**
     * Returns the JSON schema of the configurations.
     *
     * @param context The request context; its locale picks the titles.
     * @return The schema.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> schema(Context context) {
        return Responses.newActionResponse(createSchema(Optional.of(context))).asPromise();
    }

    /**
     * Returns a new configuration holding the schema's default values.
     *
     * @return The template.
     */
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> template() {
        return Responses.newActionResponse(createTemplate()).asPromise();
    }

    /**
     * Returns the type of the configurations: {@code {_id, name, collection}}.
     *
     * @param context The request context.
     * @return The type.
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

    /**
     * The type of the configurations: the id of the type, its localised name and whether it is a collection.
     *
     * @param context The request context.
     * @return {@code {_id, name, collection}}.
     * @throws SSOException If the caller's token is invalid.
     * @throws SMSException If the schema cannot be read.
     */
    protected JsonValue getTypeValue(Context context) throws SSOException, SMSException {
        ServiceSchema named = StringUtils.isNotEmpty(schema.getI18NKey()) ? schema : rootSchema;
        String name = translate(named, named.getI18NKey(), getLocale(Optional.ofNullable(context)));
        return json(object(
                field("_id", getTypeId()),
                field("name", name == null ? getTypeId() : name),
                field("collection", schema.supportsMultipleConfigurations())));
    }

    /**
     * Builds the JSON schema of the configurations from the attribute schemas.
     *
     * @param context The request context, if any; its locale picks the titles.
     * @return The JSON schema.
     */
    JsonValue createSchema(Optional<Context> context) {
        JsonValue result = json(object(field("type", "object")));
        addAttributeSchema(result, "/" + PROPERTIES + "/", schema, context);
        return result;
    }

    /**
     * Adds one property per attribute of {@code schemas} that the UI shows (one with an i18n key), at
     * {@code path + resourceName}, or inside its section object when the converter puts it in a section.
     *
     * @param result The schema being built.
     * @param path The pointer prefix of the properties, ending with "/".
     * @param schemas The schema whose attributes are added.
     * @param context The request context, if any.
     */
    protected void addAttributeSchema(JsonValue result, String path, ServiceSchema schemas, Optional<Context> context) {
        Locale locale = getLocale(context);
        Map<String, String> sections = converter.getAttributeNameToSection();
        List<String> sectionOrder = new ArrayList<>();
        int order = 0;
        for (AttributeSchema attribute : schemas.getAttributeSchemas()) {
            String key = attribute.getI18NKey();
            String resourceName = attribute.getResourceName() == null ? attribute.getName()
                    : attribute.getResourceName();
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            String section = sections == null ? null : sections.get(attribute.getName());
            String propertyPath = path;
            if (section != null) {
                String sectionPath = path + section;
                if (!sectionOrder.contains(section)) {
                    sectionOrder.add(section);
                    String title = translate(schemas, "section." + section, locale);
                    result.putPermissive(new JsonPointer(sectionPath), object(
                            field("type", "object"),
                            field("title", title == null ? section : title),
                            field("propertyOrder", sectionOrder.size() - 1),
                            field(PROPERTIES, object())));
                }
                propertyPath = sectionPath + "/" + PROPERTIES + "/";
            }
            String title = translate(schemas, key, locale);
            String help = translate(schemas, key + ".help", locale);
            JsonValue property = json(object(
                    field("title", title == null ? key : title),
                    field("description", help == null ? "" : help),
                    field("propertyOrder", order++),
                    field("required", !attribute.isOptional())));
            addType(property, attribute);
            result.putPermissive(new JsonPointer(propertyPath + resourceName), property.getObject());
        }
    }

    private void addType(JsonValue property, AttributeSchema attribute) {
        String[] choices = attribute.getChoiceValues();
        boolean hasChoices = choices != null && choices.length > 0;
        AttributeSchema.Type attributeType = attribute.getType();
        if (attributeType == AttributeSchema.Type.LIST || attributeType == AttributeSchema.Type.MULTIPLE_CHOICE) {
            JsonValue items = json(object(field("type", itemType(attribute))));
            if (hasChoices) {
                items.put("enum", Arrays.asList(choices));
            }
            property.put("type", "array");
            property.put("items", items.getObject());
        } else {
            property.put("type", itemType(attribute));
            if (hasChoices) {
                property.put("enum", Arrays.asList(choices));
            }
            if (attribute.getSyntax() == AttributeSchema.Syntax.PASSWORD) {
                property.put("format", "password");
            }
        }
        property.put("exampleValue", "");
    }

    private String itemType(AttributeSchema attribute) {
        switch (attribute.getSyntax()) {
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

    /**
     * Builds a new configuration from the default values of the schema's attributes.
     *
     * @return The template.
     */
    protected JsonValue createTemplate() {
        return converter.toJson(schema.getAttributeDefaults(), false);
    }

    /**
     * The localised name of the configuration type, for API descriptors.
     *
     * @return The name.
     */
    protected LocalizableString getI18NName() {
        ServiceSchema named = StringUtils.isNotEmpty(schema.getI18NKey()) ? schema : rootSchema;
        return localizable(named, named.getI18NKey());
    }

    /**
     * The localised description of a schema, for API descriptors.
     *
     * @param i18nKey The schema's i18n key.
     * @return The description.
     */
    protected LocalizableString getSchemaDescription(String i18nKey) {
        return localizable(rootSchema, i18nKey + ".help");
    }

    /**
     * The path parameters of the route, for API descriptors: none beyond the resource id.
     *
     * @return The parameters.
     */
    protected Parameter[] getParameters() {
        return new Parameter[0];
    }

    /**
     * Describes this provider's resource.
     *
     * @param schema The schema of the resource.
     * @return The resource description builder.
     */
    protected Resource.Builder getResourceDescriptor(ServiceSchema schema) {
        return Resource.resource()
                .title(getI18NName())
                .description(getSchemaDescription(schema.getI18NKey()))
                .mvccSupported(false)
                .resourceSchema(Schema.schema().schema(createSchema(Optional.empty())).build())
                .action(Action.action().name("schema").description(SCHEMA_DESCRIPTION).build())
                .action(Action.action().name("template").description(TEMPLATE_DESCRIPTION).build())
                .action(Action.action().name("getType").description(GET_TYPE_DESCRIPTION).build());
    }

    @Override
    public ApiDescription api(ApiProducer<ApiDescription> producer) {
        if (description == null) {
            description = ApiDescription.apiDescription()
                    .id(serviceName)
                    .version("v")
                    .paths(Paths.paths()
                            .put("", VersionedPath.versionedPath()
                                    .put(VersionedPath.UNVERSIONED, getResourceDescriptor(schema).build())
                                    .build())
                            .build())
                    .build();
        }
        return description;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        return api(null);
    }

    @Override
    public void addDescriptorListener(Describable.Listener listener) {
        // the description is built from the schema, which does not change while the provider lives
    }

    @Override
    public void removeDescriptorListener(Describable.Listener listener) {
        // see addDescriptorListener
    }

    private String getTypeId() {
        if (uriPath != null) {
            return uriPath;
        }
        if (StringUtils.isNotEmpty(schema.getResourceName())) {
            return schema.getResourceName();
        }
        return StringUtils.isNotEmpty(schema.getName()) ? schema.getName() : serviceName;
    }

    private Locale getLocale(Optional<Context> context) {
        return context.filter(c -> c.containsContext(LocaleContext.class))
                .map(c -> c.asContext(LocaleContext.class).getLocale())
                .orElse(defaultLocale);
    }

    private String bundleName(ServiceSchema owner) {
        return StringUtils.isNotEmpty(owner.getI18NFileName()) ? owner.getI18NFileName() : rootSchema.getI18NFileName();
    }

    private String translate(ServiceSchema owner, String key, Locale locale) {
        String bundle = bundleName(owner);
        if (StringUtils.isEmpty(bundle) || StringUtils.isEmpty(key)) {
            return null;
        }
        try {
            ResourceBundle resources = resourceBundleCache.getResBundle(bundle, locale);
            return resources.containsKey(key) ? resources.getString(key) : null;
        } catch (MissingResourceException e) {
            logger.debug("No bundle {} for {}", bundle, serviceName);
            return null;
        }
    }

    private LocalizableString localizable(ServiceSchema owner, String key) {
        String bundle = bundleName(owner);
        if (StringUtils.isEmpty(bundle) || StringUtils.isEmpty(key)) {
            return new LocalizableString(serviceName);
        }
        return new LocalizableString(LocalizableString.TRANSLATION_KEY_PREFIX + bundle + "#" + key, getClass());
    }
}
