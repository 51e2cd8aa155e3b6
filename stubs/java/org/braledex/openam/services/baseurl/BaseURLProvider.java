/* Stand-in for the server's base URL provider: the deployment root URL of a request. */
package org.braledex.openam.services.baseurl;

import com.iplanet.am.util.SystemProperties;

import javax.servlet.http.HttpServletRequest;

public class BaseURLProvider {

    public String getRootURL(HttpServletRequest request) {
        if (request == null) {
            return SystemProperties.get("com.iplanet.am.server.protocol") + "://"
                    + SystemProperties.get("com.iplanet.am.server.host") + ":"
                    + SystemProperties.get("com.iplanet.am.server.port")
                    + SystemProperties.get("com.iplanet.am.services.deploymentDescriptor");
        }
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + contextPath;
    }
}
