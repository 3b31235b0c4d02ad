/*
 * Gives pages of the custom pager an accordion fold. A page with position in (-1,0] hinges on its
 * left edge and turns while fading. A page in (0,1) only fades. Both are shifted back by their
 * offset so they stay in place, and pages at or beyond ±1 are hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class AccordionTransformer implements CustomViewPager.PageTransformer {
    private float angle = 55f;
    public AccordionTransformer() {

    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        if (position <= -1.0f) {

            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) {
            // Hinging at x=0 with rotation 55*position: position -0.4 gives -22 degrees, alpha 0.6
            // and translationX 0.4*width.
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle * position);
            view.setAlpha(1 + position);

            view.setTranslationX(pageWidth  * -position);

        } else if (position < 1) {
            view.setAlpha(1 - position);

            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);

            view.setTranslationX(pageWidth  * -position);
        } else {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        }

    }

}
