package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Stand-in for Banner 1.x's page animations: Default is the plain slide.
 */
public final class Transformer {
    public static final Class<? extends ViewPager.PageTransformer> Default = DefaultTransformer.class;

    private Transformer() {
    }

    public static class DefaultTransformer implements ViewPager.PageTransformer {
        /**
         * Does nothing; Banner's version first resets the page's transforms.
         */
        @Override
        public void transformPage(View page, float position) {
            // the ViewPager's own slide, unchanged
        }
    }
}
