package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the old Weibo SDK's login error: the error code and message the Weibo app gave.
 */
public class WbConnectErrorMessage {
    public final String errorCode;
    public final String errorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
