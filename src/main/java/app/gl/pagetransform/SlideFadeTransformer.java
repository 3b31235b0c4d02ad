/*
 * Holds pages with position in (-1,1) in place by translating them a full width against their
 * position. The change then shows only as a cross-fade with alpha 1-|position|, and other pages
 * are hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class SlideFadeTransformer implements CustomViewPager.PageTransformer {

    public SlideFadeTransformer() {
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
            // Position -0.3 on a 1000-pixel page gives translationX 300 and alpha 0.7.
            view.setTranslationX(pageWidth  * -position);
            // Scales are reset to 1 every frame so only alpha varies.
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position < 1) { // (0,1)
            alpha = 1 - position;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alpha);
            view.setTranslationX(pageWidth  * -position);
            view.setScaleX(1);
            view.setScaleY(1);
        } else {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }

    }

}
