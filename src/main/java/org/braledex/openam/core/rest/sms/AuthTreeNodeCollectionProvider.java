/*
 * Exposes one auth tree node type's service configuration as an SMS-backed REST collection, adding
 * node-specific behaviour on top of the parent collection provider. When a node is read, a
 * computed "_outcomes" list is added; when content is written, that field is stripped before the
 * rest is turned into service attributes. Both that list and the "listOutcomes" action come from
 * the node factory's outcome provider, looked up for the request realm and this schema's service
 * name, with the node configuration as input. The getType action adds the node type's tags and
 * localized help text. Generated schemas gather required attributes into one top-level "required"
 * list.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceSchema;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.enums.QueryType;
import org.braledex.api.models.Action;
import org.braledex.api.models.Items;
import org.braledex.api.models.Query;
import org.braledex.api.models.Resource;
import org.braledex.api.models.Schema;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.rest.DescriptorUtils;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.LocaleContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.i18n.LocalizableString;
import org.braledex.util.i18n.PreferredLocales;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a RESTful collection API for auth tree nodes.
 */
@CollectionProvider(details = @Handler(mvccSupported = false))
public class AuthTreeNodeCollectionProvider extends SmsCollectionProvider {
    /**
     * Key of the node outcomes in the node JSON content.
     */
    public static final String OUTCOMES = "_outcomes";

    /**
     * Keys that getType adds to the parent's type description: "tags" holds the node factory's
     * tags for this service, and "help" holds the localized node help text.
     */
    private static final String TAGS_PROPERTY = "tags";
    private static final String HELP_PROPERTY = "help";

    private final Logger debug = LoggerFactory.getLogger(AuthTreeNodeCollectionProvider.class);
    /**
     * Supplies both the tags and the outcome provider for the node type.
     */
    private final NodeFactory nodeFactory;
    /**
     * Turns each outcome returned by the outcome provider into a JSON entry for "_outcomes" and
     * for listOutcomes responses.
     */
    private final OutcomeJsonConverter outcomeConverter;

    @Inject
    AuthTreeNodeCollectionProvider(@Assisted SmsJsonConverter converter,
            @Assisted("schema") ServiceSchema schema,
            @Assisted SchemaType type,
            @Assisted("rootSchema") ServiceSchema rootServiceSchema,
            @Assisted List<ServiceSchema> subSchemaPath,
            @Assisted String uriPath,
            @Assisted boolean serviceHasInstanceName,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale,
            SmsJsonConverterFactory converterFactory,
            NodeFactory nodeFactory,
            OutcomeJsonConverter outcomeConverter,
            DataStoreLookup dataStoreLookup) {
        super(converter, schema, type, rootServiceSchema, subSchemaPath, uriPath, serviceHasInstanceName,
                resourceBundleCache, defaultLocale, converterFactory, dataStoreLookup);
        this.nodeFactory = nodeFactory;
        this.outcomeConverter = outcomeConverter;
    }

    @Override
    protected Resource.Builder getResourceDescriptor(ServiceSchema schema) {
        // The descriptor declares the schema and template actions as well as listOutcomes, and its
        // request and response schemas are read from a JSON resource that sits beside this class.
        Items.Builder items = getItemsDescriptor();
        return Resource.resource()
                .title(getI18NName())
                .description(getSchemaDescription(schema.getI18NKey()))
                .parameters(getParameters())
                .mvccSupported(false)
                .items(items.build())
                .resourceSchema(Schema.schema()
                        .schema(createSchema(Optional.empty()))
                        .build())
                .query(Query.query()
                        .type(QueryType.FILTER)
                        .description(QUERY_DESCRIPTION)
                        .queryableFields()
                        .build())
                .action(Action.action()
                        .name("schema")
                        .description(SCHEMA_DESCRIPTION)
                        .build())
                .action(Action.action()
                        .name("template")
                        .description(TEMPLATE_DESCRIPTION)
                        .build())
                .action(Action.action()
                        .name("listOutcomes")
                        .description(localString("listOutcomes.description"))
                        .request(Schema.schema()
                                .schema(JsonValue.json(JsonValue.object(
                                        JsonValue.field("type", "object"),
                                        JsonValue.field("title", localString("listOutcomes.request.title")),
                                        JsonValue.field("description",
                                                localString("listOutcomes.request.description")))))
                                .build())
                        .response(DescriptorUtils.fromResource("AuthTreeNodeCollectionProvider.listOutcomes.schema.json",
                                getClass()))
                        .build());
    }

    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> listOutcomes(Context context, ActionRequest request) {
        // The request body is treated as the node configuration, so outcomes can be computed for
        // config that has not been saved. Results use the request's preferred locales.
        try {
            return Responses.newActionResponse(
                    JsonValue.json(getOutcomes(context, request.getPreferredLocales(), request.getContent())))
                    .asPromise();
        } catch (InternalServerErrorException e) {
            // A failure to compute outcomes becomes a failed promise rather than a thrown
            // exception.
            return e.asPromise();
        }

    }

