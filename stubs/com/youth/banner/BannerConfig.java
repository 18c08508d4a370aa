package com.youth.banner;

import android.view.Gravity;

/**
 * Stand-in for Banner 1.x's settings: the indicator position.
 */
public final class BannerConfig {
    public static final int CENTER = Gravity.CENTER_HORIZONTAL;

    private BannerConfig() {
    }
}
