/* Stand-in for the server's session builder: collects the settings of a new session and creates it. */
package com.iplanet.dpro.session.service;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;

import java.util.Map;

import org.braledex.openam.session.Session;

public interface SessionBuilder {

    void setType(SessionType type);

    void setMaxSessionTime(long maxSessionTime);

    void setMaxIdleTime(long maxIdleTime);

    void setMaxCachingTime(long maxCachingTime);

    void setClientID(String clientID);

    void setClientDomain(String clientDomain);

    void setProperty(String key, String value);

    void setProperties(Map<String, String> properties);

    Map<String, String> getSessionProperties();

    void enforceSessionQuota(String userDN);

    Session build() throws SessionException;

    SessionBuilder withSessionCategory(SessionCategory sessionCategory);
}
