package g.app.gl.locker;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import g.app.gl.lock.LockCallback;
import g.app.gl.lock.PatternLockLayout;
import g.app.gl.lock.PinKeypadView;
import g.app.gl.home.LockActivity;
import g.app.gl.home.R;
import g.app.gl.home.ErrorSilencer;
import g.app.gl.home.password;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Foreground service that polls the foreground app every 250 ms and covers locked apps with an
 * overlay window. While locking is enabled, the settings package is always treated as locked.
 */
public class Passwordservice extends Service implements LockCallback{
    private LinearLayout lockLayout;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Static, so the values outlive a single instance. "old" matches no package, which makes the
     * first poll count as a change. settingsPackage stays "" when no settings activity resolves.
     */
    private static String currentPackage, lastPackage="old", settingsPackage="";
    private List<String> lockedApps;
    private String password, foregroundPackage;
    private boolean adaptive,hidePattern, usePattern, lockVisible=false, lockEnabled=true;
    private final boolean supportsChannels= Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private PinKeypadView passwordView;
    private PatternLockLayout patternView ;
    private BroadcastReceiver screenOffReceiver;
    private boolean fingerprintAvailable=false;
     /**
      * true means ForFinger has come up, so fingerprint listening should start on the overlay.
      * false means the FakeLock screen was unlocked.
      */
     interface LockStateListener {
        void onVerified(boolean isFingerPrint);
    }
     static LockStateListener listener;
    private final int passwordViewId = R.id.PASSWORD_VIEW_ID;
    private int bottomMargin= 0;
    private boolean vibrate= false;
    private int theme= 0;

    private int pollIntervalMs = 250;
    private Handler handler;
    private Runnable pollRunnable;
    private int screenWidth, screenHeight;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Takes the package with the latest last-used time and accepts it only if the newest usage
     * event is a MOVE_TO_FOREGROUND for that same package. Otherwise it returns null and the poll
     * keeps the previous package. At 100000 ms, stats cover 90000 to 101000 and events cover 90000
     * to 130000.
     */
    private String findForegroundAppByUsage() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();

