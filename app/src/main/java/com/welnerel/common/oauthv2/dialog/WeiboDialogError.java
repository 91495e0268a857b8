/*
 * Describes why the authorization dialog failed; it extends Throwable but is handed to onError
 * rather than thrown.
 */
package com.welnerel.common.oauthv2.dialog;

/**
 * How an authorization page failed: the page's error text, its code and the address it failed on.
 */
public class WeiboDialogError extends Throwable {

    private static final long serialVersionUID = -5924564536937349716L;

    /**
     * The WebView's error code, or -1 when the failure came from the redirect's error parameter.
     */
    private int mErrorCode;
    private String mFailingUrl;

    public WeiboDialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getFailingUrl() {
        return mFailingUrl;
    }
}
