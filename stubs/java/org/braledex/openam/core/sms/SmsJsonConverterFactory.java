/* Stand-in for the server's factory of SMS <-> JSON converters (one converter per schema). */
package org.braledex.openam.core.sms;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.sun.identity.sm.ServiceSchema;

@Singleton
public class SmsJsonConverterFactory {

    @Inject
    public SmsJsonConverterFactory() {
    }

    public SmsJsonConverter create(ServiceSchema schema, boolean includePasswords) {
        return new SmsJsonConverter(schema, includePasswords);
    }
}
