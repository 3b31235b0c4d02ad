package app.gl.drag;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import g.app.gl.home.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class IconPlacerTest implements IconPlacer.PlacementCallback {

    /**
     * Callbacks are logged in order, and each test compares the whole sequence.
     */
    private final List<String> calls = new ArrayList<>();
    private boolean freeSpace = true;
    private IconPlacer placer;

    @Override
    public boolean canPlaceAt(int column) {
        calls.add("at " + column);
        return true;
    }

    @Override
    public void placeItem(ItemInfo item) {
        calls.add("place " + item.id + " " + item.lastColumn);
    }

    @Override
    public void setDropTarget(ItemInfo item) {
        calls.add("target " + (item == null ? "none" : item.id));
    }

    @Override
    public boolean hasFreeSpace() {
        return freeSpace;
    }

    private static ItemInfo item(int id, int column, int spanX, String className) {
        ItemInfo item = new ItemInfo();
        item.id = id;
        // column, lastColumn and originalColumn start equal.
        item.column = item.lastColumn = item.originalColumn = column;
        item.spanX = spanX;
        item.spanY = 1;
        item.className = className;
        return item;
    }

    @Before
    public void setUp() {
        AppPrefs.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        placer = new IconPlacer(this);
        placer.loadSettings();
        // A 2-wide item covers columns 0 and 1, and Mail holds column 4, leaving 2 and 3 free.
        dock(item(1, 0, 2, "!clock"), item(2, 4, 1, "a.Mail"));
        placer.startDrag(item(9, 0, 1, "a.Notes"));
    }

    private void dock(ItemInfo... items) {
        for (ItemInfo docked : items) {
            DockLayout.ItemEntry entry = new DockLayout.ItemEntry();
            entry.item = docked;
            placer.addItem(entry);
        }
    }

    @Test
    public void freeColumnIsOfferedAndAnAppInTheWayBecomesTheTarget() {
        // A repeated column adds no calls. Column 3 is free and is offered; column 4 makes Mail,
        // id 2, the target.
        placer.setDragColumn(3);
        placer.setDragColumn(3);
        placer.setDragColumn(4);
        assertEquals(List.of("target none", "at 3", "target 2"), calls);
    }

    @Test
    public void widgetInTheWayShiftsToAFreeColumn() {
        // Column 1 is covered by item 1, which is placed at column 2, the first free column after
        // it.
        placer.setDragColumn(1);
        assertEquals(List.of("at 1", "place 1 2"), calls);
    }

    @Test
    public void fullDockPlacesNothing() {
        // No free space, and columns 2 and 3 now taken: the drop is refused, and only the target
        // is cleared.
        freeSpace = false;
        dock(item(3, 2, 1, "a.Camera"), item(4, 3, 1, "a.Notes"));
        assertFalse(placer.tryDropAt(1, 4));
        assertEquals(List.of("target none"), calls);
    }
}
