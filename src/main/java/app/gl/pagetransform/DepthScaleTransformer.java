/*
 * Shrinks and dims pages with position in [-1,1) toward a 0.85 floor and nudges them inward, and
 * hides every other page.
 */
package app.gl.pagetransform;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class DepthScaleTransformer implements CustomViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        if (position >= -1.0F && position < 1.0F) {
           view.setVisibility(View.VISIBLE);

            // Scale hits its 0.85 floor once |position| reaches 0.15. At 0.1 it is 0.9, giving
            // alpha (0.05/0.15)*0.5+0.5≈0.83; at the floor, alpha is 0.5.
            float scale = Math.max(0.85F, 1.0F - Math.abs(position));
            float vertMargin = (1.0F - scale) * pageHeight / 2.0F;
            float horzMargin = (1.0F - scale) * pageWidth / 2.0F;
            // With width 1000, height 1600 and position -0.1, the margins are 50 and 80, so
            // translationX is 50-40=10.
            if(position < 0.0F) {
                view.setTranslationX(horzMargin - vertMargin / 2.0F);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2.0F);
            }

            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setAlpha((scale- 0.85f)/(1 - 0.85f) * 0.5f + 0.5f);
       } else {
           view.setAlpha(0);
            view.setVisibility(View.INVISIBLE);
        }

    }
}
