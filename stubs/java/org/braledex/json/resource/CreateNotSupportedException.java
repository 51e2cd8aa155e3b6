/* Stand-in for the resource library's exception: create is not supported by the resource (501). */
package org.braledex.json.resource;

public class CreateNotSupportedException extends NotSupportedException {
    private static final long serialVersionUID = 1L;

    public CreateNotSupportedException() {
        super((String) null);
    }
}
