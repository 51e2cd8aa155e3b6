/*
 * Exposes a user's stored device profiles as a REST collection keyed by each profile's
 * "identifier" field. It supports query, delete and alias update, and refuses create. Query and
 * delete are handed to UserDevicesResource, with delete first URL-decoding the id. convertValue
 * turns each stored JsonValue into a response whose revision is its hash code. Update reads the
 * user's whole profile list from DeviceProfilesDao, changes the alias on the one matching entry
 * and writes the full list back, so the read and the save must stay paired for the same user and
 * realm.
 */
package org.braledex.openam.core.rest.devices.profile;

import com.sun.identity.idm.AMIdentity;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;

import javax.inject.Inject;

import org.braledex.api.annotations.ApiError;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.Update;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateNotSupportedException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.core.rest.devices.DevicePersistenceException;
import org.braledex.openam.core.rest.devices.UserDevicesResource;
import org.braledex.openam.rest.resource.ContextHelper;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource end point for device profiles.
 *
 * Authenticated user can ask for its devices list, update the alias of a device and delete one of them.
 */
 @CollectionProvider(details = @Handler(
         title = "i18n:api-descriptor/DeviceProfileResource#title",
         description = "i18n:api-descriptor/DeviceProfileResource#description",
         mvccSupported = true,
         parameters = {
                 @Parameter(
                         name = "user",
                         type = "string",
                         description = "i18n:api-descriptor/DeviceProfileResource#pathparam.user")},
         resourceSchema = @Schema(schemaResource = "DeviceProfileResource.schema.json")),
        pathParam = @Parameter(
                name = "identifier",
                type = "string",
                description = "i18n:api-descriptor/DeviceProfileResource#pathparam.identifier"))
public class DeviceProfileResource extends UserDevicesResource<DeviceProfilesDao> {
    // Key, in both the update request content and each stored profile, that holds the
    // user-editable device name.
    private static final String ALIAS = "alias";
    // Field that identifies a profile; it is used for matching on update, as the response id in
    // convertValue, and is handed to the base class through getIdentifier.
    private static final String IDENTIFIER = "identifier";

    /** Debug logger instance. */
    private final Logger debug = LoggerFactory.getLogger(DeviceProfileResource.class);

    @Inject
    public DeviceProfileResource(final DeviceProfilesDao userDevicesDao, final ContextHelper contextHelper) {
        super(userDevicesDao, contextHelper);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest createRequest) {
        // Profiles are not created through this endpoint, so create always fails with a
        // not-supported error.
        return new CreateNotSupportedException().asPromise();
    }

    // The base delete receives the decoded id, decoded with the platform default charset. For
    // example, "abc%3D%3D" becomes "abc==", and a literal "+" becomes a space.
    @Override
    @Delete(operationDescription = @Operation(
            errors = { @ApiError(
                    code = 500,
                    description = "i18n:api-descriptor/DeviceProfileResource" +
                            "#error.unexpected.server.error.description") },
            description = "i18n:api-descriptor/DeviceProfileResource#delete.description"))
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        // The resourceId arrives URL encoded, so decode it before delegating
        return super.deleteInstance(context, URLDecoder.decode(resourceId, Charset.defaultCharset()), request);
    }

    @Override
    @Query(operationDescription = @Operation(
            errors = { @ApiError(
                    code = 500,
                    description = "i18n:api-descriptor/DeviceProfileResource" +
                            "#error.unexpected.server.error.description") },
            description = "i18n:api-descriptor/DeviceProfileResource#query.description"),
            type = QueryType.FILTER,
            queryableFields = "*")
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Delegates unchanged; the override carries the query API description and the filter type.
        return super.queryCollection(context, request, handler);
    }

    @Override
    protected ResourceResponse convertValue(JsonValue queryResult) {
        // The id comes from the profile's identifier field. The revision is the decimal string of
        // the JSON value's hash code, computed fresh on each conversion rather than read from
        // storage.
        return Responses.newResourceResponse(queryResult.get(IDENTIFIER).asString(),
                Integer.toString(queryResult.hashCode()), queryResult);
    }

    @Override
    @Update(operationDescription = @Operation(
            errors = { @ApiError(
                    code = 500,
                    description = "i18n:api-descriptor/DeviceProfileResource" +
                            "#error.unexpected.server.error.description") },
            description = "i18n:api-descriptor/DeviceProfileResource#update.description"))
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
                                                                       UpdateRequest updateRequest) {
        try {
            // Stored identifiers are compared in decoded form, as in deleteInstance.
            final String decodedResourceId = URLDecoder.decode(resourceId, Charset.defaultCharset());
            final AMIdentity identity = getUserIdFromUri(context);
            // Loads every profile of the user in the request realm; the list is edited in place
            // and saved back as a whole.
            final List<JsonValue> devices = userDevicesDao.getDeviceProfiles(identity.getName(), getRealm(context));
            JsonValue altered = null;
            // Only the first profile whose identifier matches is changed, because the loop stops
            // there.
            for (JsonValue device: devices) {
                if (decodedResourceId.equals(device.get(IDENTIFIER).asString())) {
                    // Only the alias is taken from the request content; any other fields sent are
                    // ignored.
                    device.put(ALIAS, updateRequest.getContent().get(ALIAS));
                    altered = device;
                    break;
                }
            }
            if (altered == null) {
                // When no profile matches, nothing is saved; the message quotes the id as
                // received, before decoding.
                return new NotFoundException("User device, " + resourceId + ", not found.").asPromise();
            }
            // Saves the entire list, including the untouched profiles, so the alias change
            // persists.
            userDevicesDao.saveDeviceProfiles(identity.getName(), getRealm(context), devices);
            // The response id is the undecoded resourceId, and the revision is the altered
            // profile's hash code, computed the same way as in convertValue.
            return Promises.newResultPromise(Responses.newResourceResponse(resourceId,
                    String.valueOf(altered.hashCode()), altered));
        } catch (DevicePersistenceException e) {
            // Storage failures from the DAO calls become a 500 error that wraps the cause.
            debug.error("internal error storing device profile", e);
            return new InternalServerErrorException(e).asPromise();
        } catch (InternalServerErrorException e) {
            debug.error("internal error retrieving user information", e);
            // An InternalServerErrorException from the earlier lookups is logged and returned as
            // it is.
            return e.asPromise();
        }
    }

    @Override
    protected String getIdentifier() {
        // Tells the base class which profile field identifies a device.
        return IDENTIFIER;
    }
}
