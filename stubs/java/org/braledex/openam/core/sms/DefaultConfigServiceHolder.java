/* Stand-in for the server's static holder of the default configuration service. */
package org.braledex.openam.core.sms;

public final class DefaultConfigServiceHolder {
    private static final DefaultConfigService SERVICE = new DefaultConfigService();

    private DefaultConfigServiceHolder() {
    }

    public static DefaultConfigService get() {
        return SERVICE;
    }
}
