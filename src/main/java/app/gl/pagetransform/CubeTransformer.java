/*
 * Gives pages a cube turn with a vertical squeeze. Pages with position in (-1,1) rotate by
 * -90*position about the edge toward the position-0 page and fade as alpha 1-|position|. They
 * shrink in height to 0.75 at |position| 0.5, then grow back toward full height near |position| 1.
 * Exactly 0 resets rotation, scale and alpha, and positions at or beyond ±1 are hidden.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class CubeTransformer implements CustomViewPager.PageTransformer {
    /**
     * Negative angle gives rotation = -90*position, so a page at -0.5 turns +45 degrees.
     */
    private float angle = -90f;
    public CubeTransformer() {

    }

    @Override
    public void transformPage(View view, float position) {

        float alpha;
        float scaleY;

        int pageWidth = view.getWidth();
        if (position <= -1.0f) {

            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= -0.5) {
            view.setVisibility(View.VISIBLE);
            view.setPivotX(pageWidth);//totally opposite to accordion
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(angle * position);

            alpha = 1 + position; // (0,0.5]
            view.setAlpha(alpha);
            // Between -1 and -0.5, scaleY rises from 0.75 back toward 1 as position falls; at
            // -0.75 it is 0.5+0.375=0.875.
            scaleY = (float) (.5 + (-position) * .5);
            view.setScaleY(scaleY);

        } else if (position < 0) {
            view.setPivotX(pageWidth);
            view.setPivotY(view.getHeight() / 2);

            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle * position);

            // Between -0.5 and 0, scaleY falls from 1 to 0.75, meeting the previous branch's value
            // at -0.5 so the height never jumps.
            scaleY = (float) (1 - (-position) * .5);
            view.setScaleY(scaleY);
            view.setAlpha(position + 1);

        }


        else if (position == 0) {
            // Exact position 0 clears any rotation, scaling and fading left from earlier frames.
            view.setVisibility(View.VISIBLE);
            view.setPivotX(pageWidth);
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(0);
            view.setScaleY(1);
            view.setAlpha(1);

        }


         else if (position<=.5) {

            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(angle * position);
            view.setAlpha(1 - position);
            // Mirrors the negative side: at 0.5 scaleY is 0.75, the same value the next branch's
            // 0.5+position*0.5 gives there.
            scaleY =(float)(1-position*.5);

            view.setScaleY(scaleY);
        }

         else if (position < 1) {

            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(angle * position);

            scaleY =((float)(.5+position*.5));

            view.setScaleY(scaleY);

        } else {
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
