/* Stand-in for the server's debug log: a named log that writes through slf4j. */
package com.sun.identity.shared.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Debug {

    private static final Map<String, Debug> INSTANCES = new ConcurrentHashMap<>();
    private final Logger logger;

    private Debug(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public static Debug getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, Debug::new);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }

    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }
}
