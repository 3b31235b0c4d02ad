package g.app.gl.home;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import g.app.gl.pattern.MaterialLockView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Security screen (password) as the settings entry starts it, and the locker screen behind it. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so each test reads its prefs anew.
        AppPrefs.prefs = null;
    }

    /** The rows of a table, each as "col0,col1,...". */
    static String rows(Context context, String db, String table) {
        // Each row ends with ";", so an empty table gives "".
        SQLiteDatabase database = context.openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
        Cursor c = database.rawQuery("SELECT * FROM " + table, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // A null column appends as "null"; an empty string adds nothing, as in "0,;".
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
            sb.append(';');
        }
        c.close();
        database.close();
        return sb.toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first; the first match in child order wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Drags across the dots numbered 1-9, row by row, on a 300 px square. */
    static void draw(MaterialLockView view, int... dots) {
        // Laid out at 300 × 300, so the 3×3 dots fall on 100 px cells.
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot d sits at column (d-1)%3 and row (d-1)/3, at the cell's centre; dot 8 is at
            // (150, 250).
            float x = 50 + 100 * ((dots[i] - 1) % 3), y = 50 + 100 * ((dots[i] - 1) / 3);
            // All events share time t. The finger lifts only on the last dot.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** New password: the type list, then the PIN typed or the pattern drawn in the LockDialog. */
    static void newPassword(password screen, int button, String pin, int... pattern) {
        screen.findViewById(button).performClick();
        // In the type list, item 0 is a pattern and item 1 is a PIN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pin == null ? 0 : 1);
        // Lets the PIN or pattern dialog show.
        idle();
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        if (pin == null) {
            draw(find(pad.getWindow().getDecorView(), MaterialLockView.class), pattern);
        } else {
            find(pad.getWindow().getDecorView(), EditText.class).setText(pin);
            // A PIN is confirmed with the positive button; a pattern is taken as soon as it is
            // drawn.
            pad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private void initialized() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PASSWORDINITIALIZED", true).commit();
    }

    /** The title and up arrow read on the bar in both themes; both PINs are set, then the locker's is deleted. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setsBothPinsThenDeletesTheLockerOne() {
        initialized();
        for (int theme : new int[]{1, 0}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("THEME", theme).commit();
            // Pointed at the default prefs, where THEME was just written, before the screen is
            // built.
            AppPrefs.prefs = PreferenceManager.getDefaultSharedPreferences(app);
            password themed = Robolectric.buildActivity(password.class).setup().visible().get();
            int bar = ThemeUtils.getCurrentBackgroundColor();
            TextView title = (TextView) themed.getActionBar().getCustomView();
            // The title needs a contrast ratio of at least 4.5 against the bar colour; the arrow
            // below needs 3.
            assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), bar) >= 4.5);
            Drawable up = ((Toolbar) themed.findViewById(themed.getResources().getIdentifier("action_bar", "id", "android"))).getNavigationIcon();
            Bitmap arrow = Bitmap.createBitmap(up.getIntrinsicWidth(), up.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap is filled with the bar colour first, so see-through parts of the icon
            // read as the bar; the centre pixel is sampled.
            arrow.eraseColor(bar);
            up.setBounds(0, 0, arrow.getWidth(), arrow.getHeight());
            up.draw(new Canvas(arrow));
            assertTrue(ColorUtils.calculateContrast(arrow.getPixel(arrow.getWidth() / 2, arrow.getHeight() / 2), bar) >= 3);
        }
        password screen = Robolectric.buildActivity(password.class).setup().get();
        // Delete stays disabled while no PIN is set.
        assertFalse(screen.findViewById(R.id.hided_delete_password).isEnabled());

        newPassword(screen, R.id.hided_new_password, "1234");
        newPassword(screen, R.id.locker_new_password, "5678");
        assertEquals("0,1234;", rows(app, "PasswordDB", "passwordhide"));
        assertEquals("0,5678;", rows(app, "PasswordDB", "password"));
        assertTrue(screen.findViewById(R.id.hided_delete_password).isEnabled());
        assertTrue(screen.findViewById(R.id.locker_delete_password).isEnabled());

        screen.findViewById(R.id.locker_delete_password).performClick();
        // Confirming removes the locker PIN, keeps the other PIN, and sets locked to 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_alert_ok).performClick();
        assertEquals("", rows(app, "PasswordDB", "password"));
        assertEquals("0,1234;", rows(app, "PasswordDB", "passwordhide"));
        assertEquals("0;", rows(app, "LockDB", "locked"));
    }

    @Test
    public void recoveryQuestionIsSetThenAnswered() {
        // Not initialized, so the screen opens the recovery setup dialog.
        Robolectric.buildActivity(password.class).setup();
        Dialog setup = ShadowDialog.getLatestDialog();
        ((EditText) setup.findViewById(R.id.forgot_ans)).setText("blue sky");
        setup.findViewById(R.id.forgot_ok).performClick();
        assertEquals("0,;", rows(app, "LockDB", "forgot"));
        assertEquals("blue sky;", rows(app, "LockDB", "forgotans"));

        SQLiteDatabase db = app.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
        db.execSQL("INSERT INTO passwordhide VALUES(0,'1234')");
        db.close();
        // The "fromService" extra opens the recovery question instead.
        Intent fromService = new Intent(app, password.class).putExtra("forgotted", "fromService");
        password screen = Robolectric.buildActivity(password.class, fromService).setup().get();
        Dialog recovery = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.what_is_your_fav_clr),
                ((TextView) recovery.findViewById(R.id.forgot_custom_qn_hint)).getText().toString());
        TextView answer = recovery.findViewById(R.id.forgot_ans);
        answer.setText("red");
        recovery.findViewById(R.id.forgot_ok).performClick();
        // A wrong answer keeps the dialog open and shows the error as the hint.
        assertTrue(recovery.isShowing());
        assertEquals(app.getString(R.string.forgot_wrong_ans), answer.getHint().toString());

        answer.setText("blue sky");
        recovery.findViewById(R.id.forgot_ok).performClick();
        // The right answer finishes the screen and reopens it with "opened".
        assertTrue(screen.isFinishing());
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(password.class.getName(), opened.getComponent().getClassName());
        assertEquals("opened", opened.getStringExtra("forgotted"));
    }
}
