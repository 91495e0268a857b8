/*
 * Base activity whose toast helpers keep at most one of its toasts showing. Every showToast
 * variant cancels the toast it showed last, then shows a new long or short one, optionally
 * positioned by gravity and offsets. onStop cancels the current toast, so no toast outlives the
 * visible activity.
 */
package com.welnerel.paimai.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 所有Activity的父类
 */
public class BaseActivity extends FragmentActivity {
    /**
     * The toast this activity showed last; null until the first show call, and kept after it is
     * cancelled.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void showToastLong(String text) {
        cancleToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public void showToastLong(String text, int gravity, int x, int y) {
        cancleToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, x, y);
        toast.show();
    }

    /**
     * The int overloads take a string resource id, not a number to display.
     */
    public void showToastLong(int text) {
        cancleToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public void showToastShort(String text) {
        cancleToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToastShort(String text, int gravity, int x, int y) {
        cancleToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, x, y);
        toast.show();
    }

    public void showToastShort(int text) {
        cancleToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Only the null check is needed, so the first show call on a fresh activity cancels nothing.
     */
    private void cancleToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onStop() {
        // 取消显示Toast信息
        cancleToast();
        super.onStop();
    }

}
