package org.braledex.openam.core.rest.authn.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.http.protocol.Request;
import org.braledex.openam.authentication.AuthIndexType;
import org.braledex.openam.core.realms.Realm;

/**
 * Holds the details of one login request: the HTTP request and response, the realm, what to authenticate with
 * (index type and value), the caller's existing SSO token id, the ongoing authentication session's id, and the
 * force-auth and no-session flags. Setters return this instance so a configuration can be built in one chain.
 */
public class LoginConfiguration {

    /**
     * The servlet pair and the Request form of the same call are held apart, because callers read
     * whichever one they need.
     */
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;
    private Request request;
    private Realm realm;
    /**
     * Defaults to NONE, so a configuration built without calling indexType still reports a type.
     */
    private AuthIndexType indexType = AuthIndexType.NONE;
    /**
     * Read together with indexType; its meaning (tree name, level or advice) depends on that type.
     */
    private String indexValue;
    /**
     * Null when the caller has no existing session.
     */
    private String ssoTokenId;
    /**
     * Null on the first step; set on later steps to continue the same authentication session.
     */
    private String sessionId;
    /**
     * Both flags default to false when their setters are not called.
     */
    private boolean forceAuth;
    private boolean noSession;

    /**
     * Sets the servlet request.
     *
     * @param httpRequest The servlet request.
     * @return This configuration.
     */
    public LoginConfiguration httpRequest(HttpServletRequest httpRequest) {
        // Setters do no checks; null is stored as given, and each later call replaces the earlier
        // value.
        this.httpRequest = httpRequest;
        return this;
    }

    /**
     * Sets the servlet response.
     *
     * @param httpResponse The servlet response.
     * @return This configuration.
     */
    public LoginConfiguration httpResponse(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
        return this;
    }

    /**
     * Sets the HTTP request.
     *
     * @param request The HTTP request.
     * @return This configuration.
     */
    public LoginConfiguration request(Request request) {
        this.request = request;
        return this;
    }

    /**
     * Sets the realm.
     *
     * @param realm The realm authenticated in.
     * @return This configuration.
     */
    public LoginConfiguration realm(Realm realm) {
        this.realm = realm;
        return this;
    }

    /**
     * Sets the index type.
     *
     * @param indexType The index type.
     * @return This configuration.
     */
    public LoginConfiguration indexType(AuthIndexType indexType) {
        // Passing null here replaces the NONE default, so getIndexType then returns null.
        this.indexType = indexType;
        return this;
    }

    /**
     * Sets the index value.
     *
     * @param indexValue The index value (tree name, level or advice).
     * @return This configuration.
     */
    public LoginConfiguration indexValue(String indexValue) {
        this.indexValue = indexValue;
        return this;
    }

    /**
     * Sets the caller's existing SSO token id.
     *
     * @param ssoTokenId The token id, or null without a session.
     * @return This configuration.
     */
    public LoginConfiguration ssoTokenId(String ssoTokenId) {
        this.ssoTokenId = ssoTokenId;
        return this;
    }

    /**
     * Sets the id of the ongoing authentication session.
     *
     * @param sessionId The authentication session id, or null on a first step.
     * @return This configuration.
     */
    public LoginConfiguration sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Sets whether authentication runs even with a valid session.
     *
     * @param forceAuth The ForceAuth flag.
     * @return This configuration.
     */
    public LoginConfiguration forceAuth(boolean forceAuth) {
        this.forceAuth = forceAuth;
        return this;
    }

    /**
     * Sets whether success creates no session.
     *
     * @param noSession The noSession flag.
     * @return This configuration.
     */
    public LoginConfiguration noSession(boolean noSession) {
        this.noSession = noSession;
        return this;
    }

    /**
     * @return The servlet request.
     */
    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    /**
     * @return The servlet response.
     */
    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    /**
     * @return The HTTP request.
     */
    public Request getRequest() {
        return request;
    }

    /**
     * @return The realm.
     */
    public Realm getRealm() {
        return realm;
    }

    /**
     * @return The index type, never null.
     */
    public AuthIndexType getIndexType() {
        return indexType;
    }

    /**
     * @return The index value.
     */
    public String getIndexValue() {
        return indexValue;
    }

    /**
     * @return The caller's SSO token id, or null.
     */
    public String getSSOTokenId() {
        return ssoTokenId;
    }

    /**
     * @return The authentication session id, or null.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return Whether authentication is forced.
     */
    public boolean isForceAuth() {
        return forceAuth;
    }

    /**
     * @return Whether no session is created.
     */
    public boolean isNoSession() {
        return noSession;
    }
}
