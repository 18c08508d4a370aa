package com.tencent.connect.common;

/**
 * Stand-in for the QQ open SDK's constants: the request codes under which Tencent hands over to
 * the QQ app and gets its answer back.
 */
public final class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private Constants() {
    }
}
