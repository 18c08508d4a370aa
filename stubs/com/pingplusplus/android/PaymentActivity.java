package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for Ping++'s payment screen. No payment service is reached: it answers at once with
 * RESULT_OK and "pay_result" "fail" (or "success" only after a test's Pingpp.setPaidForTest(true)),
 * with "error_msg" and "extra_msg" saying why.
 */
public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String charge = getIntent().getStringExtra(Pingpp.EXTRA_CHARGE);
        Intent result = new Intent();
        if (TextUtils.isEmpty(charge)) {
            result.putExtra("pay_result", "fail");
            result.putExtra("error_msg", "invalid_charge");
            result.putExtra("extra_msg", "charge is empty");
        } else if (Pingpp.isPaidForTest()) {
            result.putExtra("pay_result", "success");
            result.putExtra("error_msg", "");
            result.putExtra("extra_msg", "");
        } else {
            result.putExtra("pay_result", "fail");
            result.putExtra("error_msg", "unpaid");
            result.putExtra("extra_msg", "payment stand-in: no payment service");
        }
        // Answers at once without reaching any payment channel, whereas the Ping++ payment screen
        // runs the charge's channel and answers only when that payment ends.
        setResult(RESULT_OK, result);
        finish();
    }
}
