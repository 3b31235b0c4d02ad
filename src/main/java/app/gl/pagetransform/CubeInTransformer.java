/*
 * Turns pages like the inside of a cube by rotating each page with position in (-1,1) about a
 * vertical edge by 90*position degrees, with no fading, and hides pages at or beyond ±1.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class CubeInTransformer implements CustomViewPager.PageTransformer {
    private float angle = 90f;

    public CubeInTransformer() {

    }

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        if (position <= -1.0F) {
            view.setVisibility(View.INVISIBLE);
        } else if (position <= 0) {
            view.setVisibility(View.VISIBLE);
            // The pivot is the right edge for non-positive positions and the left edge for
            // positive ones, so the edge the two pages share stays put; position -0.5 gives -45
            // degrees.
            view.setPivotX(pageWidth);
            view.setPivotY(view.getHeight()/2);
            view.setRotationY(angle*position);
        } else if (position < 1) {
            view.setPivotX(0);
            view.setPivotY(view.getHeight()/2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle*position);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }
}
