/* Stand-in for the JOSE library's exception about JSON web encryption (here: an unknown algorithm name). */
package org.braledex.json.jose.exceptions;

public class JweException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JweException(String message) {
        super(message);
    }
}
