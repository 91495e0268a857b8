/*
 * Fills in the OAuthV2 base for the open.weibo.cn authorize endpoint and the api.weibo.com API
 * server. startAuthDialog builds an implicit-grant URL from the client id, response type, redirect
 * URI and display mode, then shows an AuthorizeDialog if the INTERNET permission is held.
 * parseAccessToken stores the token, expiry and uid from a Bundle. setAPIParams adds only the
 * access token to each API parameter set.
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

public class OAuthV2_Sina extends OAuthV2 {

    private static final long serialVersionUID = -4667312552797390709L;

    public final static String OAUTH_V2_AUTHORIZE_URL =
            "https://open.weibo.cn/oauth2/authorize";
    public final static String OAUTH_V2_GET_ACCESS_TOKEN_URL =
            "https://open.weibo.cn/oauth2/access_token";

    public static final String API_SERVER = "https://api.weibo.com/2";

    /**
     * There is no setter, so every authorize URL carries display=mobile.
     */
    private String display = "mobile";

    private String uid = null;

    public OAuthV2_Sina() {
        super();
    }

    /**
     * Sets the id and redirect URI through setters after the no-argument super call and passes no
     * client secret.
     */
    public OAuthV2_Sina(String clientid, String Redirect_url) {
        super();
        this.setClientId(clientid);
        this.setRedirectUri(Redirect_url);
    }

    @Override
    public Parameters getAuthorizationParamsList() {
        // Replaces the inherited list with exactly four pairs. responseType is read from the
        // field, so it holds "token" only once generateImplicitGrantUrl has set it.
        Parameters parameters = new Parameters();
        parameters.add(new BasicNameValuePair("client_id", clientId));
        parameters.add(new BasicNameValuePair("response_type", responseType));
        parameters.add(new BasicNameValuePair("redirect_uri", redirectUri));
        parameters.add(new BasicNameValuePair("display", display));
        return parameters;
    }

    @Override
    public String generateImplicitGrantUrl() {
        setResponseType("token");
        String encodedParams = Utility.encodeUrl(getAuthorizationParamsList());
        return OAUTH_V2_AUTHORIZE_URL + "?" + encodedParams;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void startAuthDialog(Context context, OAuthV2Listener listener) {
        final String authUrl = this.generateImplicitGrantUrl();

        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Utility.showAlert(context, "Error", "Application requires permission to access the Internet");
        } else {

            new AuthorizeDialog(context, authUrl, this, listener).show();
        }
    }

    @Override
    public boolean parseAccessToken(Bundle values) {
        // Absent keys give null here, which then replaces any stored token, expiry or uid.
        final String accessToken = values.getString("access_token");
        final String expireIn = values.getString("expires_in");
        final String uid = values.getString("uid");

        this.setAccessToken(accessToken);
        this.setExpiresIn(expireIn);
        this.setUid(uid);

        // Returns false in every case, even when a token was present.
        return false;
    }

    @Override
    public String getApiServerUrl() {
        return API_SERVER;
    }

    @Override
    public Parameters setAPIParams(Parameters params) {

        // Uses the getter and adds nothing else; the passed object is changed in place and
        // returned.
        params.add("access_token", getAccessToken());

        return params;
    }

    @Override
    public String getName() {
        return "新浪微薄登录";
    }
}