    @Override
    @org.braledex.api.annotations.Action(operationDescription = @Operation)
    public Promise<ActionResponse, ResourceException> getType(Context context) {
        // Tags are always added to a successful parent result. Help text is read from the schema's
        // i18n bundle in the request's locale, using the key "nodeHelp".
        return super.getType(context)
                .thenOnResult(result -> {
                    List<String> tags = nodeFactory.getTags(serviceName);
                    result.getJsonContent().put(TAGS_PROPERTY, tags);

                    try {
                        result.getJsonContent().put(HELP_PROPERTY,
                                resourceBundleCache
                                        .getResBundle(schema.getI18NFileName(),
                                                      context.asContext(LocaleContext.class).getLocale())
                                        .getString("nodeHelp"));
                    } catch (MissingResourceException e) {
                        // A missing help key is only traced, so the type response still succeeds
                        // without a "help" field.
                        debug.trace("Unable to find node help message for node {}", serviceName);
                    }
                });
    }

    @Override
    protected void addAttributeSchema(JsonValue result, String path, ServiceSchema schemas, Optional<Context> context) {
        // The parent fills in the per-property schema first, and that schema is then rewritten
        // here.
        super.addAttributeSchema(result, path, schemas, context);
        List<String> allAttributes = schemas.getAttributeSchemas().stream()
                .map(AttributeSchema::getResourceName)
                .collect(Collectors.toList());

        List<String> required = schemas.getAttributeSchemas().stream()
                .filter(this::isRequired)
                .map(AttributeSchema::getResourceName)
                .collect(Collectors.toList());

        // Example: attribute a is optional and attribute b is visible, has an i18n key and is not
        // optional. This gives "required": ["b"], and then both properties/a/required and
        // properties/b/required are removed, so the top-level list is the only record of which
        // attributes are required.
        result.add("required", required);
        allAttributes.forEach(
                attribute -> result.remove(new JsonPointer(String.format("properties/%s/required", attribute))));
    }

    @Override
    protected JsonValue getJsonValue(String resourceId, String realm, ServiceConfig config, Context context,
            String authModuleResourceName, boolean autoCreatedAuthModule)
            throws InternalServerErrorException {
        // Outcomes are computed from the JSON the parent just built. Only the context's single
        // locale is used, not a list of preferred locales.
        JsonValue result = super.getJsonValue(resourceId, realm, config, context, authModuleResourceName,
                autoCreatedAuthModule);
        result.put(OUTCOMES, getOutcomes(context,
                new PreferredLocales(Collections.singletonList(context.asContext(LocaleContext.class).getLocale())),
                result));
        return result;
    }

    @Override
    protected Map<String, Set<String>> getAttributesFromContent(String realm, JsonValue content)
            throws BadRequestException, InternalServerErrorException {
        // The content is cloned so the caller's JSON keeps "_outcomes". The field is removed
        // because it is computed rather than stored, and the parent would otherwise try to convert
        // it into an attribute.
        JsonValue modifiedContent = content.clone();
        modifiedContent.remove(OUTCOMES);
        return super.getAttributesFromContent(realm, modifiedContent);
    }

    private boolean isRequired(AttributeSchema schema) {
        // An attribute counts as required only when it is shown in the config UI, has a non-null,
        // non-empty i18n key and is not marked optional.
        return !schema.isHiddenInConfigUI() && !StringUtils.isEmpty(schema.getI18NKey()) && !schema.isOptional();
    }

    /**
     * Keys resolve in the api-descriptor bundle named after this class, relative to this class.
     */
    private LocalizableString localString(String key) {
        return new LocalizableString(
                "i18n:api-descriptor/AuthTreeNodeCollectionProvider#" + key, getClass());
    }

    private List<Object> getOutcomes(Context context, PreferredLocales preferredLocales, JsonValue nodeConfig)
            throws InternalServerErrorException {
        try {
            // The realm comes from the request's RealmContext, and the schema's service name
            // identifies the node type.
            OutcomeProvider provider = nodeFactory
                    .getOutcomeProvider(context.asContext(RealmContext.class).getRealm(), schema.getServiceName());
            return provider.getOutcomes(preferredLocales, nodeConfig)
                    .stream()
                    .map(outcomeConverter::toJson)
                    .collect(Collectors.toList());
        } catch (NodeProcessException | RuntimeException e) {
            // Both NodeProcessException and any runtime failure are logged and wrapped as a 500
            // error, so listOutcomes and getJsonValue each deal with a single checked exception
            // type.
            debug.error("The node outcomes cannot be fetched", e);
            throw new InternalServerErrorException(e);
        }
    }
}
