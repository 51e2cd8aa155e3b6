/*
 * Exposes one user's stored devices as a REST collection. Every operation first resolves the user
 * from the path through getUserIdFromUri and the realm through getRealm, then asks the DAO for
 * that user's whole device list. Queries filter the list in memory. A delete removes one entry and
 * writes back the remaining list. Read, patch and both actions always answer NotSupported.
 * Subclasses define how a stored device becomes a response and which field is its id. Persistence
 * and lookup failures become InternalServerErrorException promises instead of being thrown.
 */
package org.braledex.openam.core.rest.devices;

import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.util.Iterator;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryFilter;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openam.core.rest.devices.profile.DeviceProfilesDao;
import org.braledex.openam.rest.resource.ContextHelper;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Collection of the devices of the user named by the {@code {user}} path parameter, held by a DAO. */
public abstract class UserDevicesResource<T extends DeviceProfilesDao> implements CollectionResourceProvider {

    private final Logger debug = LoggerFactory.getLogger(UserDevicesResource.class);

    /** The DAO holding the user's devices. */
    protected final T userDevicesDao;
    /** Reads the user and realm of a request. */
    protected final ContextHelper contextHelper;

    /** Constructs the resource. */
    protected UserDevicesResource(T userDevicesDao, ContextHelper contextHelper) {
        this.userDevicesDao = userDevicesDao;
        this.contextHelper = contextHelper;
    }

    /** Lists the user's devices that match the request's filter. */
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        try {
            // The user is resolved before any read, so an unknown user gives a 500 error, not an
            // empty result.
            final AMIdentity identity = getUserIdFromUri(context);
            final QueryFilter<JsonPointer> filter = request.getQueryFilter();
            // The DAO returns all of the user's devices, and filtering happens here device by
            // device.
            for (JsonValue device : userDevicesDao.getDeviceProfiles(identity.getName(), getRealm(context))) {
                // A request without a filter returns every device.
                if (filter == null || filter.matches(device)) {
                    handler.handleResource(convertValue(device));
                }
            }
            // The matches have already been streamed through the handler; the response carries no
            // count or paging data.
            return Promises.newResultPromise(Responses.newQueryResponse());
        } catch (DevicePersistenceException e) {
            debug.error("Unable to read the user's devices", e);
            return new InternalServerErrorException(e).asPromise();
        } catch (InternalServerErrorException e) {
            return e.asPromise();
        }
    }

    /** Removes the device whose identifier is the resource id. */
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        try {
            final AMIdentity identity = getUserIdFromUri(context);
            final String realm = getRealm(context);
            // The whole list is loaded because saving replaces the stored attribute with the list
            // passed in.
            final List<JsonValue> devices = userDevicesDao.getDeviceProfiles(identity.getName(), realm);
            for (Iterator<JsonValue> it = devices.iterator(); it.hasNext();) {
                JsonValue device = it.next();
                // The resource id is compared with the field named by the subclass's
                // getIdentifier().
                if (resourceId.equals(device.get(getIdentifier()).asString())) {
                    // Only the first match is removed; a later device with the same id stays
                    // stored.
                    it.remove();
                    // The remaining devices are written back in place of the old ones, and the
                    // removed device is returned to the caller.
                    userDevicesDao.saveDeviceProfiles(identity.getName(), realm, devices);
                    return Promises.newResultPromise(convertValue(device));
                }
            }
            // When no device matches, nothing is written.
            return new NotFoundException("User device, " + resourceId + ", not found.").asPromise();
        } catch (DevicePersistenceException e) {
            debug.error("Unable to delete the user's device", e);
            return new InternalServerErrorException(e).asPromise();
        } catch (InternalServerErrorException e) {
            return e.asPromise();
        }
    }

    /**
     * Single devices cannot be read by id; they are only listed through queryCollection.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        return new NotSupportedException("Read of a single device is not supported.").asPromise();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> patchInstance(Context context, String resourceId,
            PatchRequest request) {
        return new NotSupportedException("Patch of a device is not supported.").asPromise();
    }

    /**
     * Actions are refused both on the collection and on single devices.
     */
    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        return new NotSupportedException("Actions are not supported.").asPromise();
    }

    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(Context context, String resourceId,
            ActionRequest request) {
        return new NotSupportedException("Actions are not supported.").asPromise();
    }

    /** The user named by the {@code {user}} path parameter, in the request's realm. */
    protected AMIdentity getUserIdFromUri(Context context) throws InternalServerErrorException {
        // Without a user in the path there is nothing to look up, so the request fails with 500.
        final String userName = contextHelper.getUserId(context);
        if (userName == null) {
            throw new InternalServerErrorException("The request path names no user.");
        }
        // The identity is built in the request's realm, the same realm passed to the DAO.
        final AMIdentity identity = new AMIdentity(null, userName, IdType.USER, getRealm(context));
        try {
            // A user who does not exist is reported as a 500 error, not a 404.
            if (!identity.isExists()) {
                throw new InternalServerErrorException("User " + userName + " not found.");
            }
        } catch (IdRepoException | SSOException e) {
            // Repository and session errors are wrapped with their cause kept.
            throw new InternalServerErrorException("Unable to look up user " + userName, e);
        }
        return identity;
    }

    /** The realm of the request. */
    protected String getRealm(Context context) {
        return contextHelper.getRealm(context);
    }

    /** Converts a stored device to the resource returned to the caller. */
    protected abstract ResourceResponse convertValue(JsonValue queryResult);

    /** The name of the device field holding its identifier, the resource id. */
    protected abstract String getIdentifier();
}
