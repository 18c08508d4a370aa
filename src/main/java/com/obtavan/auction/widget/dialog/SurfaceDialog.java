/*
 * A base dialog for subclasses that supply a layout resource and three setup hooks.
 */
package com.obtavan.auction.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Base of the bottom dialogs: the layout is inflated into mView when the dialog is built, and
 * becomes its content on create, after which findView, initView and initListener run.
 */
public abstract class SurfaceDialog extends Dialog {
    protected View mView;

    public SurfaceDialog(Context context, int layoutRes) {
        super(context);
        // The layout is inflated with no parent, so subclasses can reach mView before the dialog
        // is shown. With a null parent, the root view's layout_ attributes are ignored.
        mView = LayoutInflater.from(context).inflate(layoutRes, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mView);
        // The hooks run in this fixed order and only from onCreate, which runs on the first show.
        // initView can therefore rely on views found in findView.
        findView();
        initView();
        initListener();
    }

    public abstract void findView();

    public abstract void initView();

    public abstract void initListener();
}
