package org.braledex.openam.core.rest.sms;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.ChoiceValues;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.AccessController;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SmsDataStoreChoiceValues dynamically fetches all Datastores configured in
 * the global configuration.
 */
public class SmsDataStoreChoiceValues extends ChoiceValues {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmsDataStoreChoiceValues.class);

    private static final String SERVICE_NAME = "amDataStoreService";
    private static final String SERVICE_VERSION = "1.0";
    private static final String SUB_CONFIG_NAME = "datastorecontainer";

    /**
     * Returns the default data store entry followed by the names of the globally configured data stores.
     * If the names cannot be retrieved, only the default entry is returned.
     *
     * @return a map of string,string
     */
    @Override
    public Map<String, String> getChoiceValues() {
        // Starts empty, so if the lookup fails only the default entry is offered.
        Set<String> dataStoreNames = new HashSet<>();
        try {
            SSOToken ssoToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
            ServiceConfigManager serviceConfigManager
                    = new ServiceConfigManager(ssoToken, SERVICE_NAME, SERVICE_VERSION);
            // pass in null to get the default global configuration
            dataStoreNames = serviceConfigManager
                    .getGlobalConfig(null)
                    .getSubConfig(SUB_CONFIG_NAME)
                    .getSubConfigNames();
        } catch (SMSException | SSOException e) {
            // The exception is not logged; the method degrades to returning only the default
            // entry.
            LOGGER.warn("Failed to retrieve global data store config names");
        }

        Map<String, String> choiceValues = new LinkedHashMap<>();
        // The default entry goes into the LinkedHashMap first, so it always comes first in the
        // returned choices.
        choiceValues.put("fd270e31-1788-4193-8734-eb2d500c47f3", "datastore.default.name");
        // Configured names map to themselves and are added after the default. On a duplicate key
        // the existing entry is kept, so a data store named like the default cannot replace the
        // default's label.
        return dataStoreNames.stream().collect(Collectors.toMap(Function.identity(), Function.identity(),
                (first, second) -> first, () -> choiceValues));
    }
}
