/*
 * Exposes global data store configurations as a REST collection, adding checks and side effects
 * around the create, update and delete operations inherited from SmsCollectionProvider. Create and
 * update first convert the JSON body to an attribute map, require the connection fields, and open
 * an LDAP connection to each server URL; a failed connection rejects the request as bad before the
 * parent operation runs. After a successful create or update, the schema files listed in the
 * schemaNames bundle are read from the servlet context, tag-swapped and applied as LDIF over a
 * connection from DataStoreService. Create also adds root realm service configs in the new store.
 * Update and delete are refused with a forbidden error while any realm's data store service config
 * lists the store's id.
 */
package org.braledex.openam.core.rest.sms;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.setup.ServicesDefaultValues;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.OrganizationAlreadyExistsException;
import com.sun.identity.sm.SMSEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceSchema;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Update;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.guice.ServletContextCache;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.ldap.LDAPRequests;
import org.braledex.openam.ldap.LDAPURL;
import org.braledex.openam.ldap.LDAPUtils;
import org.braledex.openam.ldap.LdifUtils;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.services.datastore.DataStoreService;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.RealmUtils;
import org.braledex.openam.utils.SchemaAttributeUtils;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.braledex.services.context.Context;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SmsCollectionProvider subclass which provides additional functionality for handling data store configurations.
 *
 * <p>This includes verifying the connection configuration, preventing updates and deletes for data stores still used
 * by realms, and updating the schema after successfully creating or updating a data store.</p>
 */
@CollectionProvider(details = @Handler(mvccSupported = false))
public class SmsGlobalDataStoreConfigProvider extends SmsCollectionProvider {

    /**
     * Both loggers use this class's name: debug carries the request-path messages, and logger
     * carries only the already-exists notice in ensureRootRealmStructureIsPresent.
     */
    private final Logger debug = LoggerFactory.getLogger(SmsGlobalDataStoreConfigProvider.class);
    private static final Logger logger = LoggerFactory.getLogger(SmsGlobalDataStoreConfigProvider.class);

    /**
     * Base name of the resource bundle whose dsSmsSchema property lists, separated by whitespace,
     * the schema files that loadSchema applies.
     */
    private static final String SCHEMA_NAMES_FILENAME = "schemaNames";
    private static final String DS_SMS_SCHEMA_PROPERTY = "dsSmsSchema";
    /**
     * Placeholders in the schema files, replaced in tagSwapSchema with the normalized organization
     * base and the database name read over the connection.
     */
    private static final String SM_CONFIG_ROOT_SUFFIX_TAG = "@SM_CONFIG_ROOT_SUFFIX@";
    private static final String DB_NAME_TAG = "@DB_NAME@";

    /**
     * Attribute names read from the converted request map to build and test the LDAP connection.
     */
    private static final String SERVER_URLS = "serverUrls";
    private static final String BIND_DN = "bindDN";
    private static final String BIND_PASSWORD = "bindPassword";
    private static final String USE_SSL = "useSsl";
    private static final String USE_START_TLS = "useStartTLS";

    /**
     * Keys a create request must contain. Update skips the bind password, because an empty one is
     * filled from the stored configuration first.
     */
    private static final List<String> REQUEST_PARAMETERS =
            Arrays.asList(SERVER_URLS, BIND_DN, BIND_PASSWORD);

    /**
     * Service and sub-configuration names under which getCurrentBindPassword finds the stored
     * entry for a data store.
     */
    private static final String DATA_STORE_SERVICE = "amDataStoreService";
    private static final String DATA_STORE_CONTAINER = "dataStoreContainer";
    /**
     * Organization config name read in each realm when searching for references to a data store.
     */
    public static final String DEFAULT = "default";
    private static final String FALSE = "false";
    private static final String TRUE = "true";

    /**
     * Also handed to the parent; kept here so the request body can be validated before the parent
     * sees it.
     */
    private final SmsJsonConverter converter;
    /**
     * Supplies the connection factory for a data store id when its schema is loaded after a
     * successful write.
     */
    private final DataStoreService dataStoreService;

