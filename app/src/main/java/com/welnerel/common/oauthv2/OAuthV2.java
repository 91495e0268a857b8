/*
 * Holds one platform's OAuth 2.0 client settings and the token obtained for it, while subclasses
 * supply the platform's URLs, sign-in dialog and token parsing. authorize hands straight to the
 * subclass's startAuthDialog. AuthorizeDialog later passes the redirect parameters to
 * parseAccessToken. From then on, isSessionValid depends on setAccessToken and setExpiresIn having
 * filled the token and expiry. BasicAPI reads the API server from the session and lets
 * setAPIParams add the session's own parameters to every request.
 */
package com.welnerel.common.oauthv2;

import android.content.Context;
import android.os.Bundle;

import com.welnerel.common.oauthv2.net.Parameters;

import java.io.Serializable;

import org.apache.http.message.BasicNameValuePair;

/**
 * An OAuth 2.0 session with one platform: client settings, the access token and when it expires.
 * Kept with the user, so it is Serializable.
 */
public abstract class OAuthV2 implements Serializable {

    private static final long serialVersionUID = 2683201536364816245L;

    protected String clientId;
    protected String clientSecret;
    protected String redirectUri;
    /**
     * Defaults to the authorization-code flow; setResponseType changes the value that
     * getAuthorizationParamsList sends.
     */
    protected String responseType = "code";
    protected String scope;
    protected String accessToken;
    /**
     * Kept as the raw text received; only expiresTime decides validity.
     */
    private String expiresIn;
    /** When the token stops being valid, in milliseconds; 0 while there is no token. */
    private long expiresTime;

    public OAuthV2() {
    }

    public OAuthV2(String clientId, String clientSecret, String redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    /**
     * Parameters keep insertion order, so the list reads client_id, response_type, redirect_uri;
     * scope is not added here.
     */
    public Parameters getAuthorizationParamsList() {
        Parameters parameters = new Parameters();
        parameters.add(new BasicNameValuePair("client_id", clientId));
        parameters.add(new BasicNameValuePair("response_type", responseType));
        parameters.add(new BasicNameValuePair("redirect_uri", redirectUri));
        return parameters;
    }

    /**
     * A session is valid while it holds a token and expires_in seconds have not passed since it
     * was stored.
     */
    public boolean isSessionValid() {
        // Both conditions matter: a token set without setExpiresIn keeps expiresTime at 0 and is
        // never valid.
        return accessToken != null && System.currentTimeMillis() < expiresTime;
    }

    public void authorize(Context context, OAuthV2Listener listener) {
        startAuthDialog(context, listener);
    }

    public abstract String generateImplicitGrantUrl();

    public abstract void startAuthDialog(Context context, OAuthV2Listener listener);

    public abstract boolean parseAccessToken(Bundle values);

    public abstract String getApiServerUrl();

    public abstract Parameters setAPIParams(Parameters params);

    public abstract String getName();

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    /**
     * Counts the lifetime from now; a missing or unreadable value leaves the session expired.
     */
    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
        try {
            // For "3600" stored at time t, expiresTime becomes t + 3,600,000 ms. Long.parseLong
            // also throws NumberFormatException on null, which is how a missing value ends at 0.
            expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expiresTime = 0;
        }
    }
}
