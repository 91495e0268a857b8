/*
 * Helpers for the OAuth code: one turns Parameters into a URL-encoded string, the other shows a
 * simple alert dialog.
 */
package com.welnerel.common.oauthv2.util;

import android.app.AlertDialog;
import android.content.Context;

import com.welnerel.common.oauthv2.net.Parameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

public final class Utility {

    private Utility() {
    }

    /**
     * key=value pairs joined by '&', each part URL-encoded; a null value is sent empty.
     */
    public static String encodeUrl(Parameters parameters) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : parameters) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value becomes empty, so the pair ("a", null) is written as "a=", not
            // "a=null".
            String value = pair.getValue() == null ? "" : pair.getValue();
            try {
                // URLEncoder uses form encoding, where a space becomes '+': ("q", "a b") yields
                // "q=a+b".
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this branch is not reached.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    public static void showAlert(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
    }
}
