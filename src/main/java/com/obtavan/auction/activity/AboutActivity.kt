/*
 * Shows an about screen with the app's version label, a back button, a hidden tap counter that
 * adds channel and build type to that label, and a manual update check. onCreate builds the
 * version string once and keeps it in a field, so the click handler can append to it later without
 * rebuilding it. All three clickable views send their taps to this activity's single onClick.
 */
package com.obtavan.auction.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.message.PushAgent
import com.obtavan.auction.R
import com.obtavan.auction.config.AppConfig
import com.obtavan.auction.selfUpdate.SelfUpdateUtils
import com.obtavan.auction.statistics.EventTracker
import com.obtavan.auction.util.AppUtils
import com.obtavan.auction.util.SystemUtils

class AboutActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Counts taps on the image; the label changes only when the count reaches exactly 16, and
     * later taps do not change it again.
     */
    private var count: Int = 0
    private var version: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        SystemUtils.setupActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        PushAgent.getInstance(this).onAppStart()

        SystemUtils.setupContext(this)

        // Example: app name "Auction", version name 2.1 and version code 21 give "Auction
        // V2.1_21", with two spaces before the V.
        version = getString(R.string.app_name) + "  V" + AppUtils.getVersionName() + "_" + AppUtils.getVersionCode()
        findViewById<TextView>(R.id.about_version).text = version

        findViewById<LinearLayout>(R.id.about_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.about_image).setOnClickListener(this)
        findViewById<ImageView>(R.id.about_update).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.obtavan.xyjp.R.id.about_back -> {
                finish()
            }
            com.obtavan.xyjp.R.id.about_image -> {
                // 连续点击16次后显示附加版本信息
                if (++count == 16) {
                    findViewById<TextView>(R.id.about_version).text = version + "_${AppConfig.channel}_${AppConfig.buildType}"
                }
            }
            com.obtavan.xyjp.R.id.about_update -> {
                EventTracker.onEvent("100022", "检查更新", "")
                SelfUpdateUtils.checkUpdateWithToast(this)
            }
        }
    }
}
