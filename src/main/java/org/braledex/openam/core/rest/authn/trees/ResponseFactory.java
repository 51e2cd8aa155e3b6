/*
 * Builds a 200 OK response whose entity is the given JSON's underlying object; a null argument
 * yields an OK response with no entity.
 */
package org.braledex.openam.core.rest.authn.trees;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;

public class ResponseFactory {

    public static Response createResponse(JsonValue jsonResponse) {
        Response response = new Response(Status.OK);
        if (jsonResponse != null) {
            response.setEntity(jsonResponse.getObject());
        }
        return response;
    }
}
