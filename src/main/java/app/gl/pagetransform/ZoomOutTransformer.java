package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ZoomOutTransformer implements CustomViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    public ZoomOutTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        float scale = 1;
        float alpha;

        // Unlike the other transformers, -1 itself is treated as visible here.
        if (position < -1) { // [-Infinity,-1)
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);

        } else if (position <= 0) { //[-1,0]
            // Use the default slide transition when moving to the left page
            view.setVisibility(View.VISIBLE);
            // The left page is reset to full opacity, no offset and unit scale, since views are
            // reused between positions.
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(scale);
            view.setScaleY(scale);

        } else if (position < 1) { // (0,1)
            // Fade the page out.
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)

            scale = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));

            view.setScaleX(scale);
            view.setScaleY(scale);

        } else { // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }
    }


}
