/*
 * Loads a page in a WebView whose address is BASE_URL filled with the "express_type" and "post_id"
 * Intent extras; the back button only finishes.
 */
package com.welnerel.paimai.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.welnerel.paimai.R;

public class WebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The two %s slots take the type first and the id second, in the order String.format receives
     * them.
     */
    public static String BASE_URL = "http://m.kuaidi100.com/index_all.html?type=%s&postid=%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById(R.id.back_btn).setOnClickListener(this);
        WebView web = (WebView) findViewById(R.id.webView);
        String type = getIntent().getStringExtra("express_type");
        String postId = getIntent().getStringExtra("post_id");
        String url;
        // Only a missing type selects the fixed fallback values; a type given without an id
        // formats the id as the text "null".
        if (type == null)
            url = String.format(BASE_URL, "shunfeng", "013226787276");
        else
            url = String.format(BASE_URL, type, postId);
        // JavaScript is enabled before loadUrl so that the page's scripts run on the first load.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(url);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