    /**
     * Creates a SmsGlobalDataStoreConfigProvider.
     *
     * @param converter An SmsJsonConverter.
     * @param schema The service schema.
     * @param type The schema type.
     * @param rootServiceSchema The root service schema. This may be the same as the {@code schema} in any case
     *                          except when the {@code schema} references a single instance dynamic schema.
     * @param subSchemaPath If the {@code schema} is a sub-schema then this list contains the parent sub-schema
     *                      objects (in order starting from the top-most parent). If {@code schema} is not a
     *                      subschema then this should contain an empty list.
     * @param uriPath The URI path.
     * @param serviceHasInstanceName True if the service name is the instance name.
     * @param resourceBundleCache To get i18n information.
     * @param defaultLocale The default locale.
     * @param converterFactory To construct the appropriate SMS JSON converter.
     * @param dataStoreLookup To find corresponding data store instances for configurations.
     * @param dataStoreService To retrieve the connection factories used for loading the schema.
     */
    @Inject
    SmsGlobalDataStoreConfigProvider(@Assisted SmsJsonConverter converter,
            @Assisted("schema") ServiceSchema schema,
            @Assisted SchemaType type,
            @Assisted("rootSchema") ServiceSchema rootServiceSchema,
            @Assisted List<ServiceSchema> subSchemaPath,
            @Assisted String uriPath,
            @Assisted boolean serviceHasInstanceName,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale,
            SmsJsonConverterFactory converterFactory,
            DataStoreLookup dataStoreLookup,
            DataStoreService dataStoreService) {
        // Every argument except the data store service goes to the parent.
        super(converter, schema, type, rootServiceSchema, subSchemaPath, uriPath, serviceHasInstanceName,
                resourceBundleCache, defaultLocale, converterFactory, dataStoreLookup);
        this.converter = converter;
        this.dataStoreService = dataStoreService;
    }

    /**
     * Convert JSON into attribute-value map and validates the request before passing it on to super to create
     * the instance. If successful, update the data store's schema and ensure the root realm structure is present.
     *
     * @param context the context
     * @param request the request containing the new resource
     * @return a response containing the newly created resource, or a failure promise containing a ResourceException.
     */
    @Override
    @Create(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        // Validation and the connection test run before super.createInstance, so an invalid body
        // or an unreachable server leaves no configuration stored.
        try {
            final Map<String, Set<String>> attributes = converter.fromJson(request.getContent());
            // The id is resolved first, so a body with neither a new resource id nor '_id' fails
            // as a bad request before the field checks run.
            final DataStoreId dataStoreId = retrieveDataStoreId(request);

            validateCreateRequest(attributes);
            validateDataStoreConnection(attributes);

            final Promise<ResourceResponse, ResourceException> response = super.createInstance(context, request);
            // The schema and root realm steps run only when the parent's promise has already
            // completed with a result.
            if (response.isResult()) {
                final SSOToken token = context.asContext(SSOTokenContext.class).getCallerSSOToken();
                // The schema is applied before the root realm entries are created. A failure in
                // either step produces an internal error response even though the configuration
                // was already stored by the parent.
                loadSchema(dataStoreId);
                ensureRootRealmStructureIsPresent(dataStoreId, token);
            }
            return response;
        } catch (BadRequestException e) {
            debug.error("SmsGlobalDataStoreConfigProvider.createInstance: Creation request is invalid", e);
            return Promises.newExceptionPromise(e);
        } catch (IOException e) {
            debug.error("SmsGlobalDataStoreConfigProvider.createInstance: Unable to load SMS schema for data store", e);
            return Promises.newExceptionPromise(new InternalServerErrorException(e));
        }
    }

    /**
     * Validates the update request before passing it on to super to update the instance. If successful, updates
     * the data store's schema.
     *
     * @param context the context
     * @param resourceId the id of the resource to update, cannot be {@code null} or empty
     * @param request the request containing the details of the update
     * @return a response containing the updated resource (if applicable), or a failure promise containing a
     * ResourceException
     */
    @Override
    @Update(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        try {
            final Map<String, Set<String>> attributes = converter.fromJson(request.getContent());
            // An omitted or empty bind password means the stored one is kept. It is read from the
            // existing entry only so the connection test can bind; the request passed to the
            // parent is unchanged.
            if (CollectionUtils.isEmpty(attributes.get(BIND_PASSWORD))) {
                final String currentBindPassword = getCurrentBindPassword(context, resourceId);
                attributes.put(BIND_PASSWORD, CollectionUtils.asSet(currentBindPassword));
            }
            validateUpdateRequest(attributes);
            validateDataStoreConnection(attributes);

            final DataStoreId dataStoreId = DataStoreId.of(resourceId);
            // If a realm still references the store, the update becomes a forbidden error, and the
            // parent is called only when no realm does. For example, realm '/sub' listing 'ds1'
            // blocks an update of 'ds1'.
            final Promise<ResourceResponse, ResourceException> response = findAnyRealmReferencingDataStore(dataStoreId,
                    context)
                    .map(r -> createConstraintException(r, resourceId))
                    .orElseGet(() -> super.updateInstance(context, resourceId, request));

            // A forbidden or failed update yields an exception promise, so the schema is applied
            // only after an update that completed successfully.
            if (response.isResult()) {
                loadSchema(dataStoreId);
            }
            return response;
        } catch (BadRequestException e) {
            debug.error("SmsGlobalDataStoreConfigProvider.updateInstance: Update request is invalid", e);
            return Promises.newExceptionPromise(e);
        } catch (IOException e) {
            debug.error("SmsGlobalDataStoreConfigProvider.updateInstance: Unable to load SMS schema for data store", e);
            return Promises.newExceptionPromise(new InternalServerErrorException(e));
        } catch (SMSException | SSOException e) {
            debug.error("SmsGlobalDataStoreConfigProvider.updateInstance: " +
                    "Unable to retrieve data store instance - {}", e.getMessage(), e);
            return Promises.newExceptionPromise(new InternalServerErrorException("An unexpected error occurred", e));
        }
    }

