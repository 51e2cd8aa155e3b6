/* Stand-in for the JOSE library's JWE key-management algorithms, by their JOSE names. */
package org.braledex.json.jose.jwe;

import org.braledex.json.jose.exceptions.JweException;

public enum JweAlgorithm {
    RSAES_PKCS1_V1_5("RSA1_5", JweAlgorithmType.RSA),
    RSA_OAEP("RSA-OAEP", JweAlgorithmType.RSA),
    RSA_OAEP_256("RSA-OAEP-256", JweAlgorithmType.RSA),
    A128KW("A128KW", JweAlgorithmType.AES_KEYWRAP),
    A192KW("A192KW", JweAlgorithmType.AES_KEYWRAP),
    A256KW("A256KW", JweAlgorithmType.AES_KEYWRAP),
    DIRECT("dir", JweAlgorithmType.DIRECT),
    ECDH_ES("ECDH-ES", JweAlgorithmType.ECDH_ES),
    ECDH_ES_A128KW("ECDH-ES+A128KW", JweAlgorithmType.ECDH_ES),
    ECDH_ES_A192KW("ECDH-ES+A192KW", JweAlgorithmType.ECDH_ES),
    ECDH_ES_A256KW("ECDH-ES+A256KW", JweAlgorithmType.ECDH_ES);

    private final String name;
    private final JweAlgorithmType type;

    JweAlgorithm(String name, JweAlgorithmType type) {
        this.name = name;
        this.type = type;
    }

    public static JweAlgorithm parseAlgorithm(String algorithm) {
        for (JweAlgorithm candidate : values()) {
            if (candidate.name.equalsIgnoreCase(algorithm) || candidate.name().equalsIgnoreCase(algorithm)) {
                return candidate;
            }
        }
        throw new JweException("Unknown JWE algorithm: " + algorithm);
    }

    public JweAlgorithmType getAlgorithmType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
