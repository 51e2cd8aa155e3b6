/*
 * Stand-in for the resource library's router: routes a request to the first added route whose URI template
 * matches the start of the request's path. A template is a path whose segments are literals or {name} variables.
 * The handler gets the request with the rest of the path, in a UriRouterContext holding the variables.
 */
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public class Router implements RequestHandler {
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public void addRoute(String uriTemplate, RequestHandler handler) {
        routes.add(new Route(ResourcePath.valueOf(uriTemplate), handler));
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return route(context, request, (c, r) -> r.handler.handleAction(c, r.request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return route(context, request, (c, r) -> r.handler.handleCreate(c, r.request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return route(context, request, (c, r) -> r.handler.handleDelete(c, r.request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return route(context, request, (c, r) -> r.handler.handlePatch(c, r.request));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return route(context, request, (c, r) -> r.handler.handleQuery(c, r.request, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return route(context, request, (c, r) -> r.handler.handleRead(c, r.request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return route(context, request, (c, r) -> r.handler.handleUpdate(c, r.request));
    }

    private <R extends Request, T> Promise<T, ResourceException> route(Context context, R request,
            BiFunction<Context, Routed<R>, Promise<T, ResourceException>> dispatch) {
        ResourcePath path = request.getResourcePathObject();
        for (Route route : routes) {
            Map<String, String> variables = route.match(path);
            if (variables != null) {
                Context routerContext = new UriRouterContext(context, variables);
                R routed = Requests.copyOf(request);
                routed.setResourcePath(path.tail(route.template.size()));
                return dispatch.apply(routerContext, new Routed<>(route.handler, routed));
            }
        }
        return new NotFoundException("Resource '" + path + "' not found").asPromise();
    }

    private static final class Route {
        private final ResourcePath template;
        private final RequestHandler handler;

        Route(ResourcePath template, RequestHandler handler) {
            this.template = template;
            this.handler = handler;
        }

        Map<String, String> match(ResourcePath path) {
            if (path.size() < template.size()) {
                return null;
            }
            Map<String, String> variables = new LinkedHashMap<>();
            for (int i = 0; i < template.size(); i++) {
                String part = template.get(i);
                if (part.length() > 2 && part.startsWith("{") && part.endsWith("}")) {
                    variables.put(part.substring(1, part.length() - 1), ResourcePath.encode(path.get(i)));
                } else if (!part.equals(path.get(i))) {
                    return null;
                }
            }
            return variables;
        }
    }

    private static final class Routed<R> {
        private final RequestHandler handler;
        private final R request;

        Routed(RequestHandler handler, R request) {
            this.handler = handler;
            this.request = request;
        }
    }

    @Override
    public String toString() {
        List<String> templates = new ArrayList<>();
        for (Route route : routes) {
            templates.add(route.template.toString());
        }
        return "Router" + templates;
    }
}
