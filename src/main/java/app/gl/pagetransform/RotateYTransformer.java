/*
 * Rotates pages with position in (-1,1) about Y by -90*position degrees. It narrows them to scaleX
 * 1-|position| and shifts them back by half their offset.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class RotateYTransformer implements CustomViewPager.PageTransformer {

    private float angle = -90f;
    public RotateYTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        float scale;
        int pageWidth = view.getWidth();

        // Positions at or beyond ±1 leave the view's properties unchanged.
        if (position <= -1.0f) {

        } else if (position <= 0) {
            view.setRotationY(angle * position);
            // pageWidth / 2 is integer division. Width 1000 and position 0.5 give translationX
            // -250, rotation -45 and scaleX 0.5.
            view.setTranslationX(pageWidth / 2 * -position);

            scale = 1 + position;
            view.setScaleX(scale);
            view.setScaleY(1);
        } else if (position < 1) {

            view.setRotationY(angle * position);
            view.setTranslationX(pageWidth / 2 * -position);

            scale = 1 - position;
            view.setScaleX(scale);
            view.setScaleY(1);
        }

    }

}
