/*
 * Builds the parameters for Sina Weibo status posts and sends them by POST to the JSON endpoints
 * under the session's API server.
 */
package com.welnerel.common.oauthv2.api.sina;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.BasicAPI;
import com.welnerel.common.oauthv2.net.Parameters;

/**
 * Posts a Sina Weibo status: a text, or a text with a picture.
 */
public class StatusesAPI extends BasicAPI {

    public StatusesAPI(OAuthV2 oAuth) {
        super(oAuth);
    }

    public void update(String status, String lat, String lon, RequestListener listener) {
        Parameters params = new Parameters();
        params.add("status", status);
        params.add("lat", lat);
        // The longitude is sent under the name "long", not "lon"; lat and lon pass through as text
        // unchanged.
        params.add("long", lon);
        request(api_server + "/statuses/update.json", params, "POST", listener);
    }

    public void upload(String status, String picPath, String lat, String lon,
                       RequestListener listener) {
        Parameters params = new Parameters();
        params.add("status", status);
        // pic sits between status and lat, and its value is the local file path, not the picture's
        // bytes.
        params.add("pic", picPath);
        params.add("lat", lat);
        params.add("long", lon);
        request(api_server + "/statuses/upload.json", params, "POST", listener);
    }
}
