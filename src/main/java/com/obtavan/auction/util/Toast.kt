/*
 * Extension that shows a toast from any Context; the default time 0 equals Toast.LENGTH_SHORT.
 */
package com.obtavan.auction.util

import android.content.Context
import android.widget.Toast

fun Context.toast(msg: String, time: Int = 0) {
    Toast.makeText(this, msg, time).show()
}
