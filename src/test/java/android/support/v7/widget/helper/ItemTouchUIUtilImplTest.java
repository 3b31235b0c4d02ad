package android.support.v7.widget.helper;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import g.app.gl.home.FakeLauncherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ItemTouchUIUtilImplTest {

    @Test
    public void draggedViewIsRaisedAboveSiblingsAndRestored() {
        Activity activity = Robolectric.buildActivity(FakeLauncherActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The elevations are 1 for the dragged view and 2 and 4 for its siblings.
        View dragged = new View(activity), low = new View(activity), high = new View(activity);
        dragged.setElevation(1f);
        low.setElevation(2f);
        high.setElevation(4f);
        list.addView(dragged);
        list.addView(low);
        list.addView(high);

        ItemTouchUIUtil util = ItemTouchHelper.Callback.getDefaultUIUtil();
        assertTrue(util instanceof ItemTouchUIUtilImpl.Api21Impl);
        util.onDraw(new Canvas(), list, dragged, 0, 0, ItemTouchHelper.ACTION_STATE_DRAG, true);
        // The dragged view goes one above the highest sibling: 4 + 1 = 5.
        assertEquals(5f, dragged.getElevation(), 0f);
        // A second draw must not count the view's own raised elevation, so the result is 5, not 6.
        util.onDraw(new Canvas(), list, dragged, 0, 0, ItemTouchHelper.ACTION_STATE_DRAG, true);
        assertEquals(5f, dragged.getElevation(), 0f);
        util.clearView(dragged);
        // clearView restores the elevation held before the drag: 1.
        assertEquals(1f, dragged.getElevation(), 0f);
    }
}
