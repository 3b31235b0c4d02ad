/*
 * Cross-fades pages with position in (-1,1) in place while zooming. A page on the negative side
 * grows to 1+|position| as it fades. A page on the positive side grows from MIN_SCALE toward full
 * size as it nears 0. Pages at or beyond ±1 are hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

/**
 * Copy zoom out effect
 */
public class ZoomFadeTransformer implements CustomViewPager.PageTransformer {

    /**
     * Scale that a positive-side page approaches as position nears 1.
     */
    private static final float MIN_SCALE = 0.75f;

    public ZoomFadeTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {

        float alpha;

        int pageWidth = view.getWidth();

        if (position <= -1.0f) {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) {
            alpha = 1 + position;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alpha);
            view.setTranslationX(pageWidth  * -position);

            // 1-position with a negative position enlarges the page, e.g. 1.5 at position -0.5.
            float scaleFactor = (1-position);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else if (position < 1) { // (0,1)
            alpha = 1 - position;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alpha);
            view.setTranslationX(pageWidth  * -position);

            // Linear from 1 at position 0 down toward MIN_SCALE near 1; position 0.5 gives
            // 0.75+0.25*0.5=0.875.
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }

}
