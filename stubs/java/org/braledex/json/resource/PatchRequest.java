/* Stand-in for the resource library's patch request (only its type is used: authorization modules take it). */
package org.braledex.json.resource;

public final class PatchRequest extends AbstractRequest<PatchRequest> {
    PatchRequest() {
    }
}
