/* Stand-in for the server's SMS schema manager: a service's schemas from the schema data file. */
package com.sun.identity.sm;

import java.util.Set;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

public class ServiceSchemaManager {
    private final SmsStore.Service service;

    public ServiceSchemaManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this.service = SmsStore.get().service(serviceName);
    }

    public ServiceSchema getSchema(SchemaType type) throws SMSException {
        return service.schemas.get(type);
    }

    public ServiceSchema getOrganizationSchema() throws SMSException {
        return service.schemas.get(SchemaType.ORGANIZATION);
    }
}
