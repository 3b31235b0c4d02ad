package g.app.gl.home;

import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import g.app.gl.locker.FakeLock;
import g.app.gl.locker.Passwordservice;
import g.app.gl.pattern.MaterialLockView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app locker: LockActivity as the settings entry starts it, the service and its lock screens. */
@RunWith(RobolectricTestRunner.class)
public class LockerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that prefs and app lists loaded by an earlier test are not reused.
        AppPrefs.prefs = null;
        AppPrefs.hiddenItems = AppPrefs.visibleItems = null;
        Start.installApps();
        // Usage access and overlay drawing are granted, so the service can see the front app and
        // cover it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void sql(String db, String... statements) {
        // Opened and closed on each call, so the app's own open of the file sees the tables.
        SQLiteDatabase database = app.openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
        for (String statement : statements) database.execSQL(statement);
        database.close();
    }

    /** The lock view shown over other apps, or null. */
    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Searches every window added through the WindowManager for the lock's password view.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (view.findViewById(R.id.PASSWORD_VIEW_ID) != null) return view.findViewById(R.id.PASSWORD_VIEW_ID);
        return null;
    }

    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private static void type(View pad, String pin) {
        // Each digit indexes KEYS, so only '0' to '9' are valid.
        for (char digit : pin.toCharArray()) pad.findViewById(KEYS[digit - '0']).performClick();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app comes to the front, as the usage stats tell it. */
    private void bringToFront(String pkg) {
        bringToFront(pkg, 300);
    }

    /** The app comes to the front, and the service has this long to see it. */
    private void bringToFront(String pkg, long ms) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // Adds both daily usage stats and a foreground event, with times ending now.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Gives the service ms to poll and see the app; 300 ms by default.
        idle(ms);
    }

    private Passwordservice startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Checks the started intent is for Passwordservice, then builds the service from it with
        // create only.
        assertEquals(Passwordservice.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(Passwordservice.class, started).create().get();
    }

    @Test
    public void lockedAppIsCoveredUntilTheRightPin() {
        // passwordhide's 1234 unlocks LockActivity itself. password's 5678 unlocks the locked
        // apps.
        sql("PasswordDB", "CREATE TABLE passwordhide(type NUMBER,no VARCHAR)", "INSERT INTO passwordhide VALUES(0,'1234')",
                "CREATE TABLE password(type NUMBER,no VARCHAR)", "INSERT INTO password VALUES(0,'5678')",
                "CREATE TABLE passwordpattern(hidep NUMBER,vibra NUMBER)");
        // Settings restored alone: its prefs are loaded, the launcher's app lists are not.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        LockActivity locker = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(overlay(), "1234");
        assertNull(overlay());

        ListView list = locker.findViewById(R.id.locklist);
        int mail = 0;
        while (!((ContactEntry) list.getItemAtPosition(mail)).number.equals("com.example.mail")) mail++;
        // Tapping an app stores its package in lockedapps; the switch then sets locked to 1.
        list.performItemClick(null, mail, mail);
        assertEquals("com.example.mail;", SecurityTest.rows(app, "LockDB", "lockedapps"));
        ((Switch) locker.findViewById(R.id.lockswitch)).setChecked(true);
        assertEquals("1;", SecurityTest.rows(app, "LockDB", "locked"));

        // The switch started the service; it is built here from that intent.
        startedService();
        bringToFront("com.example.notes");
        assertNull(overlay());
        bringToFront("com.example.mail");
        // A wrong PIN leaves the lock up.
        type(overlay(), "1111");
        idle(600);
        assertNotNull(overlay());
        // Left for an unlocked app and back within half a second (one poll each): the lock stays.
        ValueAnimator.setDurationScale(0);
        bringToFront("com.example.notes", 250);
        bringToFront("com.example.mail");
        idle(600);
        assertNotNull(overlay());
        type(overlay(), "5678");
        idle(600);
        assertNull(overlay());
    }

    @Test
    public void settingsAppIsAlwaysLockedByFakeLock() {
        // Registered as the handler of ACTION_SETTINGS, which is how the settings app is found.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        sql("PasswordDB", "CREATE TABLE password(type NUMBER,no VARCHAR)", "INSERT INTO password VALUES(0,'5678')",
                "CREATE TABLE passwordpattern(hidep NUMBER,vibra NUMBER)", "CREATE TABLE theme(adaptive NUMBER,theme NUMBER,bottom NUMBER)");
        // lockedapps is empty, and settings is locked all the same.
        sql("LockDB", "CREATE TABLE locked(no NUMBER)", "INSERT INTO locked VALUES(1)", "CREATE TABLE owner(no NUMBER)",
                "CREATE TABLE lockedapps(name VARCHAR)");
        app.startForegroundService(new Intent(app, Passwordservice.class));
        startedService();

        bringToFront("com.android.settings");
        // Settings is covered by starting FakeLock, not by an overlay window. The package comes in
        // the pname extra.
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeLock.class.getName(), lock.getComponent().getClassName());
        assertEquals("com.android.settings", lock.getStringExtra("pname"));
        assertNull(overlay());
        FakeLock fake = Robolectric.buildActivity(FakeLock.class, lock).setup().get();
        type(fake.findViewById(R.id.PASSWORD_VIEW_ID), "5678");
        // The locker PIN closes FakeLock.
        assertTrue(fake.isFinishing());
    }

    @Test
    public void patternSetOnSecurityUnlocksTheLocker() {
        // Without this flag the password screen first opens the recovery-question setup, as
        // recoveryQuestionIsSetThenAnswered shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PASSWORDINITIALIZED", true).commit();
        password screen = Robolectric.buildActivity(password.class).setup().get();
        SecurityTest.newPassword(screen, R.id.hided_new_password, null, 1, 4, 7, 8);
        // A pattern is stored as type 1 with its dots in order, so 1,4,7,8 becomes "1,1478". PINs
        // are stored with type 0.
        assertEquals("1,1478;", SecurityTest.rows(app, "PasswordDB", "passwordhide"));
        sql("PasswordDB", "INSERT INTO password VALUES(0,'5678')");

        Robolectric.buildActivity(LockActivity.class).setup();
        MaterialLockView pattern = overlay().findViewById(R.id.pattern);
        // A wrong pattern leaves the lock up.
        SecurityTest.draw(pattern, 1, 2, 3);
        idle(300);
        assertNotNull(overlay());
        SecurityTest.draw(pattern, 1, 4, 7, 8);
        assertNull(overlay());
    }
}
