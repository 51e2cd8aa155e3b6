package org.braledex.openam.core.rest.sms;

/**
 * Interface to obtain created instances of {@link SmsServerPropertiesResource} using a @Assisted annotated constructor.
 */
public interface SmsServerPropertiesResourceFactory {
    /**
     * Builds a server properties resource for the given organization and root suffix flag.
     */
    public SmsServerPropertiesResource create(String organizationName, boolean isRootSuffix);
}
