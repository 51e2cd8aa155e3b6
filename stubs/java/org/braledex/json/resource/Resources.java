/*
 * Stand-in for the resource library's provider adapters: turns a collection provider or an annotated provider
 * into a RequestHandler, and a RequestHandler into an internal ConnectionFactory.
 *
 * Collections: an empty path takes create, query and collection actions; a one-segment path (the id, as in the
 * percent-encoded path) takes read, update, delete, patch, instance actions and create-with-id. Annotated
 * providers (@CollectionProvider / @RequestHandler, looked up through the superclass chain) have their
 * @Create/@Read/@Update/@Delete/@Query/@Action methods called with arguments bound by type (Context, the request,
 * String id, QueryResourceHandler) in any order; an @Action is named by `name` or else by the method name, and a
 * collection action method is one without a String parameter.
 */
package org.braledex.json.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Update;
import org.braledex.json.JsonException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

public final class Resources {
    private Resources() {
    }

    public static RequestHandler newHandler(Object provider) {
        if (provider instanceof RequestHandler) {
            return (RequestHandler) provider;
        }
        if (provider instanceof CollectionResourceProvider) {
            return new CollectionHandler((CollectionResourceProvider) provider);
        }
        if (annotated(provider.getClass(), CollectionProvider.class)) {
            return new CollectionHandler(new Annotated(provider));
        }
        if (annotated(provider.getClass(), org.braledex.api.annotations.RequestHandler.class)) {
            return new AnnotatedRequestHandler(new Annotated(provider));
        }
        throw new IllegalArgumentException("Not a resource provider: " + provider.getClass().getName());
    }

    public static ConnectionFactory newInternalConnectionFactory(RequestHandler handler) {
        return new ConnectionFactory() {
            @Override
            public Connection getConnection() {
                return new InternalConnection(handler);
            }

            @Override
            public Promise<Connection, ResourceException> getConnectionAsync() {
                return Promises.newResultPromise(new InternalConnection(handler));
            }

            @Override
            public void close() {
            }
        };
    }

