/* Stand-in for the HTTP library's response: status, headers and an entity (here the JSON content as plain objects). */
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Response {
    private Status status;
    private Object entity;
    private final List<Header> headers = new ArrayList<>();

    public Response(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    public Response addHeaders(Header... toAdd) {
        Collections.addAll(headers, toAdd);
        return this;
    }

    public List<Header> getHeaders() {
        return Collections.unmodifiableList(headers);
    }
}
