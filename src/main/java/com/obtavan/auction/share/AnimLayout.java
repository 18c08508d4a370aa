/*
 * Root layout of the share panel: it plays a closing animation, then hides itself and can also
 * close its activity.
 */
package com.obtavan.auction.share;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * 分享面板的根布局，负责播放关闭动画
 */
public class AnimLayout extends LinearLayout {
    private Context context;

    public AnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 播放关闭动画，结束后关闭activity（finish为true）或只隐藏面板
     */
    public void startCloseAnimation(int animRes, final boolean finish) {
        // Loads through getContext rather than the field, so loading still works after release.
        Animation animation = AnimationUtils.loadAnimation(getContext(), animRes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                // After release the field is null and the instanceof test fails, so an animation
                // that ends late only hides the panel.
                if (finish && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    public void release() {
        clearAnimation();
        // Drops the stored activity reference; the view's own context is not affected.
        context = null;
    }
}
