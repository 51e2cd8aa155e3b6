/*
 * Serves page-node configuration as an auth tree node collection while changing the shape of its
 * nodes property: the store keeps each child node as a string, while REST clients read and send
 * JSON objects. Reads pass the parent's JSON through PageNode.ChildNodeConfig to turn each string
 * into an object. Writes do the reverse before handing the content to the parent. Both directions
 * work on copies, so the values passed in stay unchanged. The JSON schema comes from a bundled
 * resource, and a new instance starts with an empty nodes array.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.models.Schema;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.openam.auth.nodes.framework.PageNode;
import org.braledex.openam.auth.trees.engine.NodeFactory;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.rest.DescriptorUtils;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AuthTreeNodeCollectionProvider to handle converting the nodes property
 * to and from JSON objects and SMS strings.
 */
@CollectionProvider(details = @Handler(
        mvccSupported = false))
public class PageNodesCollectionProvider extends AuthTreeNodeCollectionProvider {

    private final Logger debug = LoggerFactory.getLogger(PageNodesCollectionProvider.class);

    private static final String NODES_KEY = "nodes";
    private static String SCHEMA = "PageNodesCollectionProvider.schema.json";
    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static final Schema jsonSchema = DescriptorUtils.fromResource(SCHEMA, PageNodesCollectionProvider.class);

    /**
     * Constructs a new PageNodesCollectionProvider.
     *
     * @param schema                The Schema bean.
     * @param rootServiceSchema     The schema bean for the root node in the tree.
     * @param converterFactory      An instance of the JsonConverter factory.
     * @param resourceBundleCache   An instance of the resource bundle cache.
     * @param defaultLocale         The default locale.
     * @param nodeFactory           Node factory for getting node details.
     * @param outcomeJsonConverter Converter for node outcomes.
     * @param dataStoreLookup An instance of {@link DataStoreLookup}.
     */
    @Inject
    public PageNodesCollectionProvider(@Assisted("schema") ServiceSchema schema,
                                        @Assisted("rootSchema") ServiceSchema rootServiceSchema,
                                        SmsJsonConverterFactory converterFactory,
                                        @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
                                        @Named("DefaultLocale") Locale defaultLocale,
                                        NodeFactory nodeFactory,
                                        OutcomeJsonConverter outcomeJsonConverter,
                                        DataStoreLookup dataStoreLookup) {
        // Builds its own converter from the schema and passes a fixed organization schema type, a
        // one-element sub-schema path holding the same schema, and the resource name PageNode.
        super(converterFactory.create(schema, false), schema, SchemaType.ORGANIZATION, rootServiceSchema,
                Arrays.asList(schema), "PageNode", true, resourceBundleCache, defaultLocale, converterFactory,
                nodeFactory, outcomeJsonConverter, dataStoreLookup);
    }

    @Override
    protected JsonValue getJsonValue(String configName, String realmName, ServiceConfig serviceConfig,
            Context context, String jsonPath, boolean autoCreated) throws InternalServerErrorException {
        // The parent produces the JSON with nodes still as a list of strings, which is then
        // rewritten below.
        JsonValue fromSms = super.getJsonValue(configName, realmName, serviceConfig, context, jsonPath, autoCreated);

        JsonValue nodes = JsonValue.json(JsonValue.array());
        // Each stored string is parsed by ChildNodeConfig and replaced by its JSON object form,
        // keeping the stored order.
        for (String configString : fromSms.get(NODES_KEY).asList(String.class)) {
            nodes.add(new PageNode.ChildNodeConfig(configString).asJson().getObject());
        }

        // The replacement goes into a copy, so the parent's value is not modified.
        return fromSms.copy().put(NODES_KEY, nodes.getObject() );
    }

    @Override
    protected Map<String, Set<String>> getAttributesFromContent(String realmName, JsonValue content)
            throws BadRequestException, InternalServerErrorException {
        List<String> nodes = new ArrayList<>();
        for (JsonValue node : content.get(NODES_KEY)) {
            // Each JSON node is turned back into the string form the store keeps; this is the
            // reverse of the read path.
            nodes.add(new PageNode.ChildNodeConfig(node).toString());
        }
        // The parent validates and converts a copy in which nodes is a list of strings, leaving
        // the caller's content as sent.
        return super.getAttributesFromContent(realmName, content.copy().put(NODES_KEY, nodes));
    }

    @Override
    JsonValue createSchema(Optional<Context> context) {
        // Returns the schema from the bundled resource instead of one derived from the service
        // schema.
        return jsonSchema.getSchema();
    }

    @Override
    protected JsonValue createTemplate() {
        // A new page node starts with no child nodes.
        return JsonValue.json(JsonValue.object(
                JsonValue.field(NODES_KEY, JsonValue.array())
        ));
    }
}
