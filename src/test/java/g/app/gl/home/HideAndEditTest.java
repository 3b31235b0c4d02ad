package g.app.gl.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.gl.drag.DragDropDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hiding apps, editing an item's label and icon, and the wallpaper, from the launcher's long-press menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HideAndEditTest {

    /**
     * Home item with id 1 for Mail. Its ninth column holds '[!]', and renaming writes the new
     * label there.
     */
    private static final String MAIL = "INSERT INTO drag_drop_table VALUES(1,0,0,0,1,1,'com.example.mail','com.example.mail.Inbox','[!]',NULL,NULL,'',-1)";
    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() {
        app = Start.prepare();
    }

    private void startHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on the view (null: an empty part of the home) and let go without moving, then the menu's entry. */
    private void holdAndPick(View view, int entry) {
        // With no view the touch lands at screen point (300, 300), taken here as an empty part of
        // the home.
        int[] at = {300, 300};
        if (view != null)
            view.getLocationOnScreen(at);
        float x = at[0] + (view == null ? 0 : view.getWidth() / 2f), y = at[1] + (view == null ? 0 : view.getHeight() / 2f);
        long now = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes between down and up at the same point, so the long
        // press fires and no fling is seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        // The long-press menu is the latest alert dialog; entry picks its item by index.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    private View drawerCell(String label) {
        // Opens the drawer only when it is not already showing. The label's parent is the drawer
        // cell.
        if (!home.findViewById(R.id.app_drawer).isShown())
            home.onGesture("swipeupforapps");
        idle();
        return (View) HomeActivityTest.findText(home.findViewById(R.id.app_drawer), label).getParent();
    }

    /**
     * Checks that the next started activity is of the expected class, then builds it from that
     * very intent so its extras arrive.
     */
    private <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller;
    }

    private static void close(ActivityController<?> controller) {
        // Calls finish() first so the activity is finishing while it is paused, stopped and
        // destroyed.
        controller.get().finish();
        controller.pause().stop().destroy();
        idle();
    }

    private static String rows(String db, String table) {
        return SecurityTest.rows(RuntimeEnvironment.getApplication(), db, table);
    }

    private ActivityController<Hidden> hiddenFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = SecurityTest.find(settings.getWindow().getDecorView(), ListView.class);
        int entry = 0;
        while (!app.getString(R.string.hided_app_menu).equals(list.getItemAtPosition(entry))) entry++;
        list.performItemClick(null, entry, entry);
        return started(settings, Hidden.class);
    }

    @Test
    public void hiddenAppLeavesTheDrawerIsListedAndComesBackWhenUnhidden() {
        startHome();
        holdAndPick(drawerCell("Mail"), 0);
        close(started(home, Hidden.class));

        // Rows come back as "pname,cname;" per row. An empty string means the table is empty.
        assertEquals("com.example.mail,com.example.mail.Inbox;", rows("HideDB", "hide"));
        assertNull(HomeActivityTest.findText(home.findViewById(R.id.app_drawer), "Mail"));
        ActivityController<Hidden> hidden = hiddenFromSettings();
        GridView grid = (GridView) hidden.get().findViewById(R.id.hiapps_list);
        assertEquals("Mail", ((ContactEntry) grid.getItemAtPosition(0)).name);

        // A long press on the first hidden app, then the unhide image, removes it from the hide
        // table.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        hidden.get().findViewById(R.id.hided_img).performClick();
        close(hidden);
        assertEquals("", rows("HideDB", "hide"));
        assertNotNull(HomeActivityTest.findText(home.findViewById(R.id.app_drawer), "Mail"));
    }

    @Test
    public void withAPasswordHiddenShowsItsLockUntilTheRightPin() {
        // A type 0 password row makes Hidden show its PIN pad before the list.
        SQLiteDatabase db = app.openOrCreateDatabase("PasswordDB", 0, null);
        db.execSQL("CREATE TABLE passwordhide(type NUMBER,no VARCHAR)");
        db.execSQL("INSERT INTO passwordhide VALUES(0,'1234')");
        db.close();
        startHome();
        Hidden hidden = hiddenFromSettings().get();

        View pad = hidden.findViewById(R.id.PASSWORD_VIEW_ID);
        assertNotNull(pad);
        // "Forgot password?" reads on the pad, where it sits on its own dark place.
        View forgot = pad.findViewById(R.id.forgotpin);
        Bitmap shot = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        // Transparent parts of the pad read as white, so the sampled pixel is what the pad itself
        // draws. The sample sits 2 px inside the text's corner.
        shot.eraseColor(Color.WHITE);
        pad.draw(new Canvas(shot));
        int[] at = new int[2], padAt = new int[2];
        forgot.getLocationInWindow(at);
        pad.getLocationInWindow(padAt);
        int behind = shot.getPixel(at[0] - padAt[0] + 2, at[1] - padAt[1] + 2);
        assertTrue(ColorUtils.calculateContrast(((android.widget.TextView) forgot).getCurrentTextColor(), behind) >= 4.5);
        for (int key : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4})
            pad.findViewById(key).performClick();
        // The pad is removed only after time passes following the last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(hidden.findViewById(R.id.PASSWORD_VIEW_ID));
        assertTrue(hidden.findViewById(R.id.hiapps_list).isShown());
    }

    /** IconEdit as the long-press menu starts it: the label renamed, or reset when name is null. */
    private void editLabel(View item, int entry, String name) {
        holdAndPick(item, entry);
        ActivityController<IconEdit> edit = started(home, IconEdit.class);
        if (name == null)
            edit.get().findViewById(R.id.icon_edit_reset_label).performClick();
        else {
            edit.get().findViewById(R.id.icon_edit_label).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.name_alert_hint)).setText(name);
            dialog.findViewById(R.id.name_alert_ok).performClick();
        }
        close(edit);
    }

    @Test
    public void renamedHomeAppShowsItsLabelUntilReset() {
        DragDropDatabase.getDatabase().execSQL(MAIL);
        startHome();
        editLabel(HomeActivityTest.findText(home.findViewById(R.id.home_pager), "Mail"), 0, "Post");
        // The ninth field of the home row now holds the new label.
        assertEquals("Post", SecurityTest.rows(app, "ViewDB", "drag_drop_table").split(",")[8]);
        View post = HomeActivityTest.findText(home.findViewById(R.id.home_pager), "Post");
        assertNotNull(post);

        editLabel(post, 0, null);
        assertNotNull(HomeActivityTest.findText(home.findViewById(R.id.home_pager), "Mail"));
    }

    @Test
    public void renamedDrawerAppShowsItsLabelUntilReset() {
        startHome();
        editLabel(drawerCell("Mail"), 1, "Letters");
        assertNotNull(HomeActivityTest.findText(home.findViewById(R.id.app_drawer), "Letters"));

        editLabel(drawerCell("Letters"), 1, null);
        assertNotNull(HomeActivityTest.findText(home.findViewById(R.id.app_drawer), "Mail"));
        // Resetting a drawer label keeps its edit row, with null and '[!]' in the last two fields.
        assertEquals("com.example.mail,com.example.mail.Inbox,null,[!];", rows("ViewDB", "drawer_edit_table"));
    }

    /** WallpaperSet as the launcher starts it: a picture picked from the gallery, then cropped. */
    private void pickAndCrop(ActivityController<WallpaperSet> crop) throws InterruptedException {
        Uri picture = Uri.parse("content://media/external/images/media/1");
        Intent pick = shadowOf(crop.get()).getNextStartedActivityForResult().intent;
        shadowOf(crop.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Threads alive before the crop are recorded. Every new one is joined for up to 20 s
        // before the screen is checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        crop.get().onCropImageButton(crop.get().findViewById(R.id.cp_img));
        // the crop is saved on a worker thread: it ends before the screen is updated from it
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (!before.contains(worker))
                worker.join(20000);
        idle();
        assertTrue(crop.get().isFinishing());
    }

    private void allowPictures() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir(), 10000, 10000, 10000);
    }

    @Test
    public void galleryPictureBecomesAHomeItemsIcon() throws Exception {
        allowPictures();
        DragDropDatabase.getDatabase().execSQL(MAIL);
        // Mail is hidden: its home item is edited all the same.
        AppPrefs.hideDb.execSQL("INSERT INTO hide VALUES('com.example.mail','com.example.mail.Inbox');");
        startHome();
        holdAndPick(HomeActivityTest.findText(home.findViewById(R.id.home_pager), "Mail"), 0);
        IconEdit edit = started(home, IconEdit.class).get();
        ((ListView) edit.findViewById(R.id.icon_edit_list)).performItemClick(null, 0, 0);

        pickAndCrop(started(edit, WallpaperSet.class));
        View mail = (View) HomeActivityTest.findText(home.findViewById(R.id.home_pager), "Mail").getParent();
        Bitmap icon = ((BitmapDrawable) ((ImageView) mail.findViewById(R.id.item_app_icon)).getDrawable()).getBitmap();
        Cursor row = DragDropDatabase.getDatabase().rawQuery("SELECT current_icon FROM drag_drop_table WHERE id=1", null);
        row.moveToNext();
        // The icon shown on the home equals the bitmap stored for item 1.
        assertTrue(icon.sameAs(BitmapFactory.decodeByteArray(row.getBlob(0), 0, row.getBlob(0).length)));
        row.close();

        // A big picture from an icon theme's picker is kept at about the icon's size.
        IconPackLoaderTest.installPack(app);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.example.pack/icon");
        // A supplier hands out a fresh stream on each open, so the picture can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        holdAndPick(HomeActivityTest.findText(home.findViewById(R.id.home_pager), "Mail"), 0);
        ActivityController<IconEdit> edit2 = started(home, IconEdit.class);
        ((ListView) edit2.get().findViewById(R.id.icon_edit_list)).performItemClick(null, 1, 1);
        Intent pick = shadowOf(edit2.get()).getNextStartedActivityForResult().intent;
        shadowOf(edit2.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        row = DragDropDatabase.getDatabase().rawQuery("SELECT current_icon FROM drag_drop_table WHERE id=1", null);
        row.moveToNext();
        // The 1000 px source is stored under 100 px wide.
        assertTrue(BitmapFactory.decodeByteArray(row.getBlob(0), 0, row.getBlob(0).length).getWidth() < 100);
        row.close();
    }

    @Test
    public void wallpaperFromTheHomeMenuSetsTheWallpaper() throws InterruptedException {
        allowPictures();
        startHome();
        // Entry 2 of the empty-home menu opens the wallpaper picker.
        holdAndPick(null, 2);

        pickAndCrop(started(home, WallpaperSet.class));
        // The cropped picture is set as the system wallpaper.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
    }
}
