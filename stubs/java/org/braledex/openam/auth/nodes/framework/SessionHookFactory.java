/* Stand-in for the tree engine's session hook factory: makes a hook by class name, for the session a tree made. */
package org.braledex.openam.auth.nodes.framework;

import java.lang.reflect.Constructor;

import javax.inject.Singleton;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openam.auth.node.api.TreeHook;
import org.braledex.openam.auth.node.api.TreeHookException;
import org.braledex.openam.session.Session;

@Singleton
public class SessionHookFactory {

    public TreeHook createSessionHook(String className, Session session, Request request, Response response,
            Object nodeConfig) throws TreeHookException {
        try {
            Class<?> type = Class.forName(className, true, getClass().getClassLoader());
            if (!TreeHook.class.isAssignableFrom(type) || type.getConstructors().length == 0) {
                throw new TreeHookException("Not a session hook: " + className, null);
            }
            Constructor<?> constructor = type.getConstructors()[0];
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = parameters[i] == Session.class ? session : parameters[i] == Request.class ? request
                        : parameters[i] == Response.class ? response : nodeConfig;
            }
            return (TreeHook) constructor.newInstance(args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new TreeHookException("Cannot make session hook " + className, e);
        }
    }
}
