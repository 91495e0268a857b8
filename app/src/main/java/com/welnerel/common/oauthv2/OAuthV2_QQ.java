/*
 * Fills in the OAuthV2 base for the open.t.qq.com OAuth 2 endpoints. startAuthDialog builds an
 * implicit-grant authorize URL and, if the app holds the INTERNET permission, shows an
 * AuthorizeDialog for it. parseAccessToken takes a Bundle of returned values and stores the token,
 * expiry, openid and openkey on this object. setAPIParams then adds the client id, token, scope,
 * openid and a fixed version to each API parameter set, with API_SERVER as the base URL.
 */
package com.welnerel.common.oauthv2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welnerel.common.oauthv2.dialog.AuthorizeDialog;
import com.welnerel.common.oauthv2.net.Parameters;
import com.welnerel.common.oauthv2.util.Utility;

import org.apache.http.message.BasicNameValuePair;

public class OAuthV2_QQ extends OAuthV2 {

    private static final long serialVersionUID = -4667312552797390709L;
    private String type = "default";
    private String openid = null;
    private int status;
    private String clientIP;
    private String openkey;

    public final static String OAUTH_V2_AUTHORIZE_URL =
            "https://open.t.qq.com/cgi-bin/oauth2/authorize";
    public final static String OAUTH_V2_GET_ACCESS_TOKEN_URL =
            "https://open.t.qq.com/cgi-bin/oauth2/access_token";

    public static final String API_SERVER = "https://open.t.qq.com/api";

    public OAuthV2_QQ() {
        super();
    }

    public OAuthV2_QQ(String clientId, String clientSecret, String redirectUri) {
        super(clientId, clientSecret, redirectUri);
    }

    /**
     * Builds the implicit-grant authorization URL.
     * 
     * @return
     */
    @Override
    public String generateImplicitGrantUrl() {
        // Stores "token" as the response type on this object before the parameter list is built,
        // and the value stays set after the call returns.
        setResponseType("token");
        String encodedParams = Utility.encodeUrl(getAuthorizationParamsList());
        return OAUTH_V2_AUTHORIZE_URL + "?" + encodedParams;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpenkey() {
        return openkey;
    }

    public void setOpenkey(String openkey) {
        this.openkey = openkey;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void startAuthDialog(Context context, OAuthV2Listener listener) {
        String authUrl = this.generateImplicitGrantUrl();
        // The URL is built even when the permission is missing; in that case the user sees an
        // alert instead of the dialog, and the listener is not called here.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Utility.showAlert(context, "Error", "Application requires permission to access the Internet");
        } else {
            new AuthorizeDialog(context, authUrl, this, listener).show();
        }
    }

    @Override
    public boolean parseAccessToken(Bundle values) {
        // Bundle.getString returns null for an absent key, so a missing value overwrites the
        // stored field with null.
        final String accessToken = values.getString("access_token");
        final String expireIn = values.getString("expires_in");
        final String openid = values.getString("openid");
        final String openkey = values.getString("openkey");
        this.setAccessToken(accessToken);
        this.setExpiresIn(expireIn);
        this.setOpenid(openid);
        this.setOpenkey(openkey);

        // Returns false in every case, whatever the Bundle held.
        return false;
    }

    @Override
    public String getApiServerUrl() {
        return API_SERVER;
    }

    @Override
    public Parameters setAPIParams(Parameters params) {
        // Appends to the caller's Parameters object and returns that same object. openid stays
        // null until parseAccessToken or setOpenid sets it, and the access token is empty in the
        // same way, so calls made before authorization send those pairs with null values.
        params.add(new BasicNameValuePair("oauth_consumer_key", clientId));
        params.add(new BasicNameValuePair("access_token", accessToken));
        params.add(new BasicNameValuePair("scope", scope));
        params.add(new BasicNameValuePair("openid", openid));
        params.add("oauth_version", "2.a");
        return params;
    }

    @Override
    public String getName() {
        // Returns a fixed Chinese-language label for this provider.
        return "腾讯微薄登录";
    }
}
