package org.braledex.openam.core.rest.sms;

import com.sun.identity.sm.DefaultValues;

import java.util.Collections;
import java.util.Set;

/**
 * The SMSDataStoreDefaultValues provides the fallback default datastore value.
 */
public class SmsDataStoreDefaultValues extends DefaultValues {

    public Set<String> getDefaultValues() {
        // This must stay equal to the default key in SmsDataStoreChoiceValues, so the default
        // value is one of the offered choices.
        return Collections.singleton("fd270e31-1788-4193-8734-eb2d500c47f3");
    }
}