        List<UsageStats> stats;
        stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                time - 1000 * 10, time + 1000);
        if (stats != null && !stats.isEmpty()) {
            SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                // When two entries share a last-used time, the later one in the list replaces the
                // earlier.
                statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!statsByLastUse.isEmpty()) {
                String topPackageName = statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();
                try {
                    UsageEvents events = usm.queryEvents(time - 1000 * 10, time + 1000 * 30);
                    UsageEvents.Event currentEvent = new UsageEvents.Event();
                    if(events != null) {
                        // Only the final event is kept in currentEvent.
                        while (events.hasNextEvent()) {
                            events.getNextEvent(currentEvent);
                        }
                        if (currentEvent.getPackageName().equals(topPackageName) && currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            // ForFinger is this app's own activity. Returning null here keeps it
                            // from counting as a move away from the locked app, so the overlay
                            // stays.
                            if(topPackageName.equals(getPackageName()) && currentEvent.getClassName().equals("g.app.gl.locker.ForFinger"))return null;
                            return topPackageName;
                        }
                    }
                } catch (Exception ignore){}
            }
        }
        return null;
    }

    /**
     * Picks a detection method by API level. Any exception gives null, which the poll ignores.
     */
    private String getForegroundPackage() {
        String foregroundApp=null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                foregroundApp = getTopActivityPackage();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                foregroundApp = getRunningProcessPackage();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                foregroundApp = getUsageStatsPackage();
            } else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
                foregroundApp=findForegroundAppByUsage();
            }
        } catch (Exception ignored){}
        return foregroundApp;
    }

    private void launchFakeLock(){
        final Intent intent = new Intent(this, FakeLock.class);
        intent.putExtra("Adaptive",adaptive);
        intent.putExtra("Hipdep",hidePattern);
        intent.putExtra("theme",theme);
        intent.putExtra("password",password);
        intent.putExtra("pattern", usePattern);
        intent.putExtra("vibrate",vibrate);
        intent.putExtra("pname",this.settingsPackage);
        intent.putExtra("bottomM",bottomMargin);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * lockVisible is cleared right away. With animation, the fade starts at 200 ms and runs 300
     * ms, so the view is removed at 500 ms, when the fade ends.
     */
    private void hideLock(boolean animate){
        lockVisible =false;
        if(animate) {
            final LinearLayout hiding = lockLayout;
            try{
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(hiding, PropertyValuesHolder.ofFloat("Alpha", 0f));
                        oa.setDuration(300);
                        oa.start();
                    }
                }, 200);
                // If the removal cannot be posted, the view is removed immediately.
                if(!new Handler().postDelayed(
                        new Runnable() {
                    @Override
                    public void run() {
                        // If showLock swapped in a new layout during the delay, the new one is
                        // left in place.
                        if (hiding == lockLayout) hideLockView();
                    }
                }, 500)){hideLockView();}
            }
            catch(Exception ignored){hideLockView();}
        }
        else {
            hideLockView();
        }
    }

    /**
     * The settings package is locked whenever locking is enabled, whether or not it is in the
     * list.
     */
    private boolean shouldLock(String packageName) {
        if (lockEnabled) {
            if (packageName.equals(settingsPackage)) {
                return true;
            }
            return lockedApps.contains(packageName);
        }
        return false;
    }
    /**
     * The first activity that resolves for ACTION_SETTINGS decides which package counts as
     * settings.
     */
    private void findSettingsPackage(){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> settingsActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(settingsActivities != null && settingsActivities.size() != 0)
            Passwordservice.settingsPackage = settingsActivities.get(0).activityInfo.packageName;
        else Passwordservice.settingsPackage = "";

    }

    @Override
    public void onUnlock() {
        hideLock(true);
    }

    @Override
    public void onForgotPin() {
        forgotPassword();
    }

    private void forgotPassword(){
            goHomeIfLocked();
            openPasswordRecovery();
        }
    private void openPasswordRecovery(){
        Intent intent =new Intent(this, password.class);
        Bundle extras=new Bundle();
        extras.putString("forgotted","fromService");
        intent .putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The same keypad view is reused on every show. Clearing the old layout detaches it first,
     * because a view can have only one parent.
     */
    private void showPasswordView() {
        if(lockLayout!=null)lockLayout.removeAllViews();
        lockLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.password_view, null, false);

        Drawable drawable;
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(currentPackage, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            drawable = pm.getDrawable(currentPackage, applicationInfo.icon, null);
        } catch (Exception e) {
            try { drawable = pm.getApplicationIcon(currentPackage);
            } catch (Exception e2) { drawable = pm.getDefaultActivityIcon(); }
        }
        passwordView.applyBackgroundImage(adaptive, drawable);
        lockLayout.addView(passwordView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        passwordView.blockParentClicks();

        // If the overlay window cannot be added, failSafe posts a notice and turns locking off.
        try {
            windowManager.addView(lockLayout, layoutParams);
        } catch (Exception e) {
            failSafe();
        }
    }

    private void showPatternView() {
        if(lockLayout!=null)lockLayout.removeAllViews();
        lockLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.password_view, null, false);

        Drawable drawable;
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(currentPackage, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            drawable = pm.getDrawable(currentPackage, applicationInfo.icon, null);
        } catch (Exception e) {
            try { drawable = pm.getApplicationIcon(currentPackage);
            } catch (Exception e2) { drawable = pm.getDefaultActivityIcon(); }
        }
        patternView.applyImageBackground(adaptive, drawable);
        lockLayout.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        patternView.consumeParentClicks();

        try { windowManager.addView(lockLayout, layoutParams);
        } catch (Exception e) { failSafe(); }
    }

    /**
     * Any existing overlay is removed first, so addView never stacks a second window. On API 26+
     * the settings package gets the FakeLock activity instead, and lockVisible stays false on that
     * path.
     */
    private void showLock(){
        hideLock(false);

        if(supportsChannels && currentPackage.equals(settingsPackage)){
            launchFakeLock();
            return;
        }

        if(usePattern){
            showPatternView();
        }
        else showPasswordView();
        lockVisible =true;
        // Runs after the overlay is added, because ForFinger's callback looks up the lock view
        // inside lockLayout.
        launchFingerprint();
    }

    private void startFingerprint(){
        if(usePattern)((PatternLockLayout)lockLayout.findViewById(R.id.password_view).findViewById(passwordViewId)).startFingerprint();
        else ((PinKeypadView)lockLayout.findViewById(R.id.password_view).findViewById(passwordViewId)).startFingerPrint();
}
    private boolean hasFingerprint(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return false;
        FingerprintManager fingerprintManager=(FingerprintManager)this.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        if(fingerprintManager!=null && fingerprintManager.isHardwareDetected()){
            return true;
        }else return false;
    }
    private void launchFingerprint(){
        if(fingerprintAvailable) {
            Intent intent = new Intent(this, ForFinger.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    /**
     * The channel is created at low importance with no light, sound, vibration or badge. The
     * notification keeps the service in the foreground under id 1337.
     */
    private void startForegroundNotification() {
       String channelId = "noti.augl";
        if(supportsChannels) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager!=null) notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.gl_icon_small_transparent);
        builder.setContentTitle(getString(R.string.locker_noti_title));
        builder.setContentText(getString(R.string.locker_noti_content));
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setSound(null);
        // Build the notification.
        Notification notification = builder.build();
        startForeground(1337, notification);
    }

    /**
     * The request code comes from the current time, so each notification gets its own
     * PendingIntent.
     */
    private void showNotification(){
        // Tapping the notification opens the lock settings screen
        Intent intent = new Intent(Passwordservice.this, LockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =PendingIntent.getActivity(Passwordservice.this,(int)System.currentTimeMillis(),intent,0);

        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager==null){
            return;
        }

        Notification.Builder builder;
        String channelId = "aug l";
        if(supportsChannels){
            // Define a notification channel, if one doesn't already exist.
            NotificationChannel channel =new NotificationChannel(channelId,getString(R.string.locker_noti_title),NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, channelId).setContentTitle(getString(R.string.locker_noti_title));
        }
        else {
            builder = new Notification.Builder(this).setContentTitle(getString(R.string.locker_noti_title));
        }
        builder.setContentText(getString(R.string.no_draw_notification));
        builder.setSmallIcon(R.drawable.no_draw_alert_noti);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        //display notification
        notificationManager.notify(1338,builder.build());

    }

    /**
     * Sets locked.no to 0 and stops the service. On the next onCreate, the locked check sees a
     * value other than 1 and stops at once.
     */
    private void failSafe(){
        showNotification(); disableLock();
    }

    private void disableLock(){
        try {
            SQLiteDatabase lockDb=openOrCreateDatabase("LockDB",MODE_PRIVATE,null);
            lockDb.execSQL("UPDATE locked SET no=0");lockDb.close();
            stopSelf();
        } catch (Exception ignore) {
        }
    }

    /**
     * Turning the screen off shows the overlay again for the current locked app, even if it was
     * already unlocked.
     */
    private void onScreenOff(){
        if(currentPackage!=null && shouldLock(currentPackage)){
            lastPackage = currentPackage;
            showLock();
        } }


    /**
     * Order matters. The password and the pattern flag must be loaded before the lock view is
     * built, and the settings package must be known before polling starts. In each table, the last
     * row wins. An empty password table sets the password to "" and disables locking.
     */
    private void initialize(){
        screenOffReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("android.intent.action.SCREEN_OFF")){
                   onScreenOff();
                }
            }
        };
        IntentFilter screenOffFilter = new IntentFilter();
        screenOffFilter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(screenOffReceiver, screenOffFilter);

        SQLiteDatabase lockDb=openOrCreateDatabase("LockDB",MODE_PRIVATE,null);
        SQLiteDatabase passwordDb=openOrCreateDatabase("PasswordDB",MODE_PRIVATE,null);
        Cursor c=passwordDb.rawQuery("SELECT * FROM password", null);
        if(c.getCount()==0){
            password="";
            disableLock();
        }
        else{
            while(c.moveToNext()){
                usePattern=c.getInt(0)!=0;
                password=c.getString(1);

            }
        }
        c.close();
        Cursor patternCursor=passwordDb.rawQuery("SELECT * FROM passwordpattern", null);
        while(patternCursor.moveToNext()){
            hidePattern=patternCursor.getInt(0)==1;
            vibrate=patternCursor.getInt(1)==1;
        }
        patternCursor.close();


        windowManager=(WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

       // The real size includes the system bars, so the overlay covers the whole display.
       Point point = new Point();
       windowManager.getDefaultDisplay().getRealSize(point);
       screenWidth = point.x;
       screenHeight = point.y;

        Cursor themeCursor=passwordDb.rawQuery("SELECT * FROM theme", null);
        while(themeCursor.moveToNext()){
            adaptive=themeCursor.getInt(0)==1;
            theme=themeCursor.getInt(1);
            bottomMargin=themeCursor.getInt(2);
        }
        themeCursor.close();
        lockedApps = new ArrayList<>();
        Cursor lockedAppsCursor=lockDb.rawQuery("SELECT * FROM lockedapps",null);
        if(lockedAppsCursor.getCount()!=0){
            while(lockedAppsCursor.moveToNext()){
                lockedApps.add(lockedAppsCursor.getString(0));
            }
        }
        lockedAppsCursor.close();
        lockDb.close();
        passwordDb.close();


        findSettingsPackage();

        fingerprintAvailable=hasFingerprint();
        // API 26+ requires TYPE_APPLICATION_OVERLAY for third-party overlays. Older levels use
        // TYPE_SYSTEM_ALERT.
        if (supportsChannels) {
            layoutParams = new WindowManager.LayoutParams(
                    screenWidth,
                    screenHeight,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        else {
            layoutParams = new WindowManager.LayoutParams(
                    screenWidth,
                    screenHeight,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION|WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        lockLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.password_view, null, false);

        // Only the view matching usePattern is created and the other stays null, so every later
        // branch must test the same flag.
        if (!usePattern) {
            passwordView = new PinKeypadView(this);
            passwordView.setId(passwordViewId);
            passwordView.configure(this, password, theme, vibrate);
            passwordView.setupPlain(bottomMargin);
        } else {
            patternView = new PatternLockLayout(this);
            patternView.setId(passwordViewId);
            patternView.configure(this, password, theme, vibrate, hidePattern);
            patternView.setupPattern(bottomMargin);
        }

        // After a FakeLock unlock, lastPackage is set to the settings package so the next poll
        // finds no change and does not relaunch FakeLock.
        listener = new LockStateListener() {
            @Override
            public void onVerified(boolean isFingerPrint) {
                if(isFingerPrint) {
                    try {
                        startFingerprint();
                    } catch (Exception ignore) {
                    }
                }
                else{
                    lastPackage = settingsPackage;
                }
            }
        };

        startPolling();
    }

    private void stopFingerprint(){
        if(usePattern)((PatternLockLayout)lockLayout.findViewById(R.id.password_view).findViewById(passwordViewId)).stopFingerprint();
        else ((PinKeypadView)lockLayout.findViewById(R.id.password_view).findViewById(passwordViewId)).stopFingerPrint();
    }

    private void hideLockView(){
        try {
        if(lockLayout!=null){
            if(lockLayout.getParent()!=null){
            windowManager.removeView(lockLayout);
                stopFingerprint();
                    }}
        } catch (Exception e) {ErrorSilencer.swallow(e);}
    }
    private void goHomeIfLocked(){
        if(lockVisible){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }


    /**
     * The poll acts only when the foreground package differs from lastPackage. lastPackage is
     * updated on every non-null result. After an unlock, the app stays unlocked while it remains
     * in front. Switching to an unlocked app hides the overlay, and returning to the locked app
     * shows it again.
     */
    private void startPolling() {
        handler= new Handler();

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                foregroundPackage=getForegroundPackage();
                if (foregroundPackage != null) {
                    currentPackage = foregroundPackage;
                    if(!currentPackage.equals(lastPackage)){
                        if (shouldLock(currentPackage)) {
                            lastPackage = currentPackage;
                            showLock();
                        }
                        else {
                            if (lockVisible) {
                                hideLock(true);
                            }
                        }
                    }
                    lastPackage=currentPackage;
                }
                handler.postDelayed(this, pollIntervalMs);
            }
        };
        handler.postDelayed(pollRunnable, pollIntervalMs);
    }

    /**
     * Returns the package of the top activity in the most recent task.
     */
    private String getTopActivityPackage() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        //noinspection deprecation
        List<ActivityManager.RunningTaskInfo> processes = activityManager.getRunningTasks(1);
        return processes.get(0).topActivity.getPackageName();
    }

    private String getRunningProcessPackage() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        // If the hidden processState field is missing, state stays null, no process matches, and
        // the result is null.
        Field field = null; // WARNING: The process state is hidden in Android's APIs.
        try {
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception ignored) {
        }

        // Look for foreground processes without an importance reason
        for (ActivityManager.RunningAppProcessInfo app : processes) {
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && app.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {

                Integer state = null;
                try {
                    state = field.getInt(app);
                } catch (Exception ignored) {
                }

                // 2 means top process. We could use ActivityManager.RunningAppProcessInfo.PROCESS_STATE_TOP but it's hidden too.
                if (state != null && state == 2) {
                    return app.pkgList[0]; // Return first package from group.
                }
            }
        }
        return null;
    }

    private String getUsageStatsPackage() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

        long time = System.currentTimeMillis();

        List<UsageStats> stats;
        stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                time - 1000 * 10, time + 1000);
        if (stats != null && !stats.isEmpty()) {
            SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!statsByLastUse.isEmpty()) {
                String topPackageName = statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();
                try {
                UsageEvents events = usageStatsManager .queryEvents(time - 1000 * 10, time + 1000 * 30);
                UsageEvents.Event currentEvent = new UsageEvents.Event();
                if(events != null) {
                    while (events.hasNextEvent()) {
                    events.getNextEvent(currentEvent);
                    }
                    if (currentEvent.getPackageName().equals(topPackageName) && currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        if(topPackageName.equals(getPackageName()) && currentEvent.getClassName().equals("g.app.gl.locker.ForFinger"))return null;
                        return topPackageName;
                        }
                }
                } catch (Exception ignore){}
            }
        }
        return null;
    }



    /**
     * Locking is disabled and the service stops if any locked row is not 1 or any owner row is 1.
     * Empty tables leave locking enabled.
     */
    @Override
    public void onCreate() {
        this.startForegroundNotification();
        hideLock(false);
        try {
            SQLiteDatabase db = this.openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT * FROM locked", null);
            while (c.moveToNext()) {
                if (c.getInt(0) != 1) {
                    lockEnabled = false;
                    c.close();
                    db.close();
                    stopSelf();
                    return;
                } else {
                    lockEnabled = true;
                }
            }
            c.close();
            Cursor ownerCursor = db.rawQuery("SELECT * FROM owner", null);
            while (ownerCursor.moveToNext()) {
                if (ownerCursor.getInt(0) == 1) {
                    lockEnabled = false;
                    ownerCursor.close();
                    db.close();
                    stopSelf();
                    return;
                } else {
                    lockEnabled = true;
                }
            }
            ownerCursor.close();
            db.close();

            initialize();
        } catch (Exception e) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it, and onCreate then reloads all settings
        // from the databases.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the overlay, then stops the screen-off receiver and polling.
        hideLock(false);
        try {
            unregisterReceiver(screenOffReceiver);
            handler.removeCallbacks(pollRunnable);
        } catch (Exception ignore){}
    }
}
