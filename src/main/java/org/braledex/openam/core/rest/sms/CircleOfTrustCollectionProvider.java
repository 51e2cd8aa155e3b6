/*
 * Serves circle-of-trust configuration over REST on top of SmsCollectionProvider and, once a
 * create, update or delete has succeeded in the configuration store, adds or removes that circle
 * of trust on each listed entity provider through a CircleOfTrustManager built from the caller's
 * token. Create reads the trusted providers from the stored response. Update and delete first read
 * the current members, run the parent operation, then apply the difference. Provider sets are
 * split by COTUtils into a map whose keys are passed on as the protocol and whose values are
 * entity IDs. Membership errors become internal server errors.
 */
package org.braledex.openam.core.rest.sms;

import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;
import com.sun.identity.cot.COTException;
import com.sun.identity.cot.COTUtils;
import com.sun.identity.cot.CircleOfTrustManager;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Update;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.sms.SmsJsonConverter;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.forgerockrest.utils.ServerContextUtils;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection provider for circle of trusts.
 * <p>
 * Besides changing the circle of trust configuration, this provider keeps the circle of trust
 * membership of the trusted entity providers in step when a circle of trust is created, updated
 * or deleted.
 */
@CollectionProvider(details = @Handler(mvccSupported = false))
public class CircleOfTrustCollectionProvider extends SmsCollectionProvider {

    private static final Logger logger = LoggerFactory.getLogger(CircleOfTrustCollectionProvider.class);

    /**
     * Passes every argument unchanged to SmsCollectionProvider and adds no state of its own.
     */
    @Inject
    CircleOfTrustCollectionProvider(@Assisted SmsJsonConverter converter,
            @Assisted("schema") ServiceSchema serviceSchema,
            @Assisted SchemaType schemaType,
            @Assisted("rootSchema") ServiceSchema rootServiceSchema,
            @Assisted List<ServiceSchema> subSchemaPath,
            @Assisted String resourceName,
            @Assisted boolean serviceHasInstanceName,
            @Named("AMResourceBundleCache") AMResourceBundleCache resourceBundleCache,
            @Named("DefaultLocale") Locale defaultLocale,
            SmsJsonConverterFactory converterFactory,
            DataStoreLookup dataStoreLookup) {
        super(converter, serviceSchema, schemaType, rootServiceSchema, subSchemaPath, resourceName,
                serviceHasInstanceName, resourceBundleCache, defaultLocale, converterFactory, dataStoreLookup);
    }

    @Create(operationDescription = @org.braledex.api.annotations.Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        // The parent create runs first and membership is only touched in the then callback, so a
        // failed create makes no membership calls at all.
        Promise<ResourceResponse, ResourceException> response = super.createInstance(context, request);
        // The realm path is used both to group the providers and as the realm of every membership
        // call.
        String realm = context.asContext(RealmContext.class).getRealm().asPath();
        return response.then(resourceResponse -> {
            String cotName = resourceResponse.getId();

            // A response without trustedProviders defaults to an empty list, which gives an empty
            // map and so no membership calls.
            Set<String> trustedProviders = resourceResponse.getContent().get("trustedProviders")
                    .defaultTo(Collections.emptyList())
                    .as(JsonValueFunctions.setOf(String.class));
            // Groups the provider strings into a map whose key is used as the protocol and whose
            // values are the entity IDs for that key.
            Map<String, Set<String>> providerMap = COTUtils.trustedProviderSetToProtocolMap(trustedProviders, realm);

            try {
                // The manager acts with the caller's token taken from the request context, so
                // membership changes run under the caller's identity.
                CircleOfTrustManager cotManager = new CircleOfTrustManager(
                        ServerContextUtils.getTokenFromContext(context));
                for (Map.Entry<String, Set<String>> entry : providerMap.entrySet()) {
                    for (String entityId : entry.getValue()) {
                        // One call per entity; if one throws, entities handled earlier in the loop
                        // keep their new membership.
                        cotManager.addCircleOfTrustMember(realm, cotName, entry.getKey(), entityId);
                    }
                }
            } catch (COTException ex) {
                logger.error("An error occurred while persisting COTs to entity IDs, provider map: {}", providerMap);
                // Throwing a ResourceException inside the callback fails the returned promise,
                // although the circle of trust itself has already been created.
                throw new InternalServerErrorException("Unable to update entity provider's circle of trust");
            }
            return resourceResponse;
        });
    }

