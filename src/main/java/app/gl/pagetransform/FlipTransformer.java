/*
 * Flips pages about the Y axis by 180*position degrees while cancelling their horizontal offset,
 * so pages spin in place and fade with alpha 1-|position|; pages at or beyond ±1 are hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class FlipTransformer implements CustomViewPager.PageTransformer {

	private float angle = 180f;
    public FlipTransformer() {

    }

    @Override
    public void transformPage(View view, float position) {
	    int pageWidth = view.getWidth();

 		if (position <= -1.0f) {
               view.setAlpha(0);
               view.setVisibility(View.INVISIBLE);

           } else if (position <= 0) {
               view.setVisibility(View.VISIBLE);
               // At position -0.5 the page is edge-on at -90 degrees and half transparent.
               view.setRotationY(angle * position);
	            view.setAlpha(1 + position);

	            view.setTranslationX(pageWidth * -position);
	            // scaleY is reset to 1 on every frame in range.
	            view.setScaleY(1);
            } else if (position < 1) {
	            view.setAlpha(1 - position);
	            view.setVisibility(View.VISIBLE);
	            view.setRotationY(angle * position);
	            view.setTranslationX(pageWidth * -position);

	            view.setScaleY(1);
        } else {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }

}
