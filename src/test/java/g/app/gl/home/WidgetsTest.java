package g.app.gl.home;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.ItemInfo;
import g.app.gl.widgets.CenterClockWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adds widgets and shortcuts from the home menu, resizes widgets, and edits pages in the overview.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The only widget provider the tests install.
     */
    private static final ComponentName CLOCK = new ComponentName("g.app.gl.al", "g.app.gl.widgets.CenterClockWidget");
    private HomeActivity activity;

    @Before
    public void setUp() {
        Start.prepare();
        // commit writes synchronously, so the value is stored before the home is built.
        AppPrefs.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = CLOCK;
        // The provider is added after the home starts. It is listed when the widget picker opens.
        shadowOf(AppWidgetManager.getInstance(activity)).addInstalledProvider(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on an empty part of the home, then the home menu's entry. */
    private void homeMenu(int entry) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // One second of main-looper time passes while the finger is down, so the press counts as
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 300, 300, 0));
        // Entry 0 opens the widget and shortcut picker. Entry 1 opens the overview.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    private static String row(String query) {
        Cursor c = DragDropDatabase.getDatabase().rawQuery(query, null);
        // Returns the first column of the first row, or null when there are no rows.
        String found = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return found;
    }

    private static void longPress(GridView grid, int position) {
        // The listener is called directly. Child index equals position only while the grid shows
        // its first row at the top.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    private ItemInfo pickClockWidget() {
        homeMenu(0);
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.home_overlay);
        ((GridView) overlay.getChildAt(0).findViewById(R.id.widget_prev_img_gridView)).performItemClick(null, 0, 0);
        idle();
        longPress((GridView) overlay.getChildAt(1).findViewById(R.id.widget_prev_img_gridView), 0);

        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The id is bound before the result arrives, as it would be after the user allows the
        // bind.
        shadowOf(AppWidgetManager.getInstance(activity)).bindAppWidgetId(id, CLOCK);
        shadowOf(activity).receiveResult(bind, android.app.Activity.RESULT_OK, new Intent());
        idle();
        ViewGroup page = (ViewGroup) ((CustomViewPager) activity.findViewById(R.id.home_pager)).getChildAt(0);
        // Returns null if no view on the first page carries the bound id.
        for (int i = 0; i < page.getChildCount(); i++)
            if (((ItemInfo) page.getChildAt(i).getTag()).widgetId == id)
                return (ItemInfo) page.getChildAt(i).getTag();
        return null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pickedWidgetIsBoundStoredAndShown() {
        ItemInfo widget = pickClockWidget();

        assertNotNull(widget);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.home_overlay)).getChildCount());
        // The widget takes a 2 x 2 block at the first page's origin. The "!" before the class
        // marks the row as a widget.
        assertEquals("0 0 0 2 2 !g.app.gl.widgets.CenterClockWidget " + widget.widgetId,
                row("SELECT pageid||' '||x||' '||y||' '||spanx||' '||spany||' '||cname||' '||wiid FROM drag_drop_table"));
        assertEquals(CLOCK, AppWidgetManager.getInstance(activity).getAppWidgetInfo(widget.widgetId).provider);
        // The provider is told the widget's size in dp: half its pixels at density 2.
        Bundle size = AppWidgetManager.getInstance(activity).getAppWidgetOptions(widget.widgetId);
        assertTrue(size.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= widget.view.getLayoutParams().width / 2);
    }

    @Test
    public void resizerGrowsTheWidgetAndStopsAtTheGrid() {
        pickClockWidget();
        int[] at = new int[2];
        activity.findViewById(R.id.home_pager).getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The long press lands inside the widget and opens its resizer.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 70, at[1] + 70, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 70, at[1] + 70, 0));
        idle();
        View handle = ((ViewGroup) activity.findViewById(R.id.home_overlay)).findViewWithTag("right");

        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 70px to the right adds one column (2 to 3). 400px would pass the grid's edge, and the
        // span stops at 4.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 70, 0, 0));
        assertEquals("3 2", row("SELECT spanx||' '||spany FROM drag_drop_table"));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 400, 0, 0));
        assertEquals("4 2", row("SELECT spanx||' '||spany FROM drag_drop_table"));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 0, 0));
        // The left edge moved in one cell, then out past the first column: the right edge stays.
        View left = ((ViewGroup) activity.findViewById(R.id.home_overlay)).findViewWithTag("left");
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 70, 0, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 70, 0, 0));
        // Moving the left edge in one cell gives x 1 and span 3.
        assertEquals("1 3", row("SELECT x||' '||spanx FROM drag_drop_table"));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -140, 0, 0));
        // Going past the first column clamps x at 0 and the span back to 4.
        assertEquals("0 4", row("SELECT x||' '||spanx FROM drag_drop_table"));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -140, 0, 0));
        // Back closes the resizer.
        activity.onBackPressed();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.home_overlay)).getChildCount());
    }

    @Test
    public void shortcutResultIsStoredAndStartsItsIntent() {
        ComponentName maker = new ComponentName("com.example.mail", "com.example.mail.MakeShortcut");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        homeMenu(0);
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.home_overlay);
        GridView apps = (GridView) overlay.getChildAt(0).findViewById(R.id.widget_prev_img_gridView);
        for (int i = 0; i < apps.getCount(); i++)
            if ("com.example.mail".equals(((ContactEntry) apps.getItemAtPosition(i)).number))
                apps.performItemClick(null, i, i);
        idle();
        longPress((GridView) overlay.getChildAt(1).findViewById(R.id.widget_prev_img_gridView), 0);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.getAction());
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.c"));
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Write to A").putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        idle();

        // Shortcut rows store "+" and the maker activity in cname.
        assertEquals("+com.example.mail.MakeShortcut", row("SELECT cname FROM drag_drop_table WHERE label='Write to A'"));
        ((View) HomeActivityTest.findText(activity.getWindow().getDecorView(), "Write to A").getParent()).performClick();
        assertEquals(Uri.parse("mailto:a@b.c"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void overviewAddsMovesAndDeletesPagesAndThePagerFollows() {
        homeMenu(1);
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.home_screens);
        idle();
        tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.home_screen_item_page).performClick();
        idle();
        // With one page, tapping tile 1 adds page 1.
        assertEquals(List.of(0, 1), DragDropDatabase.getPageIds());
        ((app.homescreen.ItemMoveListener) tiles.getAdapter()).onItemMove(0, 1);
        assertEquals(List.of(1, 0), DragDropDatabase.getPageIds());
        activity.onBackPressed();
        idle();
        assertEquals(2, ((CustomViewPager) activity.findViewById(R.id.home_pager)).getAdapter().getCount());

        homeMenu(1);
        idle();
        tiles = (RecyclerView) activity.findViewById(R.id.home_screens);
        // After the move, tile 1 holds page 0, so only page 1 remains.
        tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.home_screen_item_delete).performClick();
        activity.onBackPressed();
        idle();
        assertEquals(List.of(1), DragDropDatabase.getPageIds());
        assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.home_pager)).getAdapter().getCount());
    }

    @Test
    public void widgetWhoseProviderIsGoneIsOfferedForRemoval() {
        // A widget row with id 77, whose provider is not installed.
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(1,0,0,0,2,1,'com.example.gone','!com.example.gone.W','',NULL,NULL,'',77)");
        activity.refresh();
        ViewGroup page = (ViewGroup) ((CustomViewPager) activity.findViewById(R.id.home_pager)).getChildAt(0);

        page.getChildAt(0).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("0", row("SELECT COUNT(*) FROM drag_drop_table"));
        assertEquals(0, page.getChildCount());
    }

    @Test
    public void clockWidgetShowsTheTime() {
        int id = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(CenterClockWidget.class, R.layout.clock_widget);
        LinearLayout clock = (LinearLayout) shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id);
        assertEquals(Gravity.CENTER, clock.getGravity());
        assertEquals(android.widget.TextClock.class, clock.getChildAt(0).getClass());
    }
}