    @Update(operationDescription = @org.braledex.api.annotations.Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String cotName,
            UpdateRequest request) {
        // Read before the manager is built, so that the callback can use the same realm as the
        // pre-update lookup.
        String realm = context.asContext(RealmContext.class).getRealm().asPath();

        try {
            CircleOfTrustManager cotManager = new CircleOfTrustManager(ServerContextUtils.getTokenFromContext(
                    context));

            // Before the update we have to retrieve the current COT members.
            Set<String> currentProviders = new HashSet<>(cotManager.getCircleOfTrust(realm, cotName)
                    .getTrustedProviders());

            // Now we have to update the realm configuration.
            return super.updateInstance(context, cotName, request)
                    .then(resourceResponse -> {

                        // Now we have to update the membership.
                        Set<String> trustedProviders = resourceResponse.getContent().get("trustedProviders")
                                .defaultTo(Collections.emptyList())
                                .as(JsonValueFunctions.setOf(String.class));
                        // The differences are Guava views over the pre-update snapshot and the
                        // stored set, so members present in both get no calls. For example,
                        // current {A, B} and new {B, C} remove A and then add C.
                        try {
                            // Work out which ones have been removed.
                            Set<String> removedProviders = Sets.difference(currentProviders, trustedProviders);
                            // Removals run before additions, and both use the same manager.
                            updateEntities(realm, cotName, removedProviders, cotManager::removeCircleOfTrustMember);

                            // Now work out which ones have been added.
                            Set<String> addedProviders = Sets.difference(trustedProviders, currentProviders);
                            updateEntities(realm, cotName, addedProviders, cotManager::addCircleOfTrustMember);
                        } catch (COTException ex) {
                            logger.error("An error occurred while updating entity providers' COT membership", ex);
                            // The configuration update has already been applied at this point, so
                            // this error reports only the membership step.
                            throw new InternalServerErrorException("An error occurred while updating the COT memberships");
                        }

                        return resourceResponse;
                    });
        } catch (COTException ex) {
            logger.error("An error occurred while retrieving existing COT members for {}", cotName, ex);
            // If the current members cannot be read, the parent update is never called, and a
            // failed promise is returned instead of an exception being thrown.
            return new InternalServerErrorException("Unable to update COT members").asPromise();
        }
    }

    @Delete(operationDescription = @org.braledex.api.annotations.Operation)
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId) {
        String realm = context.asContext(RealmContext.class).getRealm().asPath();
        try {
            CircleOfTrustManager cotManager = new CircleOfTrustManager(
                    ServerContextUtils.getTokenFromContext(context));

            // Retrieve the member list before we do the delete, otherwise there is nothing left to query.
            Set<String> trustedProviders = new HashSet<>(cotManager.getCircleOfTrust(realm, resourceId)
                    .getTrustedProviders());

            // The configuration is deleted first, then every provider in the snapshot taken above
            // loses this membership.
            return super.deleteInstance(context, resourceId)
                    .then(resourceResponse -> {
                        try {
                            // Now we have to update the identity repo to remove all the memberships.
                            updateEntities(realm, resourceId, trustedProviders, cotManager::removeCircleOfTrustMember);
                        } catch (COTException ex) {
                            logger.error("An error occurred while updating entity providers' COT membership", ex);
                            // As with update, the delete has already happened when this error is
                            // raised.
                            throw new InternalServerErrorException("An error occurred while updating the COT memberships");
                        }
                        return resourceResponse;
                    });
        } catch (COTException ex) {
            logger.error("An error occurred while retrieving existing COT members for {}", resourceId, ex);
            // A lookup failure means the parent delete is not attempted.
            return new InternalServerErrorException("Unable to update COT members").asPromise();
        }
    }

    /**
     * Shared by update and delete: it groups the given providers by COTUtils key and applies the
     * supplied member operation to each entity, stopping at the first COTException. An empty set
     * makes no calls.
     */
    private void updateEntities(String realm, String cotName, Set<String> providers, CotUpdater cotUpdater)
            throws COTException {
        Map<String, Set<String>> providerMap = COTUtils.trustedProviderSetToProtocolMap(providers, realm);
        for (Map.Entry<String, Set<String>> mapping : providerMap.entrySet()) {
            for (String entityId : mapping.getValue()) {
                cotUpdater.update(realm, cotName, mapping.getKey(), entityId);
            }
        }
    }

    /**
     * Lets updateEntities take either addCircleOfTrustMember or removeCircleOfTrustMember as a
     * method reference, since both take realm, circle of trust name, protocol and entity ID and
     * may throw COTException.
     */
    @FunctionalInterface
    private interface CotUpdater {
        void update(String realm, String cotName, String protocol, String entityId) throws COTException;
    }
}
