/*
 * Wraps the info/update API call. The constructor builds the endpoint URL from the inherited
 * api_server. update sends format, op and type as a GET through the inherited request method,
 * which reports back to the given listener.
 */
package com.welnerel.common.oauthv2.api.qq;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.BasicAPI;
import com.welnerel.common.oauthv2.net.Parameters;

import org.apache.http.message.BasicNameValuePair;

public class InfoAPI extends BasicAPI {
    private String infoUpdateUrl;

    public InfoAPI(OAuthV2 OAuthVersion) {
        super(OAuthVersion);
        infoUpdateUrl = api_server + "/info/update";
    }

    public void update(String format, String op, String type, RequestListener listener) {
        Parameters params = new Parameters();
        params.add(new BasicNameValuePair("format", format));
        params.add(new BasicNameValuePair("op", op));
        params.add(new BasicNameValuePair("type", type));

        super.request(infoUpdateUrl, params, "GET", listener);
    }
}
