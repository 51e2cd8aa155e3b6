/*
 * Guards a device endpoint. Each filterX method wraps its downstream call in a Supplier and passes
 * it to filter, which decides whether the call runs at all. Admins always pass. Otherwise the
 * caller's SSO token must be present, and the checker must accept it against the configured
 * authentication methods. Every refusal, including a session error, gives the same Forbidden
 * promise, and the downstream handler is then never invoked.
 */
package org.braledex.openam.core.rest.devices.filters;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openam.rest.RestUtils;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Lets a request through for admins and sessions authenticated with one of its methods; else Forbidden. */
public class AuthenticatedDeviceFilter implements Filter {

    private final Logger debug = LoggerFactory.getLogger(AuthenticatedDeviceFilter.class);

    private final AuthenticationApproachChecker authenticationApproachChecker;
    /**
     * The configured methods, handed unchanged to the checker for each request.
     */
    private final Set<String> authMethods;

    /** Constructs the filter. */
    public AuthenticatedDeviceFilter(AuthenticationApproachChecker authenticationApproachChecker,
            Set<String> authMethods) {
        this.authenticationApproachChecker = authenticationApproachChecker;
        this.authMethods = authMethods;
    }

    /**
     * The lambda defers the downstream call, so it runs only after the check allows it; all seven
     * operations follow this pattern.
     */
    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
            RequestHandler next) {
        return filter(context, () -> next.handleAction(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next) {
        return filter(context, () -> next.handleCreate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next) {
        return filter(context, () -> next.handleDelete(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next) {
        return filter(context, () -> next.handlePatch(context, request));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next) {
        return filter(context, () -> next.handleQuery(context, request, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
            RequestHandler next) {
        return filter(context, () -> next.handleRead(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next) {
        return filter(context, () -> next.handleUpdate(context, request));
    }

    private <V> Promise<V, ResourceException> filter(Context context, Supplier<Promise<V, ResourceException>> next) {
        // The admin test runs first, so an admin needs no session token.
        if (RestUtils.isAdmin(context)) {
            return next.get();
        }
        // A request without an SSOTokenContext gets a null token and is refused below.
        final SSOToken token = context.containsContext(SSOTokenContext.class)
                ? context.asContext(SSOTokenContext.class).getCallerSSOToken() : null;
        try {
            // The checker alone decides whether the token's authentication matches the configured
            // methods.
            if (token != null && authenticationApproachChecker.testAuthenticationMethods(token, authMethods)) {
                return next.get();
            }
        } catch (SSOException e) {
            // A session error is only logged at debug level, and the request then falls through to
            // Forbidden.
            debug.debug("Session of the request is not usable", e);
        }
        // A missing token, a failed method check and a session error all end in this one response.
        return new ForbiddenException("The session did not authenticate with a required method.").asPromise();
    }
}
