package g.app.gl.home;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DragDropDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode, so the icon bitmap below compresses to real PNG bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = Start.prepare();
        // commit() writes synchronously, so the flag is stored before start() builds the activity.
        AppPrefs.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit();
    }

    private HomeActivity start() {
        // setup() runs create, start and resume; visible() attaches the window, without which
        // isShown() in findText is never true.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Runs the work the activity posted to the main looper, so items are loaded before the
        // test looks at views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The shown view whose text is this, or null. */
    static View findText(View view, String text) {
        // Only shown views count: a label on a hidden page or in the closed drawer is skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; the first match in child order wins.
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View cellOf(HomeActivity activity, String label) {
        View text = findText(activity.getWindow().getDecorView(), label);
        assertNotNull(label + " is shown", text);
        // The label's parent is the whole cell. Clicks, long clicks and the count view are all
        // taken from it.
        return (View) text.getParent();
    }

    private void swipeUpFromTheDock(HomeActivity activity) {
        // 5 px above the navigation bar, which puts the press inside the dock.
        int bottom = AppPrefs.prefs.getInt("HEIGHT", 0) - AppPrefs.prefs.getInt("NAVHEIGHT", 0) - 5;
        long now = SystemClock.uptimeMillis();
        // All three events share one down time; 300 px of travel in 20 ms makes a quick upward
        // swipe.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, bottom, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, bottom - 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, bottom - 300, 0));
    }

    @Test
    public void storedPageAndDockItemsShowAndATapStartsThem() {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"));
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(1,0,1,2,1,1,'com.example.mail','com.example.mail.Inbox','[!]',NULL,NULL,'',-1)");
        // The icon is bound as PNG bytes and the launch intent as its URI string; a tap on Call
        // must start that intent with its tel: data.
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(2,-1,0,0,1,1,'com.example.phone','+call','Call',NULL,?,?,-1)",
                new Object[]{png.toByteArray(), call.toUri(0)});

        HomeActivity activity = start();

        cellOf(activity, "Mail").performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only what the
        // click just before it started.
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        cellOf(activity, "Call").performClick();
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).getNextStartedActivity().getData());

        // Taken off the window and put back, the pages and the dock still load their items.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View home = content.getChildAt(0);
        content.removeView(home);
        content.addView(home);
        activity.reloadApps();
        cellOf(activity, "Call").performClick();
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void drawerListsTheAppsAndAFolderOpensAndStartsItsApp() {
        // Folder 1 holds one app. The drawer lists the folder ahead of the apps.
        AppPrefs.folderDb.execSQL("INSERT INTO folder VALUES(1,'Work');");
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(1,'com.example.notes','com.example.notes.Notes');");
        HomeActivity activity = start();

        swipeUpFromTheDock(activity);
        GridView drawer = (GridView) activity.findViewById(R.id.app_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Work", ((ContactEntry) drawer.getAdapter().getItem(0)).name);

        // Tapping the folder swaps the list for the folder's single app; tapping that app starts
        // it.
        drawer.performItemClick(null, 0, 0);
        assertEquals(1, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 0, 0);
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Notes"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // The first back closes the folder and brings back the full list; the second closes the
        // drawer.
        activity.onBackPressed();
        assertEquals(4, drawer.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(View.GONE, drawer.getVisibility());
    }

    @Test
    public void packageAddedBroadcastListsTheNewApp() {
        HomeActivity activity = start();
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        // The launcher activity is added only after start(), so the drawer can only list it
        // through the broadcast.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps).nonLocalizedLabel = "Maps";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(HomeActivity.findMatchingItem("com.example.maps", "com.example.maps.Map"));
        swipeUpFromTheDock(activity);
        assertEquals(4, ((GridView) activity.findViewById(R.id.app_drawer)).getAdapter().getCount());
    }

    @Test
    public void badgeBroadcastShowsTheCount() {
        HomeActivity activity = start();
        swipeUpFromTheDock(activity);

        app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", 3).putExtra("badge_count_package_name", "com.example.mail"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, UnreadStore.getUnreadCount("com.example.mail"));
        TextView count = (TextView) cellOf(activity, "Mail").findViewById(R.id.item_app_count);
        assertTrue(count.isShown());
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void pagerRunsTheTransformerItsSettingNames() {
        // Setting 5 selects the transformer whose rotation and alpha are checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PAGETRANSFORMER", 5).commit();
        DragDropDatabase.getPageIds();
        // With this page created, the pager has a second child at index 1.
        DragDropDatabase.createPage();
        HomeActivity activity = start();
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.home_pager);

        pager.beginFakeDrag();
        // Dragged left by half a width, the second page is halfway in. At that point setting 5
        // wants it turned 90° about Y, within 1°, and at half alpha, within 0.05.
        pager.fakeDragBy(-pager.getWidth() / 2f);

        View second = pager.getChildAt(1);
        assertEquals(90f, second.getRotationY(), 1f);
        assertEquals(0.5f, second.getAlpha(), 0.05f);
    }

    private static final String MAIL = "INSERT INTO drag_drop_table VALUES(1,0,0,0,1,1,'com.example.mail','com.example.mail.Inbox','[!]',NULL,NULL,'',-1)";

    /** The middle of a cell of a page (dock false) or of the dock, on the screen. */
    private static float[] cell(HomeActivity activity, boolean dock, int column, int row) {
        // For the dock, the cell grid is the dock's first child; for a page, it is the pager
        // itself.
        View layout = dock ? ((ViewGroup) activity.findViewById(R.id.home_dock)).getChildAt(0) : activity.findViewById(R.id.home_pager);
        int[] at = new int[2];
        layout.getLocationOnScreen(at);
        // Cells are 70 px square, and this is a cell's middle. Column 3, row 2 gives (+245, +175)
        // from the layout's top left.
        return new float[]{at[0] + column * 70 + 35, at[1] + row * 70 + 35};
    }

    /** Moves the finger, pressed on an item that is being dragged, to the point and lets go. */
    private static void dropAt(HomeActivity activity, float[] point) {
        // Lets the long click's posted drag start run before the finger moves.
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // The drop point is both the last move and the lift.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, point[0], point[1], 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Lets the work posted by the drop run before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(String query) {
        Cursor c = DragDropDatabase.getDatabase().rawQuery(query, null);
        // First column of the first row, or null when nothing matches.
        String found = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return found;
    }

    @Test
    public void draggedItemIsSavedInTheCellItIsDroppedOn() {
        DragDropDatabase.getDatabase().execSQL(MAIL);
        HomeActivity activity = start();

        cellOf(activity, "Mail").performLongClick();
        dropAt(activity, cell(activity, false, 3, 2));

        // Read back as "pageid x y": page 0, column 3, row 2.
        assertEquals("0 3 2", row("SELECT pageid||' '||x||' '||y FROM drag_drop_table WHERE id=1"));
        assertTrue(cellOf(activity, "Mail").isShown());
        // Past the grid's last column the item cannot go: it is put back.
        cellOf(activity, "Mail").performLongClick();
        dropAt(activity, cell(activity, false, 5, 2));
        assertEquals("0 3 2", row("SELECT pageid||' '||x||' '||y FROM drag_drop_table WHERE id=1"));
        assertTrue(cellOf(activity, "Mail").isShown());
    }

    @Test
    public void itemDroppedOnTheDockMovesAWidgetOutOfTheWay() {
        DragDropDatabase.getDatabase().execSQL(MAIL);
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(2,-1,0,0,2,1,'com.example.clock','!com.example.clock.Widget','',NULL,NULL,'',5)");
        HomeActivity activity = start();

        cellOf(activity, "Mail").performLongClick();
        dropAt(activity, cell(activity, true, 1, 0));

        // The dock is stored as page -1.
        assertEquals("-1 1", row("SELECT pageid||' '||x FROM drag_drop_table WHERE id=1"));
        // The widget in the way of column 1 is moved to column 2, rather than Mail being put back.
        assertEquals("2", row("SELECT x FROM drag_drop_table WHERE id=2"));
        assertEquals("Mail", ((TextView) findText(((ViewGroup) activity.findViewById(R.id.home_dock)).getChildAt(0), "Mail")).getText());
    }

    @Test
    public void appDroppedOnAnotherMakesAFolderThatOpensAndStartsIt() {
        DragDropDatabase.getDatabase().execSQL(MAIL);
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(2,0,1,0,1,1,'com.example.camera','com.example.camera.Shoot','[!]',NULL,NULL,'',-1)");
        HomeActivity activity = start();

        cellOf(activity, "Mail").performLongClick();
        dropAt(activity, cell(activity, false, 1, 0));

        // A folder row takes the cell where both apps met; its pname holds the folder's id.
        String folder = row("SELECT pname FROM drag_drop_table WHERE cname='g.glauncher.folder' AND pageid=0 AND x=1 AND y=0");
        // Folder ids are below -1, apart from page 0 and the dock's -1.
        assertTrue(Integer.parseInt(folder) < -1);
        // Both apps now have the folder's id as their page.
        assertEquals("2", row("SELECT COUNT(*) FROM drag_drop_table WHERE pageid=" + folder));
        View folderView = cellOf(activity, "Folder");
        assertNotNull(((android.widget.ImageView) folderView.findViewById(R.id.item_app_icon)).getDrawable());
        folderView.performClick();
        GridView grid = (GridView) activity.findViewById(R.id.app_drawer);
        // The open folder's apps fill the app_drawer grid. Mail, dropped second, is at position 1.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 0);
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void itemDroppedOnTheRemoveTargetIsDeletedAndAFolderWithItsItems() {
        DragDropDatabase.getDatabase().execSQL(MAIL);
        // A folder with pname -2, row 3 inside it, and -2 in the folder table. Removing the folder
        // must take all three rows.
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(2,0,1,0,1,1,'-2','g.glauncher.folder','Folder',NULL,NULL,'',-1)");
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(3,-2,0,0,1,1,'com.example.notes','com.example.notes.Notes','[!]',NULL,NULL,'',-1)");
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_folder_table VALUES(-2)");
        HomeActivity activity = start();
        View remove = activity.findViewById(R.id.home_remove);
        int[] at = new int[2];

        for (String label : new String[]{"Mail", "Folder"}) {
            cellOf(activity, label).performLongClick();
            remove.getLocationOnScreen(at);
            // 100 px in from the remove target's left edge and 10 px down from its top, so inside
            // the target.
            dropAt(activity, new float[]{at[0] + 100, at[1] + 10});
        }

        assertEquals("0", row("SELECT COUNT(*) FROM drag_drop_table"));
        assertEquals("0", row("SELECT COUNT(*) FROM drag_drop_folder_table"));
        // The remove target is hidden again once the drag ends.
        assertFalse(remove.isShown());
    }

    @Test
    public void drawerLongPressAddsTheAppToThePage() {
        HomeActivity activity = start();
        swipeUpFromTheDock(activity);
        shadowOf(Looper.getMainLooper()).idle();
        GridView drawer = (GridView) activity.findViewById(R.id.app_drawer);

        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getChildAt(1), 1, 1);
        dropAt(activity, cell(activity, false, 2, 3));
        // The drawer closes for the drop.
        assertEquals(View.GONE, drawer.getVisibility());

        // The new row is the only one on page 0, at column 2, row 3.
        assertEquals("com.example.mail 2 3", row("SELECT pname||' '||x||' '||y FROM drag_drop_table WHERE pageid=0"));
        cellOf(activity, "Mail").performClick();
        assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
