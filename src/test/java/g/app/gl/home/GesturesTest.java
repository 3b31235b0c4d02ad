package g.app.gl.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GesturesTest {

    private Context app;
    private HomeActivity home;

    @Before
    public void setUp() {
        // Start.prepare supplies the application context used by every helper below.
        app = Start.prepare();
        // Marks the welcome as done. Without it HomeActivity starts StartHelper first, as HelpTest
        // shows.
        AppPrefs.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit();
        // Begins as the non-owner user; the PIN test switches to owner through a gesture.
        AppPrefs.isOwner = false;
    }

    private void start() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
    }

    /**
     * Runs everything queued on the main looper, so posted work is done before asserting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that the settings entry with this label starts. */
    private static Intent settingsEntry(int label) {
        // Clicks every settings row whose text equals the label. Returns null if nothing matched,
        // because nothing was started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++)
            if (settings.getString(label).equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Stores a gesture slot as Swipe_pref does. */
    private void slot(String key, String pname, String target) {
        // The table is created only if absent, so several slots in one test share it. The target
        // is stored both in the row and under key + "cna".
        SQLiteDatabase db = app.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
        db.execSQL("INSERT INTO swipe VALUES(?,?,?)", new Object[]{key, pname, target});
        db.close();
        AppPrefs.prefs.edit().putString(key, "label").putString(key + "cna", target).apply();
    }

    /** A fling from (x, y) by (dx, dy), fractions of the home's size. */
    private void fling(float x, float y, float dx, float dy) {
        // Positions are fractions of the home layout. With a width of 1000, x 0.6 and dx -0.3 go
        // 600, 450, 300 across down, move and up, 10 ms apart.
        View root = home.findViewById(R.id.home_layout);
        float w = root.getWidth(), h = root.getHeight();
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * w, y * h, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x + dx / 2) * w, (y + dy / 2) * h, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, (x + dx) * w, (y + dy) * h, 0));
        idle();
    }

    @Test
    public void slotsStartTheirAppShortcutAndAction() {
        slot("swipeleft", "com.example.mail", "com.example.mail.Inbox");
        // After the "!sh!" prefix the target is an intent URI. The fling starts that intent, so
        // its data comes back unchanged.
        slot("swiperight", "com.example.phone", "!sh!" + new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")).toUri(0));
        // A target in the launcher's own package names an action rather than an activity; this one
        // hides the dock.
        slot("swipedown", "g.app.gl.al", "g.app.gl.al.TOGGLEDOCK");
        start();

        fling(0.6f, 0.5f, -0.3f, 0);
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"),
                shadowOf(home).getNextStartedActivity().getComponent());
        fling(0.4f, 0.5f, 0.3f, 0);
        assertEquals(Uri.parse("tel:123"), shadowOf(home).getNextStartedActivity().getData());
        fling(0.5f, 0.3f, 0, 0.3f);
        assertEquals(View.GONE, home.findViewById(R.id.home_dock).getVisibility());
        fling(0.5f, 0.6f, 0, -0.3f); // "swipeup" is None
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aSwipeOutsideTheRegionSetInGestureRegionDoesNothing() {
        slot("swipeleft", "com.example.mail", "com.example.mail.Inbox");
        start();
        ActivityController<GestureRegion> region = Robolectric.buildActivity(GestureRegion.class,
                settingsEntry(R.string.gesture_region)).setup().visible();
        idle();
        // Picks the "bottom" region. After that a swipe at 25% of the height does nothing, while
        // one at 70% still starts the app.
        region.get().findViewById(R.id.host).findViewWithTag("bottom").performClick();
        region.pause().stop();

        fling(0.6f, 0.25f, -0.3f, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        fling(0.6f, 0.7f, -0.3f, 0);
        assertNotNull(shadowOf(home).getNextStartedActivity());
    }

    /** Contacts, a table answering the Phone query with its own selection. */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory table. The query passes the caller's selection through untouched, so the app's
         * own filter runs on these columns.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE data(display_name VARCHAR,data1 VARCHAR,in_visible_group NUMBER)");
            // Two names start with "an", so "call an" is ambiguous. "call ann" matches only "Ann
            // Lee", which shows the match ignores case.
            db.execSQL("INSERT INTO data VALUES('Ann Lee','555 01',1),('Andy','555 02',1),('Bob','555 03',1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("data", projection, selection, args, null, null, order);
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The command field opens on a downward swipe. That only works in tests that bind swipedown to
     * the CONTACT action.
     */
    private void command(String line) {
        fling(0.5f, 0.3f, 0, 0.3f);
        EditText command = (EditText) home.findViewById(R.id.home_command);
        assertEquals(View.VISIBLE, command.getVisibility());
        command.setText(line);
        command.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void commandModeSwitchesWifiAndCallsAContactByName() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // CAMERA is granted, yet "torch on" still answers with the sorry text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CHANGE_WIFI_STATE",
                "android.permission.READ_CONTACTS", "android.permission.CALL_PHONE", "android.permission.CAMERA");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi starts off, so the change made by "wifi on" can be seen.
        wifi.setWifiEnabled(false);
        slot("swipedown", "g.app.gl.al", "g.app.gl.al.CONTACT");
        start();

        command("wifi on");
        assertTrue(wifi.isWifiEnabled());
        assertEquals("WiFi is on", ShadowToast.getTextOfLatestToast());
        command("torch on");
        assertEquals(app.getString(R.string.sorry), ShadowToast.getTextOfLatestToast());

        command("call ann");
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:555 01"), call.getData());
        command("call an");
        assertEquals(String.format(app.getString(R.string.there_r_number_mathing_contacts), 2, "an"), ShadowToast.getTextOfLatestToast());
        command("call zed");
        assertEquals("There are no contacts starting with zed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingToOwnerWithTheRightPinListsTheHiddenApp() {
        // Hides Notes and stores PIN 1234 as type 0. The down swipe switches user, and keys 1 to 4
        // enter that PIN.
        AppPrefs.hideDb.execSQL("INSERT INTO hide VALUES('com.example.notes','com.example.notes.Notes')");
        SQLiteDatabase passwords = app.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
        passwords.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR)");
        passwords.execSQL("INSERT INTO passwordhide VALUES(0,'1234')");
        passwords.close();
        slot("swipedown", "g.app.gl.al", "g.app.gl.al.CHNGEUSER");
        slot("swipeup", "g.app.gl.al", "g.app.gl.al.HomeActivity.AllApps");
        // Theme 1 is the dark theme the contrast check below relies on.
        AppPrefs.prefs.edit().putInt("THEME", 1).commit();
        start();
        assertFalse(AppPrefs.visibleItems.contains(HomeActivity.findMatchingItem("com.example.notes", "com.example.notes.Notes")));

        fling(0.5f, 0.3f, 0, 0.3f);
        // On the dark theme a key's digit reads against what is drawn behind it.
        TextView one = (TextView) home.findViewById(R.id.button1);
        View screen = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int[] at = new int[2];
        one.getLocationInWindow(at);
        // Samples a quarter in from the key's left edge at mid-height, beside the digit rather
        // than on it. 4.5 is the WCAG AA ratio for normal text.
        int behind = shot.getPixel(at[0] + one.getWidth() / 4, at[1] + one.getHeight() / 2);
        assertTrue(ColorUtils.calculateContrast(one.getCurrentTextColor(), behind) >= 4.5);
        for (int button : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4})
            home.findViewById(button).performClick();
        fling(0.5f, 0.6f, 0, -0.3f);
        assertNotNull(HomeActivityTest.findText(home.findViewById(R.id.app_drawer), "Notes"));
    }

    @Test
    public void anOwnerPictureSavedByWallpaperSetShowsOnTheDrawer() throws Exception {
        AppPrefs.isOwner = true;
        slot("swipeup", "g.app.gl.al", "g.app.gl.al.HomeActivity.AllApps");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the files directory free space in the shadow file system, so saving the picture is
        // not refused.
        ShadowStatFs.registerStats(app.getFilesDir(), 10000, 10000, 10000);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2196F3);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The picked URI serves this PNG once; the crop reads the picture from it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        start();

        WallpaperSet crop = Robolectric.buildActivity(WallpaperSet.class, settingsEntry(R.string.owner_picture)).setup().visible().get();
        idle();
        // Answers the picker that WallpaperSet started with the registered URI.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        HomeActivityTest.findText(crop.getWindow().getDecorView(), "Crop").performClick();
        // The crop finishes off the main thread. Polling at 20 ms steps caps the wait near 2 s,
        // and idling between sleeps lets its posted results run.
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        fling(0.5f, 0.6f, 0, -0.3f);
        ImageView user = (ImageView) home.findViewById(R.id.drawer_user);
        assertNotNull(user.getDrawable());
        assertEquals(View.VISIBLE, user.getVisibility());
    }
}
