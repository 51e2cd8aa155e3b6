/* Stand-in for the resource library's read request. */
package org.braledex.json.resource;

public final class ReadRequest extends AbstractRequest<ReadRequest> {
    ReadRequest() {
    }
}
