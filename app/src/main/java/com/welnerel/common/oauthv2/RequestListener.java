/*
 * Callbacks for an API request: the response text, an IOException, or a WeiboException.
 */
package com.welnerel.common.oauthv2;

import com.welnerel.common.oauthv2.dialog.WeiboException;

import java.io.IOException;

public interface RequestListener {
    abstract public void onAPIComplete(String response);

    abstract public void onAPIIOException(IOException e);

    abstract public void onAPIError(WeiboException e);
}