    /**
     * Checks that the target data store is not being used by any realms before delegating to super.
     *
     * @param context the context
     * @param resourceId the id of the resource to delete, cannot be {@code null} or empty
     * @return a response containing the deleted resource (if applicable), or a failure promise containing a
     * ResourceException
     */
    @Override
    @Delete(operationDescription = @Operation)
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId) {
        try {
            // Uses the same reference check as update; the first matching realm's name is put into
            // the forbidden message.
            return findAnyRealmReferencingDataStore(DataStoreId.of(resourceId), context)
                    .map(realm -> createConstraintException(realm, resourceId))
                    .orElseGet(() -> super.deleteInstance(context, resourceId));
        } catch (SMSException | SSOException e) {
            debug.error("SmsGlobalDataStoreConfigProvider.deleteInstance: " +
                    "Error when checking realm-level DataStoreServices for any references to data store '{}' - {}",
                    resourceId, e.getMessage(), e);
            return Promises.newExceptionPromise(new InternalServerErrorException("An unexpected error occurred", e));
        }
    }

    /**
     * Creates the root realm organization config of three services using the given data store id.
     * The loop ends at the first OrganizationAlreadyExistsException, which is only logged, so
     * later services in the array are not attempted. Other SMS or SSO failures become an internal
     * server error.
     */
    private void ensureRootRealmStructureIsPresent(DataStoreId dataStoreId, SSOToken token)
            throws InternalServerErrorException {
        try {
            final String[] services = {
                    "sunEntitlementService", "sunEntitlementIndexes", "AgentService"
            };
            for (String service : services) {
                //Create a ServiceConfigManager for this service
                ServiceConfigManager serviceConfigManager = new ServiceConfigManager(service, token);
                //Create the root realm's service config entry
                serviceConfigManager.createOrganizationConfig(Realms.root().asPath(), null, dataStoreId);
            }

        } catch (OrganizationAlreadyExistsException oaeE) {
            logger.info("Root realm already exists", oaeE);
        } catch (SMSException | SSOException e) {
            throw new InternalServerErrorException("Failed to create root realm for data store " + dataStoreId, e);
        }
    }

    /**
     * Builds the refusal that update and delete return; it is a failed promise rather than a
     * thrown exception, so callers return it as their response.
     */
    private Promise<ResourceResponse, ResourceException> createConstraintException(String realm, String resourceId) {
        debug.error("Unable to modify data store instance '{}' because it is referenced by " +
                "the DataStoreService of realm '{}'", resourceId, realm);
        return Promises.newExceptionPromise(new ForbiddenException(
                "Unable to modify data store instance because it is referenced by the data store service of realm "
                        + realm));
    }

    /**
     * Lists every realm name with the caller's token and returns the first realm whose config for
     * the inherited serviceName contains the id. The result is empty when no realm refers to the
     * store.
     */
    private Optional<String> findAnyRealmReferencingDataStore(DataStoreId dataStoreId, Context context)
            throws SSOException, SMSException {
        final SSOToken token = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        final ServiceConfigManager dataStoreServiceConfigManager = new ServiceConfigManager(serviceName, token);

        return RealmUtils.getRealmNames(token)
                .stream()
                .filter(realm -> isDataStoreReferencedInRealm(realm, dataStoreId, dataStoreServiceConfigManager))
                .findFirst();
    }

    /**
     * Compares the id case-insensitively against every value of every attribute in the realm's
     * 'default' config, so 'DS1' in any attribute counts as a reference to 'ds1'. A realm whose
     * config cannot be read is treated as not referencing the store.
     */
    private boolean isDataStoreReferencedInRealm(String realmName, DataStoreId dataStoreId,
            ServiceConfigManager dataStoreServiceConfigManager) {
        try {
            ServiceConfig realmDataStoreServiceConfig = dataStoreServiceConfigManager
                    .getOrganizationConfig(realmName, DEFAULT);
            return realmDataStoreServiceConfig.getAttributes().values().stream()
                    .anyMatch(dataStoreIds -> dataStoreIds.stream()
                            .anyMatch(id -> id.equalsIgnoreCase(dataStoreId.getId())));
        } catch (SMSException | SSOException e) {
            debug.debug("SmsGlobalDataStoreConfigProvider.deleteInstance: " +
                    "Unable to retrieve DataStoreService in realm '{}' for data store '{}' - {}",
                    realmName, dataStoreId, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Walks the global config of the data store service, then the dataStoreContainer sub-config,
     * then the entry named by resourceId. It returns the first value the bindPassword set's
     * iterator yields.
     */
    private String getCurrentBindPassword(Context context, String resourceId) throws SMSException, SSOException {
        final SSOToken callerSSOToken = context.asContext(SSOTokenContext.class).getCallerSSOToken();
        final ServiceConfigManager serviceConfigManager = new ServiceConfigManager(DATA_STORE_SERVICE,
                callerSSOToken);
        final ServiceConfig dataStoreContainer = serviceConfigManager.getGlobalConfig(null)
                .getSubConfig(DATA_STORE_CONTAINER);
        final Map<String, Set<String>> attributes = dataStoreContainer
                .getSubConfig(resourceId)
                .getAttributes();
        return attributes.get(BIND_PASSWORD).iterator().next();
    }

    private DataStoreId retrieveDataStoreId(CreateRequest request) throws BadRequestException {
        // A resource id on the request takes precedence. Otherwise the body's '_id' string is
        // used, and when both are absent the create is rejected.
        final String dataStoreId = request.getNewResourceId() != null ? request.getNewResourceId() :
                request.getContent().get("_id").asString();
        if (dataStoreId == null) {
            final BadRequestException exception = new BadRequestException("The request body must include '_id'.");
            debug.warn("SmsGlobalDataStoreConfigProvider.createInstance: Request body is missing ID");
            throw exception;
        }
        return DataStoreId.of(dataStoreId);
    }

    /**
     * Checks only that each key is present, not that its value set is non-empty.
     */
    private void validateCreateRequest(Map<String, Set<String>> attributes)
            throws BadRequestException {
        for (String parameterName : REQUEST_PARAMETERS) {
            checkRequestForField(attributes, parameterName);
        }
    }

    private void validateUpdateRequest(Map<String, Set<String>> attributes) throws BadRequestException {
        for (String parameterName : REQUEST_PARAMETERS) {
            if (BIND_PASSWORD.equals(parameterName)) {
                continue;
            }
            checkRequestForField(attributes, parameterName);
        }
    }

    /**
     * Shared by create and update validation; the thrown message names the missing field so the
     * client sees which key to add.
     */
    private void checkRequestForField(Map<String, Set<String>> attributes, String fieldName)
            throws BadRequestException {
        if (!attributes.containsKey(fieldName)) {
            debug.error("SmsGlobalDataStoreConfigProvider: Request body is missing {}", fieldName);
            throw new BadRequestException("The request body must include '" + fieldName + "'.");
        }
    }

    /**
     * Tests each server URL in turn with its own connection and a base search on the SMS root
     * suffix. The first LdapException stops the loop and becomes a bad request carrying the LDAP
     * message.
     */
    @VisibleForTesting
    void validateDataStoreConnection(Map<String, Set<String>> attributes) throws BadRequestException {
        Set<String> serverUrls = SchemaAttributeUtils.stripAttributeNameFromValue(attributes.get(SERVER_URLS));
        // Takes the first bind DN and password values; an empty set makes next() throw
        // NoSuchElementException.
        String bindDn = attributes.get(BIND_DN).iterator().next();
        String bindPassword = attributes.get(BIND_PASSWORD).iterator().next();
        // A missing SSL or StartTLS flag defaults to false.
        boolean useSsl = CollectionHelper.getBooleanMapAttr(attributes, USE_SSL, false);
        boolean useStartTLS = CollectionHelper.getBooleanMapAttr(attributes, USE_START_TLS, false);

        Set<LDAPURL> ldapUrls = LDAPUtils.getLdapUrls(
                LDAPUtils.convertToLDAPURLs(new LinkedHashSet<>(serverUrls)), useSsl);
        for (final LDAPURL ldapUrl : ldapUrls) {

            // Fresh options are built for each URL, so StartTLS is set only when it was requested.
            final Options options = Options.defaultOptions();
            if (useStartTLS) {
                options.set(LdapConnectionFactory.SSL_USE_STARTTLS, true);
            }

            // Each URL gets its own factory built from its host, port and SSL flag, so one
            // unreachable server fails validation even if others respond.
            final ConnectionFactory connectionFactory =
                    LDAPUtils.createFailoverConnectionFactory(ldapUrl.getHost(), ldapUrl.getPort(),
                            ldapUrl.isSSL(), bindDn, bindPassword, options);

            // Try-with-resources closes the connection after the probe. Only an LdapException from
            // connecting or searching fails validation.
            try (Connection conn = connectionFactory.getConnection()) {
                isRootSuffixPresent(conn);
            } catch (LdapException e) {
                debug.error("SmsGlobalDataStoreConfigProvider: Unable to connect to data store - {}", e.getMessage(), e);
                throw new BadRequestException(e.getMessage(), e);
            }
        }
    }

    private boolean isRootSuffixPresent(final Connection connection)
            throws LdapException {
        // Base-scope search for any object at the root suffix; the result is true when the reader
        // has at least one entry.
        final SearchRequest searchRequest =
                LDAPRequests.newSearchRequest(SMSEntry.getRootSuffix(), SearchScope.BASE_OBJECT, "(objectClass=*)", "*");
        final ConnectionEntryReader reader = connection.search(searchRequest);
        return reader.hasNext();
    }

    private void loadSchema(DataStoreId dataStoreId) throws IOException {
        // One connection serves all schema files, which are applied in the order listed in the
        // bundle; it closes after the last file or at the first failure.
        try (final Connection connection = dataStoreService.getConnectionFactory(dataStoreId).getConnection()) {
            final List<String> schemaFilenames = getSchemaFilenames();

            for (String schemaFilename : schemaFilenames) {
                loadSchemaFromFile(schemaFilename, connection);
            }
        }
    }

    /**
     * Splits the dsSmsSchema value on whitespace, so 'a.ldif b.ldif' gives two files. A blank
     * value leaves the list empty, which is reported as an internal server error.
     */
    private List<String> getSchemaFilenames() throws InternalServerErrorException {
        final ResourceBundle resourceBundle = getResourceBundle();
        final String schemaFiles = resourceBundle.getString(DS_SMS_SCHEMA_PROPERTY);
        final StringTokenizer stringTokenizer = new StringTokenizer(schemaFiles);
        final List<String> filenames = new ArrayList<>();
        while (stringTokenizer.hasMoreTokens()) {
            filenames.add(stringTokenizer.nextToken());
        }

        if (filenames.isEmpty()) {
            debug.error("SmsGlobalDataStoreConfigProvider: could not retrieve DS SMS schema files.");
            throw new InternalServerErrorException("Unable to load schema for data store.");
        }
        return filenames;
    }

    private void loadSchemaFromFile(String schemaFilename, Connection connection) throws IOException {
        // The file is read from the servlet context as text, its tags are replaced, and the result
        // is re-encoded and fed to the connection as LDIF. Both the decoding and the re-encoding
        // use the platform default charset.
        try (final InputStreamReader inputStreamReader = new InputStreamReader(
                ServletContextCache.getStoredContext().getResourceAsStream(schemaFilename))) {
            String schemaString = IOUtils.toString(inputStreamReader);
            schemaString = tagSwapSchema(connection, schemaString);

            final DataInputStream inputStream = new DataInputStream(IOUtils.toInputStream(schemaString));
            LdifUtils.createSchemaFromLDIF(inputStream, connection);
        }
    }

    private String tagSwapSchema(Connection connection, String schemaString) {
        String tagSwappedSchema = schemaString;
        // The root suffix and database name tags are replaced only when NORMALIZED_ORGBASE has a
        // value. The general default-value tag swap below runs in every case, after those two.
        final String rootSuffix = (String) ServicesDefaultValues.getDefaultValues().get("NORMALIZED_ORGBASE");
        if (rootSuffix != null) {
            // The database name is looked up on the same connection, using the root suffix.
            final String dbName = LDAPUtils.getDBName(rootSuffix, connection);
            tagSwappedSchema = tagSwappedSchema
                    .replaceAll(SM_CONFIG_ROOT_SUFFIX_TAG, rootSuffix)
                    .replaceAll(DB_NAME_TAG, dbName);
        }
        tagSwappedSchema = ServicesDefaultValues.tagSwap(tagSwappedSchema);
        return tagSwappedSchema;
    }

    @VisibleForTesting
    ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(SCHEMA_NAMES_FILENAME);
    }
}
