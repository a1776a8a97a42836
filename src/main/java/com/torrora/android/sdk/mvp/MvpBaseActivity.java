/*
 * Subclasses supply their presenter through attachPresenter, called once per onCreate. They share
 * one progress dialog that showLoading creates on first use and then reuses, changing only its
 * message.
 */
package com.torrora.android.sdk.mvp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A screen with a presenter, made before the screen's own onCreate code runs.
 */
public abstract class MvpBaseActivity<P> extends Activity {
    protected P presenter;
    private ProgressDialog loading;

    protected abstract P attachPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter = attachPresenter();
        super.onCreate(savedInstanceState);
    }

    public void showLoading(String message) {
        if (loading == null) {
            loading = new ProgressDialog(this);
        }
        loading.setMessage(message);
        loading.show();
    }

    public void hideLoading() {
        // Before any showLoading there is no dialog, so this does nothing.
        if (loading != null) {
            loading.dismiss();
        }
    }
}
