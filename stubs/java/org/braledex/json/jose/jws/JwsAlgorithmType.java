/* Stand-in for the JOSE library's families of JWS signing algorithms. */
package org.braledex.json.jose.jws;

public enum JwsAlgorithmType {
    NONE,
    HMAC,
    RSA,
    ECDSA
}