    private static boolean annotated(Class<?> type, Class<? extends Annotation> annotation) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(annotation)) {
                return true;
            }
        }
        return false;
    }

    private static <T> Promise<T, ResourceException> notSupported(String operation) {
        return new NotSupportedException(operation + " is not supported by this resource").asPromise();
    }

    private static <T> Promise<T, ResourceException> notFound(Request request) {
        return new NotFoundException("Resource '" + request.getResourcePath() + "' not found").asPromise();
    }

    private static final class CollectionHandler implements RequestHandler {
        private final CollectionResourceProvider provider;

        CollectionHandler(CollectionResourceProvider provider) {
            this.provider = provider;
        }

        private static int depth(Request request) {
            return request.getResourcePathObject().size();
        }

        private static String id(Request request) {
            return ResourcePath.encode(request.getResourcePathObject().get(0));
        }

        private static <T> Promise<T, ResourceException> wrongDepth(Request request, String operation) {
            return depth(request) > 1 ? notFound(request)
                    : notSupported(operation + (depth(request) == 0 ? " of a collection" : " of a collection item"));
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            if (depth(request) == 0) {
                return provider.actionCollection(context, request);
            }
            return depth(request) == 1 ? provider.actionInstance(context, id(request), request) : notFound(request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            if (depth(request) == 1) {
                return provider.createInstance(context, Requests.copyOf(request)
                        .setResourcePath(ResourcePath.empty()).setNewResourceId(id(request)));
            }
            return depth(request) == 0 ? provider.createInstance(context, request) : notFound(request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return depth(request) == 1 ? provider.deleteInstance(context, id(request), request)
                    : wrongDepth(request, "Delete");
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
            return depth(request) == 1 ? provider.patchInstance(context, id(request), request)
                    : wrongDepth(request, "Patch");
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            return depth(request) == 0 ? provider.queryCollection(context, request, handler)
                    : wrongDepth(request, "Query");
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return depth(request) == 1 ? provider.readInstance(context, id(request), request)
                    : wrongDepth(request, "Read");
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return depth(request) == 1 ? provider.updateInstance(context, id(request), request)
                    : wrongDepth(request, "Update");
        }
    }

    private static final class Annotated implements CollectionResourceProvider {
        private final Object target;

        Annotated(Object target) {
            this.target = target;
        }

        Method find(Class<? extends Annotation> annotation) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.isBridge() && !m.isSynthetic() && m.isAnnotationPresent(annotation)) {
                        return m;
                    }
                }
            }
            return null;
        }

        Method findAction(String name, boolean instance) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Action action = m.getAnnotation(Action.class);
                    if (action != null && !m.isBridge() && !m.isSynthetic()
                            && name.equals(action.name().isEmpty() ? m.getName() : action.name())
                            && Arrays.asList(m.getParameterTypes()).contains(String.class) == instance) {
                        return m;
                    }
                }
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        <T> Promise<T, ResourceException> call(Method method, String operation, Context context, Request request,
                String id, QueryResourceHandler handler) {
            if (method == null) {
                return notSupported(operation);
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) {
                    args[i] = context;
                } else if (types[i].isInstance(request)) {
                    args[i] = request;
                } else if (types[i] == String.class) {
                    args[i] = id;
                } else if (types[i] == QueryResourceHandler.class) {
                    args[i] = handler;
                }
            }
            try {
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                return result instanceof Promise ? (Promise<T, ResourceException>) result
                        : Promises.newResultPromise((T) result);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof ResourceException) {
                    return ((ResourceException) cause).asPromise();
                }
                if (cause instanceof JsonException || cause instanceof IllegalArgumentException) {
                    return new BadRequestException(cause.getMessage(), cause).asPromise();
                }
                return new InternalServerErrorException(String.valueOf(cause), cause).asPromise();
            } catch (IllegalAccessException e) {
                return new InternalServerErrorException("Cannot call " + method, e).asPromise();
            }
        }

        @Override
        public Promise<ActionResponse, ResourceException> actionCollection(Context c, ActionRequest r) {
            return call(findAction(r.getAction(), false), "Action '" + r.getAction() + "'", c, r, null, null);
        }

        @Override
        public Promise<ActionResponse, ResourceException> actionInstance(Context c, String id, ActionRequest r) {
            return call(findAction(r.getAction(), true), "Action '" + r.getAction() + "'", c, r, id, null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> createInstance(Context c, CreateRequest r) {
            return call(find(Create.class), "Create", c, r, r.getNewResourceId(), null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> deleteInstance(Context c, String id, DeleteRequest r) {
            return call(find(Delete.class), "Delete", c, r, id, null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> patchInstance(Context c, String id, PatchRequest r) {
            return notSupported("Patch");
        }

        @Override
        public Promise<QueryResponse, ResourceException> queryCollection(Context c, QueryRequest r,
                QueryResourceHandler h) {
            return call(find(Query.class), "Query", c, r, null, h);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> readInstance(Context c, String id, ReadRequest r) {
            return call(find(Read.class), "Read", c, r, id, null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> updateInstance(Context c, String id, UpdateRequest r) {
            return call(find(Update.class), "Update", c, r, id, null);
        }
    }

    private static final class AnnotatedRequestHandler implements RequestHandler {
        private final Annotated provider;

        AnnotatedRequestHandler(Annotated provider) {
            this.provider = provider;
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            Method method = provider.findAction(request.getAction(), false);
            return provider.call(method != null ? method : provider.findAction(request.getAction(), true),
                    "Action '" + request.getAction() + "'", context, request, null, null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            return provider.call(provider.find(Create.class), "Create", context, request,
                    request.getNewResourceId(), null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return provider.call(provider.find(Delete.class), "Delete", context, request, null, null);
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            return provider.call(provider.find(Query.class), "Query", context, request, null, handler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return provider.call(provider.find(Read.class), "Read", context, request, null, null);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return provider.call(provider.find(Update.class), "Update", context, request, null, null);
        }
    }

    private static final class InternalConnection implements Connection {
        private final RequestHandler handler;

        InternalConnection(RequestHandler handler) {
            this.handler = handler;
        }

        @Override
        public ActionResponse action(Context context, ActionRequest request) throws ResourceException {
            return handler.handleAction(context, request).getOrThrow();
        }

        @Override
        public ResourceResponse create(Context context, CreateRequest request) throws ResourceException {
            return createAsync(context, request).getOrThrow();
        }

        @Override
        public Promise<ResourceResponse, ResourceException> createAsync(Context context, CreateRequest request) {
            return handler.handleCreate(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> deleteAsync(Context context, DeleteRequest request) {
            return handler.handleDelete(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> readAsync(Context context, ReadRequest request) {
            return handler.handleRead(context, request);
        }

        @Override
        public ResourceResponse update(Context context, UpdateRequest request) throws ResourceException {
            return handler.handleUpdate(context, request).getOrThrow();
        }

        @Override
        public void close() {
        }
    }
}
