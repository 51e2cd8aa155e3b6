/* Stand-in for the server's audit request context: per-thread tracking ids and properties of the current request. */
package org.braledex.openam.audit.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuditRequestContext {

    private static final Logger logger = LoggerFactory.getLogger(AuditRequestContext.class);
    private static final ThreadLocal<AuditRequestContext> CURRENT = ThreadLocal.withInitial(AuditRequestContext::new);
    private final List<String> trackingIds = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    private AuditRequestContext() {
    }

    public static AuditRequestContext getAuditRequestContext() {
        return CURRENT.get();
    }

    public void addTrackingId(String trackingId) {
        if (!trackingIds.contains(trackingId)) {
            trackingIds.add(trackingId);
            logger.debug("audit tracking ids of this request: {}", trackingIds);
        }
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
        logger.debug("audit properties of this request: {}", properties);
    }
}
