/*
 * Builds the parameters for QQ microblog posts and sends them by POST to paths under the session's
 * API server.
 */
package com.welnerel.common.oauthv2.api.qq;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.RequestListener;
import com.welnerel.common.oauthv2.api.BasicAPI;
import com.welnerel.common.oauthv2.net.Parameters;

/**
 * Posts to QQ's microblog: a text, or a text with a picture.
 */
public class TAPI extends BasicAPI {

    public TAPI(OAuthV2 oAuth) {
        super(oAuth);
    }

    /**
     * Parameters keep the order added, so they go out as format, content, clientip, followed by
     * whatever the session adds.
     */
    public void add(String format, String content, String clientip, RequestListener listener) {
        Parameters params = new Parameters();
        params.add("format", format);
        params.add("content", content);
        params.add("clientip", clientip);
        request(api_server + "/t/add", params, "POST", listener);
    }

    public void addPic(String format, String content, String clientip, String picPath,
                       RequestListener listener) {
        Parameters params = new Parameters();
        params.add("format", format);
        params.add("content", content);
        params.add("clientip", clientip);
        // The picture travels as a path under the name "pic"; HttpManager.openUrl leaves a "pic"
        // pair out of its multipart text parts and adds the file under that name when given
        // picPath.
        params.add("pic", picPath);
        request(api_server + "/t/add_pic", params, "POST", listener);
    }
}
