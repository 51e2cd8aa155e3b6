/* Stand-in for the JOSE library's families of JWE key-management algorithms. */
package org.braledex.json.jose.jwe;

public enum JweAlgorithmType {
    RSA,
    AES_KEYWRAP,
    DIRECT,
    ECDH_ES
}
