/*
 * Checks the toast function called on a Context: with no second argument it gives a short toast,
 * and with 1 a long one carrying the given text, read back through ShadowToast.
 */
package com.obtavan.auction.util

import android.widget.Toast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastTest {
    @Test
    fun shortByDefaultLongWithOne() {
        val context = RuntimeEnvironment.getApplication()
        context.toast("a")
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        context.toast("b", 1)
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals("b", ShadowToast.getTextOfLatestToast())
    }
}
