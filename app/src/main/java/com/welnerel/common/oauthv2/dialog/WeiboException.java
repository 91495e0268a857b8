/*
 * Wraps a failed API call with an optional HTTP status. HttpManager.openUrl throws it with the
 * response body and status for a non-200 answer, and with the IOException as cause for a transport
 * failure.
 */
package com.welnerel.common.oauthv2.dialog;

/**
 * A failed API request: the server's answer or the transport's message, with the HTTP status when
 * there was one.
 */
public class WeiboException extends Exception {

    private static final long serialVersionUID = 475022994858770424L;

    /**
     * Stays -1 under the two constructors without a status, so -1 means no HTTP status was read.
     */
    private int statusCode = -1;

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public WeiboException(Exception cause) {
        super(cause);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
