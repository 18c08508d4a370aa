package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Ping++ payment SDK (billing, so it answers unpaid). createPayment opens the
 * payment screen PaymentActivity for a result under REQUEST_CODE_PAYMENT with the charge; the
 * screen answers RESULT_OK with extras "pay_result" ("fail" unless paid), "error_msg" and
 * "extra_msg". Only a test's own call to setPaidForTest(true) makes it answer "success".
 */
public final class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 0x2a1;
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    private static volatile boolean paidForTest;

    private Pingpp() {
    }

    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(EXTRA_CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * For tests only: whether the payment screen answers paid.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    static boolean isPaidForTest() {
        return paidForTest;
    }
}
