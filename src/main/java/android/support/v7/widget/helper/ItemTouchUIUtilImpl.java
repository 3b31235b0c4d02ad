/*
 * Moves dragged or swiped RecyclerView item views by setting their translation to the offsets
 * passed to onDraw, and resets that translation in clearView. BaseImpl only translates the view.
 * Api21Impl also lifts the active view above its siblings by raising its elevation. It saves the
 * earlier elevation in a view tag so that clearView can restore it. onDraw saves a value only
 * while the tag is empty, and clearView empties the tag, so each drag raises the view once.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import g.app.gl.home.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtilImpl {
    static class BaseImpl implements ItemTouchUIUtil {
        BaseImpl() {
        }

        @Override
        public void clearView(View v) {
            v.setTranslationX(0.0f);
            v.setTranslationY(0.0f);
        }

        @Override
        public void onSelected(View v) {
        }

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }
    }

    static class Api21Impl extends BaseImpl {
        Api21Impl() {
        }

        @Override
        public void clearView(View v) {
            Object tag = v.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                ViewCompat.setElevation(v, ((Float) tag).floatValue());
            }
            // The tag is cleared even when it held no Float, so the next drag saves a fresh
            // original elevation.
            v.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(v);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The null tag check stops later frames of the same drag from saving the already
            // raised elevation as the original.
            if (isCurrentlyActive && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                float originalElevation = ViewCompat.getElevation(view);
                // The view is set one above the highest sibling: siblings at 2 and 4 give this
                // view 5.
                ViewCompat.setElevation(view, getMaxElevation(recyclerView, view) + 1.0f);
                view.setTag(R.id.item_touch_helper_previous_elevation, Float.valueOf(originalElevation));
            }
            super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        /**
         * Returns the highest elevation among children other than except, never below 0. With no
         * other children it returns 0, so the dragged view gets elevation 1.
         */
        private float getMaxElevation(RecyclerView rv, View except) {
            int childCount = rv.getChildCount();
            float max = 0.0f;
            int i = 0;
            while (i < childCount) {
                View view = rv.getChildAt(i);
                if (view != except) {
                    float elevation = ViewCompat.getElevation(view);
                    if (elevation > max) {
                        max = elevation;
                    }
                    i++;
                } else {
                    i++;
                }
            }
            return max;
        }
    }
}
