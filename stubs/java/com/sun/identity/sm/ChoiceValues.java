/* Stand-in for the server's SMS hook computing an attribute's choice values at run time. */
package com.sun.identity.sm;

import java.util.Map;

public abstract class ChoiceValues {

    public abstract Map<String, String> getChoiceValues();

    public Map<String, String> getChoiceValues(Map<String, Object> envParams) {
        return getChoiceValues();
    }
}
