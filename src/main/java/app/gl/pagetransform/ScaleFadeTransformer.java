/*
 * Fades and narrows pages with position in (-1,1). Alpha and scaleX both equal 1-|position| while
 * height stays full. A half-width counter-shift slows the slide, and pages at or beyond ±1 are
 * hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ScaleFadeTransformer implements CustomViewPager.PageTransformer {
    public ScaleFadeTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {

        float alpha;
        float scale;

        int pageWidth = view.getWidth();

        if (position <= -1.0f) {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) {
            scale = 1 + position;
            alpha = 1 + position;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alpha);
            // pageWidth / 2 is integer division. Width 800 and position -0.25 give translationX
            // 400*0.25=100, with alpha and scaleX both 0.75.
            view.setTranslationX(pageWidth / 2 * -position);

            view.setScaleX(scale);
            view.setScaleY(1);
        } else if (position < 1) { // (0,1)
            alpha = 1 - position;
            scale = 1 - position;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alpha);
            view.setTranslationX(pageWidth / 2 * -position);
            view.setScaleX(scale);
            view.setScaleY(1);
        } else {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }

    }

}
