package g.app.gl.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DockLayout;
import app.gl.drag.DragDropDatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the settings screens and checks what they change on the home. Native graphics make views
 * really draw, so the tests can read back pixel colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        // Every test gets the same installed apps and freshly loaded preferences, and the home
        // registers its receivers again.
        app = Start.prepare();
    }

    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Work posted while the activity starts, such as layout, runs here so the assertions see
        // its result.
        idle();
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings list, started by its action as the home menu starts it. */
    private SettingsActivity startSettings() {
        Intent action = new Intent("g.app.gl.al.SettingsActivity");
        // The screen must be reachable through its action. A manifest that stops resolving it
        // fails here, not in a later tap.
        assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(action, 0).activityInfo.name);
        return Robolectric.buildActivity(SettingsActivity.class, action).setup().get();
    }

    /** Taps the settings entry at this row and returns the intent it started. */
    private static Intent tapEntry(SettingsActivity settings, int row) {
        // The settings list is the content view's first child. Row, position and id are the same
        // number.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, row, row);
        idle();
        // This takes the intent off the queue, so each tap reads only the intent it started. It is
        // null if the tap started nothing.
        return shadowOf(settings).getNextStartedActivity();
    }

    private static PreferenceFragment fragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in its screen's list. */
    private static void tapPreference(Activity settings, String key) {
        PreferenceFragment fragment = fragment(settings);
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The root adapter also holds category rows, so a preference's row is found by identity,
        // not by its order on the screen.
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference)
                list.performItemClick(null, i, i);
        idle();
    }

    /** Taps the row of the newest dialog's list or grid. */
    private static void tapDialogRow(int viewId, int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A view id of 0 means the dialog's own list. Any other id is an adapter view in the
        // dialog's layout.
        AdapterView<?> rows = viewId == 0 ? ((AlertDialog) dialog).getListView() : (AdapterView<?>) dialog.findViewById(viewId);
        rows.performItemClick(null, row, row);
        idle();
    }

    /** Sets the newest colour picker's bars to these channels and presses OK. */
    private static void pickColour(int... channels) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        collectSeekBars(dialog.getWindow().getDecorView(), bars);
        // Channels fill the bars in layout order. The tests expect 255, 200, 0, 0 to draw as
        // Color.rgb(200, 0, 0). More channels than bars throws.
        for (int i = 0; i < channels.length; i++)
            bars.get(i).setProgress(channels[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first and in child order, so the list follows the layout's order.
     */
    private static void collectSeekBars(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar)
            bars.add((SeekBar) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectSeekBars(((ViewGroup) view).getChildAt(i), bars);
    }

    /**
     * Draws the drawable into a single pixel and returns its colour. This is enough for a solid
     * background.
     */
    private static int pixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 1, 1);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void eachEntryOpensItsSettingsScreen() {
        SettingsActivity settings = startSettings();
        // Each pair is the "which" extra that row must send, and a preference key its screen must
        // hold. A null key only checks that the screen has preferences.
        String[][] screens = {{"home_gest", "HOMEROWNO"}, {"home_drawer", "COLUMNNO"}, {"swipe", "swipedown2"},
                {"dock", "DOCKITEMSNO"}, {"folder", null}, {"look_feel", "THEME"}, {"app_drawer", "SHOULDSHOWDYNAMICICON"}};
        for (int row = 0; row < screens.length; row++) {
            Intent started = tapEntry(settings, row);
            assertEquals(screens[row][0], started.getStringExtra("which"));
            GLsettings screen = Robolectric.buildActivity(GLsettings.class, started).setup().get();
            assertNotNull(screens[row][0], fragment(screen).getPreferenceScreen());
            if (screens[row][1] != null)
                assertNotNull(screens[row][1], fragment(screen).findPreference(screens[row][1]));
        }
        // Rows 7 and 8 open their own activities, not a preference screen.
        assertEquals(AppDrawerBackground.class.getName(), tapEntry(settings, 7).getComponent().getClassName());
        assertEquals(DockBackground.class.getName(), tapEntry(settings, 8).getComponent().getClassName());
    }

    @Test
    public void aChangedNumberReachesTheHomeGridAndAThemeIsAnInt() {
        // The Mail row is placed so that it shows with the default column count, but not with
        // three columns.
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(1,0,3,0,1,1,'com.example.mail','com.example.mail.Inbox','[!]',NULL,NULL,'',-1)");
        HomeActivity home = startHome();
        assertNotNull(HomeActivityTest.findText(home.getWindow().getDecorView(), "Mail"));
        ActivityController<GLsettings> controller = Robolectric.buildActivity(GLsettings.class,
                new Intent(app, GLsettings.class).putExtra("which", "home_gest")).setup();

        tapPreference(controller.get(), "HOMECOLUMNNO");
        tapDialogRow(0, 0);
        // The new column count is checked only after the settings screen pauses.
        controller.pause();

        // 4 is only the fallback if nothing was stored.
        assertEquals(3, AppPrefs.prefs.getInt("HOMECOLUMNNO", 4));
        assertNull(HomeActivityTest.findText(home.getWindow().getDecorView(), "Mail"));

        GLsettings look = Robolectric.buildActivity(GLsettings.class, new Intent(app, GLsettings.class).putExtra("which", "look_feel")).setup().get();
        tapPreference(look, "THEME");
        tapDialogRow(0, 1);
        assertEquals(1, AppPrefs.prefs.getInt("THEME", 0));
        // The theme change is the first broadcast this test sees.
        assertEquals("g.app.gl.al.THEME_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    private String[] swipeRow() {
        // A swipe slot is kept both in the swipe table and in two preferences. Exactly one table
        // row may exist, so saving the slot again must replace it.
        Cursor c = app.openOrCreateDatabase("SwipeDB", 0, null).rawQuery("SELECT * FROM swipe WHERE type='swipeleft'", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String[] row = {c.getString(1), c.getString(2), AppPrefs.prefs.getString("swipeleft", null), AppPrefs.prefs.getString("swipeleftcna", null)};
        c.close();
        return row;
    }

    @Test
    public void aSwipeSlotStoresAnAppAnActionAndAShortcut() {
        startHome();
        GLsettings swipe = Robolectric.buildActivity(GLsettings.class, new Intent(app, GLsettings.class).putExtra("which", "swipe")).setup().get();
        tapPreference(swipe, "swipeleft");
        // The shortcut entry lists nothing until some activity answers ACTION_CREATE_SHORTCUT. The
        // maker is installed after this check.
        tapDialogRow(0, 2);
        assertEquals(0, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_prev_img_gridView)).getCount());
        ShadowDialog.getLatestDialog().cancel();
        ComponentName maker = new ComponentName("com.example.notes", "com.example.notes.NewNote");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maker).nonLocalizedLabel = "New note";
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));

        tapPreference(swipe, "swipeleft");
        tapDialogRow(0, 0);
        // A letter of the side index touched again while its bubble fades out shows the bubble.
        Dialog picker = ShadowDialog.getLatestDialog();
        View letter = ((ViewGroup) picker.findViewById(R.id.side_index)).getChildAt(0);
        // The third event is the second touch, which comes while the bubble is fading out.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN})
            letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.fast_index_bubble).getVisibility());
        int mail = 0;
        // Mail's row in the picker follows the order of AppPrefs.visibleItems. This throws if Mail
        // is missing.
        while (!AppPrefs.visibleItems.get(mail).name.equals("Mail"))
            mail++;
        tapDialogRow(R.id.applisthomegeslistview, mail);
        // For an app, the table holds package and activity, and the preferences hold the label and
        // the activity again.
        assertArrayEquals(new String[]{"com.example.mail", "com.example.mail.Inbox", "Mail", "com.example.mail.Inbox"}, swipeRow());

        tapPreference(swipe, "swipeleft");
        tapDialogRow(0, 1);
        tapDialogRow(R.id.applisthomegeslistview, 1);
        // An action stores its intent action. The summary shows the action's label.
        assertEquals("g.app.gl.al.SettingsActivity", swipeRow()[1]);
        assertEquals("Launcher settings", fragment(swipe).findPreference("swipeleft").getSummary());

        tapPreference(swipe, "swipeleft");
        tapDialogRow(0, 2);
        tapDialogRow(R.id.widget_prev_img_gridView, 0);
        Intent request = shadowOf(swipe).getNextStartedActivityForResult().intent;
        assertEquals(maker, request.getComponent());
        Intent note = new Intent(Intent.ACTION_VIEW).setClassName("com.example.notes", "com.example.notes.Notes");
        shadowOf(swipe).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, note).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note"));
        String[] row = swipeRow();
        // A shortcut stores "!sh!" and the intent's URI. Its label gets " (shortcut)", and the
        // last field keeps the maker's activity class.
        assertEquals("!sh!" + note.toUri(0), row[1]);
        assertEquals("Note (shortcut)", row[2]);
        assertEquals("com.example.notes.NewNote", row[3]);
    }

    @Test
    public void theDrawerColourPickedInItsScreenColoursTheDrawer() {
        HomeActivity home = startHome();
        ActivityController<AppDrawerBackground> controller = Robolectric.buildActivity(AppDrawerBackground.class).setup();

        ((View) controller.get().findViewById(R.id.chgtxtclrimgview).getParent()).performClick();
        // Alpha 255 makes the colour opaque, so the drawer shows exactly rgb(200, 0, 0).
        pickColour(255, 200, 0, 0);
        controller.destroy();

        // The drawer is opened only after the settings screen is destroyed.
        home.onGesture("swipeupforapps");
        assertEquals(Color.rgb(200, 0, 0), pixel(home.findViewById(R.id.app_drawer).getBackground()));
    }

    @Test
    public void aDockLookSavedInItsScreenDrawsOnTheDock() {
        HomeActivity home = startHome();
        ActivityController<DockBackground> controller = Robolectric.buildActivity(DockBackground.class).setup();

        ((View) controller.get().findViewById(R.id.bkclrimgview).getParent()).performClick();
        pickColour(255, 0, 200, 0);
        ((View) controller.get().findViewById(R.id.left_m_switch).getParent()).performClick();
        // The dock look is checked after the screen stops.
        controller.pause().stop();

        DockLayout dock = (DockLayout) home.findViewById(R.id.home_dock);
        Bitmap bitmap = Bitmap.createBitmap(dock.getWidth(), dock.getHeight(), Bitmap.Config.ARGB_8888);
        dock.draw(new Canvas(bitmap));
        // The dock's margin is 5dp in pixels. At density 2 that is 10, so x = 1 lies in the margin
        // and margin + 1 lies inside the dock.
        int margin = Math.round(5 * app.getResources().getDisplayMetrics().density);
        assertEquals(0, bitmap.getPixel(1, dock.getHeight() / 2));
        assertEquals(Color.rgb(0, 200, 0), bitmap.getPixel(margin + 1, dock.getHeight() / 2));
    }

    @Test
    public void pickingAnIconPackReskinsADrawerIcon() {
        IconPackLoaderTest.installPack(app);
        startHome();
        SettingsActivity settings = startSettings();

        tapEntry(settings, 9);
        tapDialogRow(0, 1);

        assertEquals("com.example.pack", AppPrefs.prefs.getString("ICONPACKPACKAGE", null));
        ContactEntry mail = HomeActivity.findMatchingItem("com.example.mail", "com.example.mail.Inbox");
        assertEquals(Color.GREEN, IconPackLoaderTest.pixel(mail, 1, 1));
    }

    @Test
    public void theHomeFollowsTheSettingsItStoresWhenItComesBack() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        DragDropDatabase.getPageIds();
        // This adds a second page for the pager to swipe to.
        DragDropDatabase.createPage();
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table VALUES(1,0,0,0,1,1,'com.example.mail','com.example.mail.Inbox','[!]',NULL,NULL,'',-1)");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        HomeActivity home = controller.get();
        idle();
        CustomViewPager pager = (CustomViewPager) home.findViewById(R.id.home_pager);

        GLsettings homeScreen = Robolectric.buildActivity(GLsettings.class, new Intent(app, GLsettings.class).putExtra("which", "home_gest")).setup().get();
        tapPreference(homeScreen, "PAGETRANSFORMER");
        // Row 5 of the transition list is the Flip transition checked below. Row 0 is the plain
        // slide.
        tapDialogRow(0, 5);
        tapPreference(homeScreen, "HOMELOCKED");
        GLsettings look = Robolectric.buildActivity(GLsettings.class, new Intent(app, GLsettings.class).putExtra("which", "look_feel")).setup().get();
        tapPreference(look, "ISINVISNAV");
        tapPreference(look, "STATUSBARCLR");
        // Row 5 of the status bar colours is expected to give Color.RED.
        tapDialogRow(0, 5);
        tapPreference(look, "BLACKSYSTEMDECOR");
        ActivityController<DockBackground> dockLook = Robolectric.buildActivity(DockBackground.class).setup();
        dockLook.get().findViewById(R.id.draw_behind_nav_bar_host).performClick();
        dockLook.pause().stop();
        // The home reads the stored settings again on resume.
        controller.pause().resume();
        idle();

        // Flip turns the next page by 90 degrees halfway.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        // Rotation is allowed to be 1 degree off.
        assertEquals(90f, pager.getChildAt(1).getRotationY(), 1f);
        pager.endFakeDrag();
        // Back on the plain slide, the page swiped to shows whole, as no transition left it.
        tapPreference(homeScreen, "PAGETRANSFORMER");
        tapDialogRow(0, 0);
        controller.pause().resume();
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        idle();
        View second = pager.getChildAt(1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(second.isShown());
        assertEquals(1f, second.getAlpha(), 0f);
        assertEquals(0f, second.getRotationY(), 0f);
        pager.setCurrentItem(0, false);
        assertEquals(Color.RED, home.getWindow().getStatusBarColor());
        // The mask isolates the light status bar flag from the other system UI flags.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, home.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Locked, a long press and move drags nothing.
        View mail = (View) HomeActivityTest.findText(home.getWindow().getDecorView(), "Mail").getParent();
        mail.performLongClick();
        long now = SystemClock.uptimeMillis();
        // The move goes far from the item, so any drag would have shown the remove target.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 400, 600, 0));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_remove).getVisibility());
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 400, 600, 0));
        assertEquals(1f, mail.getAlpha(), 0f);
        // Not drawn behind the navigation bar, the dock's background stops above it.
        DockLayout dock = (DockLayout) home.findViewById(R.id.home_dock);
        Bitmap bitmap = Bitmap.createBitmap(dock.getWidth(), dock.getHeight(), Bitmap.Config.ARGB_8888);
        dock.draw(new Canvas(bitmap));
        // The dock is as tall as its own height plus the navigation bar's.
        int nav = AppPrefs.prefs.getInt("NAVHEIGHT", 0);
        assertEquals(AppPrefs.prefs.getInt("DOCKHEIGHT", 0) + nav, dock.getHeight());
        // The middle of the navigation bar strip is transparent. The dock's colour begins 2px
        // above that strip.
        assertEquals(0, bitmap.getPixel(dock.getWidth() / 2, dock.getHeight() - nav / 2));
        assertEquals(0x10FFFFFF, bitmap.getPixel(dock.getWidth() / 2, dock.getHeight() - nav - 2));

        // The main page picked in the overview shows when it closes, and again when Home is pressed.
        home.onHold();
        // The home menu's second entry opens the overview.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        RecyclerView tiles = (RecyclerView) home.findViewById(R.id.home_screens);
        idle();
        // Tapping a tile's page makes it the main page.
        tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.home_screen_item_page).performClick();
        home.onBackPressed();
        idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // A Home intent returns the pager to the main page, not to the page last shown.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertEquals(1, pager.getCurrentItem());
    }
}
