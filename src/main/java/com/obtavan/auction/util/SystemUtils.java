/*
 * Holds two setup calls for screens: one removes the window title, the other fixes the font scale
 * at 1.
 */
package com.obtavan.auction.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class SystemUtils {

    /**
     * Before super.onCreate: the screens draw their own title bars, so the window gets none.
     */
    public static void setupActivity(Activity activity) {
        // An AppCompatActivity must ask through supportRequestWindowFeature, and any other
        // activity uses the plain request. Either call must come before content is set.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Keeps the layouts at their designed text size whatever the system font scale.
     */
    public static void setupContext(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Only a scale other than 1 is rewritten; for example, 1.3 becomes 1 and the resources are
        // updated. At 1, nothing is done.
        if (config.fontScale != 1f) {
            config.fontScale = 1f;
            // Writes the changed configuration back into the shared Resources object, so later
            // lookups through this context use the fixed scale.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
