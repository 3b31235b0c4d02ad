/*
 * Cross-fades pages with position in (-1,1) in place while scaling both sides by 1+position. The
 * negative-side page shrinks and the positive-side page enlarges, both reaching full size at 0.
 * Pages at or beyond ±1 are hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ZoomTransformer implements CustomViewPager.PageTransformer {

    public ZoomTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        if (position <= -1.0F) {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0) {
            view.setVisibility(View.VISIBLE);
            float factor = 1 + position; // (0,+1]
            view.setAlpha(factor);
            // The full-width counter-translation keeps the page centered while it scales; position
            // -0.5 gives alpha and scale 0.5.
            view.setTranslationX(pageWidth  * -position);

            view.setScaleX(factor);
            view.setScaleY(factor);
        } else if (position < 1) { // (0,1)
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth  * -position);

            // On this side scale grows with position, so at 0.5 the page is 1.5 times its size
            // while half transparent.
            float scale = position + 1;
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else {
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }


}
