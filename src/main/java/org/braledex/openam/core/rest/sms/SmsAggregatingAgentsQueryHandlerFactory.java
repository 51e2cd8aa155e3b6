/*
 * Builds an aggregating agents query handler for a given agent group schema.
 */
package org.braledex.openam.core.rest.sms;

import com.sun.identity.sm.ServiceSchema;

public interface SmsAggregatingAgentsQueryHandlerFactory {
    SmsAggregatingAgentsQueryHandler create(ServiceSchema agentGroupSchema);
}
