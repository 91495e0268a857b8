/*
 * Base for platform API wrappers: it reads the API server once from the session, then sends each
 * request through HttpAsyncRunner after the session has added its own parameters.
 */
package com.welnerel.common.oauthv2.api;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.net.HttpAsyncRunner;
import com.welnerel.common.oauthv2.net.Parameters;

/**
 * Base of the platform APIs: the session's API server and its request parameters.
 */
public abstract class BasicAPI {

    protected String api_server;
    protected OAuthV2 oAuth;

    public BasicAPI(OAuthV2 oAuth) {
        this.oAuth = oAuth;
        api_server = oAuth.getApiServerUrl();
    }

    protected void request(String url, Parameters params, String httpMethod,
                           RequestListener listener) {
        // Runs before sending so the session's own parameters travel in the same Parameters object
        // that is handed to HttpAsyncRunner.
        oAuth.setAPIParams(params);
        HttpAsyncRunner.request(url, params, httpMethod, listener);
    }
}
