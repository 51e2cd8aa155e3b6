/* Stand-in for the server's webhook session helper: records on a new session the webhooks to call at its logout. */
package org.braledex.openam.webhook;

import com.iplanet.dpro.session.service.SessionBuilder;

import java.util.Collections;
import java.util.List;

public final class WebhookSessionHelper {

    public static final String WEBHOOKS_PROPERTY = "webhooks";

    private WebhookSessionHelper() {
    }

    public static void addWebhooks(List<String> webhooks, SessionBuilder builder) {
        builder.setProperties(Collections.singletonMap(WEBHOOKS_PROPERTY, String.join("|", webhooks)));
    }
}
