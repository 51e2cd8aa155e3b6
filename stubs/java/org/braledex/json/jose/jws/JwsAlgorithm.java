/* Stand-in for the JOSE library's JWS signing algorithms, by their JOSE names. */
package org.braledex.json.jose.jws;

public enum JwsAlgorithm {
    NONE("none", JwsAlgorithmType.NONE),
    HS256("HS256", JwsAlgorithmType.HMAC),
    HS384("HS384", JwsAlgorithmType.HMAC),
    HS512("HS512", JwsAlgorithmType.HMAC),
    RS256("RS256", JwsAlgorithmType.RSA),
    RS384("RS384", JwsAlgorithmType.RSA),
    RS512("RS512", JwsAlgorithmType.RSA),
    PS256("PS256", JwsAlgorithmType.RSA),
    PS384("PS384", JwsAlgorithmType.RSA),
    PS512("PS512", JwsAlgorithmType.RSA),
    ES256("ES256", JwsAlgorithmType.ECDSA),
    ES384("ES384", JwsAlgorithmType.ECDSA),
    ES512("ES512", JwsAlgorithmType.ECDSA);

    private final String name;
    private final JwsAlgorithmType type;

    JwsAlgorithm(String name, JwsAlgorithmType type) {
        this.name = name;
        this.type = type;
    }

    public static JwsAlgorithm parseAlgorithm(String algorithm) {
        for (JwsAlgorithm candidate : values()) {
            if (candidate.name.equalsIgnoreCase(algorithm)) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Unknown JWS algorithm: " + algorithm);
    }

    public JwsAlgorithmType getAlgorithmType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
