/* Stand-in support: Guice bindings of the SMS store stand-ins (converter factory, configuration manager factory). */
package org.braledex.stubs;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.sm.ServiceConfigManagerFactory;

public class SmsStandInModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(SmsJsonConverterFactory.class).in(Singleton.class);
        bind(ServiceConfigManagerFactory.class).in(Singleton.class);
    }
}
