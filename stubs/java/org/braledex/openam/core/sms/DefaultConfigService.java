/* Stand-in for the server's service of default configuration values: the defaults of a schema's attributes. */
package org.braledex.openam.core.sms;

import java.util.Map;
import java.util.Set;

import com.sun.identity.sm.ServiceSchema;

public class DefaultConfigService {

    public Map<String, Set<String>> getDefaultsForService(ServiceSchema schema) {
        return schema.getAttributeDefaults();
    }
}
