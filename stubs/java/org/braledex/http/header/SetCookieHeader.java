/* Stand-in for the HTTP library's Set-Cookie header: one header line per cookie. */
package org.braledex.http.header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Header;

public class SetCookieHeader extends Header {
    public static final String NAME = "Set-Cookie";

    private final List<Cookie> cookies;

    public SetCookieHeader(List<Cookie> cookies) {
        this.cookies = Collections.unmodifiableList(new ArrayList<>(cookies));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (Cookie cookie : cookies) {
            StringBuilder sb = new StringBuilder(cookie.getName()).append('=')
                    .append(cookie.getValue() == null ? "" : cookie.getValue());
            if (cookie.getPath() != null) {
                sb.append("; Path=").append(cookie.getPath());
            }
            if (cookie.getDomain() != null) {
                sb.append("; Domain=").append(cookie.getDomain());
            }
            if (cookie.getExpires() != null) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                sb.append("; Expires=").append(format.format(cookie.getExpires()));
            }
            if (Boolean.TRUE.equals(cookie.isSecure())) {
                sb.append("; Secure");
            }
            if (Boolean.TRUE.equals(cookie.isHttpOnly())) {
                sb.append("; HttpOnly");
            }
            values.add(sb.toString());
        }
        return values;
    }
}
