/* Stand-in for the HTTP library's response status: a code with its reason phrase. */
package org.braledex.http.protocol;

public final class Status {
    public static final Status OK = new Status(200, "OK");
    public static final Status INTERNAL_SERVER_ERROR = new Status(500, "Internal Server Error");

    private final int code;
    private final String reasonPhrase;

    private Status(int code, String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " " + reasonPhrase;
    }
}
