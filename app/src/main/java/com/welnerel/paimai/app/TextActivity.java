/*
 * Shows a title and a string resource passed in the launching Intent, and reports to the caller
 * whether the user agreed: the agree button finishes with RESULT_OK, the back button with
 * RESULT_CANCELED, and each exit plays the same top_in/bottom_out transition.
 */
package com.welnerel.paimai.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnerel.paimai.R;

public class TextActivity extends BaseActivity implements View.OnClickListener {
    private TextView title;
    private TextView text;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texts);
        title = (TextView) findViewById(R.id.title_tv);
        text = (TextView) findViewById(R.id.text);
        final View agree = findViewById(R.id.agree_btn);
        findViewById(R.id.back_btn).setOnClickListener(this);
        agree.setOnClickListener(this);
        final Intent intent = getIntent();
        final String titleS = intent.getStringExtra("title");
        title.setText(titleS);
        // The "text" extra carries a string resource id, not the text itself; -1 is the default
        // for a missing extra, so the view then keeps its layout text.
        final int id = intent.getIntExtra("text", -1);
        if (id != -1)
            text.setText(id);
        // This defaults to true, so a caller must pass false to hide the button; INVISIBLE still
        // keeps the button's space in the layout.
        final boolean agreeShow = intent.getBooleanExtra("agreeShow", true);
        if (agreeShow) {
            agree.setVisibility(View.VISIBLE);
        } else {
            agree.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                break;
            case R.id.agree_btn:
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never calls setResult, so the caller gets the default cancelled result.
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

}
