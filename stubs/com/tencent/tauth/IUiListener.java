package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's answer listener: the app's QQ login and QQ share get their
 * result through it.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
