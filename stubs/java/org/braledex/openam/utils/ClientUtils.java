/* Stand-in for the server's client helpers: the caller's IP address from the servlet request. */
package org.braledex.openam.utils;

import javax.servlet.http.HttpServletRequest;

public final class ClientUtils {

    private ClientUtils() {
    }

    public static String getClientIPAddress(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
