/*
 * Opens the platform's authorization page in a WebView inside a dialog and watches every address
 * the page loads. When an address begins with the session's redirect URI, the dialog collects the
 * parameters from the query and fragment, lets the session parse them, tells the listener and
 * closes. Page-load errors and the back button also report to the listener and then dismiss the
 * dialog.
 */
package com.welnerel.common.oauthv2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welnerel.common.oauthv2.OAuthV2;
import com.welnerel.common.oauthv2.OAuthV2Listener;
import com.welnerel.common.oauthv2.R;

/**
 * Shows the platform's sign-in page and ends when the page goes to the redirect URI: its
 * parameters become the session's token (onComplete), or an error (onError). Back cancels.
 */
public class AuthorizeDialog extends Dialog implements View.OnClickListener {

    private final String mUrl;
    private final OAuthV2 mOAuth;
    private final OAuthV2Listener mListener;

    public AuthorizeDialog(Context context, String url, OAuthV2 oAuth, OAuthV2Listener listener) {
        super(context);
        mUrl = url;
        mOAuth = oAuth;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects a window feature requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_view);
        getWindow().setWindowAnimations(R.style.dialog_anim);
        ((TextView) findViewById(R.id.title_tv)).setText(mOAuth.getName());
        findViewById(R.id.back).setOnClickListener(this);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the redirect address itself; any
                // other address loads as usual.
                return redirected(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A load can start without passing through shouldOverrideUrlLoading, so the check
                // is repeated here. After the first match the dialog is dismissed, isShowing turns
                // false and this second check returns false, so the listener hears only once.
                if (redirected(url)) {
                    view.stopLoading();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // WeiboDialogError carries the WebView's description, error code and failing
                // address.
                mListener.onError(new WeiboDialogError(description, errorCode, failingUrl));
                dismiss();
            }
        });
        webView.loadUrl(mUrl);
    }

    /**
     * Ends the dialog when url is the redirect URI, reading the parameters of its fragment and
     * query.
     */
    private boolean redirected(String url) {
        // Besides matching the prefix, the isShowing test keeps a dismissed dialog from reporting
        // a second result.
        if (!isShowing() || mOAuth.getRedirectUri() == null || !url.startsWith(mOAuth.getRedirectUri())) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Bundle values = new Bundle();
        // Query first, then fragment: putString replaces, so a name present in both keeps the
        // fragment's value. For example, "...?code=1#access_token=abc&expires_in=3600" yields
        // code, access_token and expires_in.
        readParams(uri.getEncodedQuery(), values);
        readParams(uri.getEncodedFragment(), values);
        String error = values.getString("error");
        if (error != null) {
            // -1 marks an error named by the redirect itself, as opposed to a WebView error code.
            mListener.onError(new WeiboDialogError(error, -1, url));
        } else {
            // The session reads its token from values before the listener is told, so onComplete
            // receives an already filled session.
            mOAuth.parseAccessToken(values);
            mListener.onComplete(mOAuth);
        }
        dismiss();
        return true;
    }

    private static void readParams(String encoded, Bundle values) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            // eq > 0 drops pairs with no '=' and pairs with an empty name, while "a=" keeps an
            // empty value; "x&=1&a=" stores only a as "".
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // The listener is told before dismiss, the same order as the other two outcomes.
            mListener.onCancel();
            dismiss();
        }
    }
}
