package org.braledex.openam.core.rest.authn;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.iplanet.dpro.session.SessionID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Singleton;

import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.rest.authn.core.LoginConfiguration;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and reads authIds: signed (HMAC-SHA256), expiring tokens that tie the steps of one authentication together.
 * An authId is {@code base64url(header).base64url(claims).base64url(signature)}; its claims carry the realm, the
 * authentication session id, the index type and value, the whitelist state and the expiry time. The signing key is
 * a random key made when this helper is created.
 */
@Singleton
public class AuthIdHelper {

    private static final String ALGORITHM = "HmacSHA256";
    private static final String HEADER = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    private static final Logger logger = LoggerFactory.getLogger(AuthIdHelper.class);

    private final SecretKeySpec key;

    /**
     * Constructs the helper with a random key.
     */
    public AuthIdHelper() {
        // The key exists only in this instance, so an authId verifies only against the helper that
        // made it. A new helper, as after a restart, turns every outstanding authId into a 400.
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        this.key = new SecretKeySpec(secret, ALGORITHM);
    }

    /**
     * Creates the authId of an authentication step. A follow-up step keeps the expiry time of the authId it follows,
     * so an authentication lasts at most its realm's maximum duration, like its authentication session.
     *
     * @param loginConfiguration The login request (index type and value).
     * @param realmDN The realm DN.
     * @param sessionId The authentication session id.
     * @param previousAuthId The authId of the previous step, or null on the first step.
     * @param maxDurationInMinutes The realm's maximum authentication duration.
     * @param whitelistToken The whitelist state of this step, or null without whitelisting.
     * @return The signed authId.
     * @throws RestAuthException When the authId cannot be made.
     */
    public String createAuthId(LoginConfiguration loginConfiguration, String realmDN, SessionID sessionId,
            String previousAuthId, int maxDurationInMinutes, String whitelistToken) throws RestAuthException {
        // The expiry is in epoch milliseconds, e.g. a maximum of 5 minutes at time 1000000 gives
        // 1300000.
        long expiry = Time.currentTimeMillis() + TimeUnit.MINUTES.toMillis(maxDurationInMinutes);
        if (previousAuthId != null) {
            try {
                // A follow-up step inherits the previous expiry. A previous authId that is forged
                // or already expired is not an error here; the step gets a fresh full duration
                // instead.
                expiry = verify(previousAuthId).get("exp").asLong();
            } catch (RestAuthException e) {
                logger.debug("Previous authId not usable, starting a new expiry", e);
            }
        }
        JsonValue claims = json(object(
                field("realm", realmDN),
                field("sessionId", sessionId.toString()),
                field("authIndexType", loginConfiguration.getIndexType().getIndexType()),
                field("authIndexValue", loginConfiguration.getIndexValue()),
                field("whitelistToken", whitelistToken),
                field("exp", expiry)));
        try {
            // The signature covers the exact header.claims text that is sent, which verify
            // recomputes from the received parts.
            String payload = HEADER + "." + encode(Json.writeJson(claims));
            return payload + "." + encode(sign(payload));
        } catch (Exception e) {
            throw new RestAuthException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Cannot create authId", e);
        }
    }

    /**
     * Reads the whitelist state from a verified authId.
     *
     * @param authId The authId.
     * @return The whitelist state, or null when the authId carries none.
     * @throws RestAuthException When the authId is forged, malformed (400) or expired (401).
     */
    public String getWhitelistClaim(String authId) throws RestAuthException {
        return verify(authId).get("whitelistToken").asString();
    }

    /**
     * Reads the authentication session id from a verified authId of the given realm.
     *
     * @param authId The authId.
     * @param realm The realm of the request.
     * @return The authentication session id.
     * @throws RestAuthException When the authId is forged, malformed or of another realm (400), or expired (401).
     */
    public String getSessionId(String authId, Realm realm) throws RestAuthException {
        JsonValue claims = verify(authId);
        // Realm DNs are compared ignoring case.
        if (!realm.asDN().equalsIgnoreCase(claims.get("realm").asString())) {
            throw new RestAuthException(HttpURLConnection.HTTP_BAD_REQUEST, "authId is for another realm");
        }
        return claims.get("sessionId").asString();
    }

    private JsonValue verify(String authId) throws RestAuthException {
        // A null authId, or one without exactly three dot-separated parts, is a 400. split drops
        // trailing empty strings, so "a.b." has only two parts.
        String[] parts = authId == null ? new String[0] : authId.split("\\.");
        if (parts.length != 3) {
            throw invalid(null);
        }
        JsonValue claims;
        try {
            byte[] expected = sign(parts[0] + "." + parts[1]);
            // The signature is compared in constant time before the claims are decoded, so claims
            // with a wrong signature are never parsed. Bad Base64 throws IllegalArgumentException,
            // which also gives 400.
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                throw invalid(null);
            }
            claims = json(Json.readJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw invalid(e);
        }
        // The claims must be an object with a numeric exp.
        if (!claims.isMap() || !claims.get("exp").isNumber()) {
            throw invalid(null);
        }
        // An exp equal to now already counts as expired. Expiry is a 401, unlike the 400 of a bad
        // authId.
        if (claims.get("exp").asLong() <= Time.currentTimeMillis()) {
            throw new RestAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, "Authentication timed out");
        }
        return claims;
    }

    private static RestAuthException invalid(Throwable cause) {
        return new RestAuthException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid authId", cause);
    }

    private byte[] sign(String payload) throws GeneralSecurityException {
        // A new Mac is made on each call, as Mac instances are not thread-safe and this helper is
        // a singleton.
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(key);
        return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
