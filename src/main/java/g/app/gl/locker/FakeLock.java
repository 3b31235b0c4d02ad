package g.app.gl.locker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import g.app.gl.lock.LockCallback;
import g.app.gl.lock.PatternLockLayout;
import g.app.gl.lock.PinKeypadView;
import g.app.gl.home.R;
import g.app.gl.home.password;

/**
 * Activity form of the lock screen. The service starts it on API 26+ when the settings app comes
 * to the front, in place of the overlay window. It finishes on stop, back, unlock and forgot PIN,
 * so it never stays behind the screen it guards.
 */
public class FakeLock extends Activity implements LockCallback {
    private final int passwordViewId = R.id.PASSWORD_VIEW_ID;
    private String password, lockedPackage;
    private boolean adaptive, hidePattern, usePattern;
    private int bottomMargin= 0;
    private boolean vibrate= false;
    private int theme= 0;
    private void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
    private void launchPasswordScreen(){
        Intent intent=new Intent(this,password.class);
        Bundle extras=new Bundle();
        extras.putString("forgotted","fromService");
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * The view may be missing if onCreate finished early, so lookup and cast failures are ignored.
     */
    private void stopFingerprint(){
        try {
            // The cast must match the view type that showLock added, which is chosen by the same
            // usePattern flag.
            if (usePattern) {
                ((PatternLockLayout) findViewById(R.id.password_view).findViewById(passwordViewId)).stopFingerprint();
            } else {
                ((PinKeypadView) findViewById(R.id.password_view).findViewById(passwordViewId)).stopFingerPrint();
            }
        } catch (Exception ignore){}
    }
    private void showPinLock(){
        setContentView(R.layout.password_view);
        Drawable drawable;
        PackageManager pm=this.getPackageManager();
        // Icon lookup falls back step by step: the app's own icon resource, then the package icon,
        // then the system default.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(lockedPackage, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            drawable = pm.getDrawable(lockedPackage, applicationInfo.icon, null);
        } catch (Exception e) {
            try {
                drawable = pm.getApplicationIcon(lockedPackage);
            } catch (Exception e2) {
                drawable = pm.getDefaultActivityIcon();
            }
        }
        PinKeypadView passwordView = new PinKeypadView(this);
        passwordView.setId(passwordViewId);
        passwordView.configure(this, password, theme, vibrate);
        passwordView.setupWithBackground(adaptive, bottomMargin, drawable);
        ((LinearLayout) findViewById(R.id.password_view)).addView(passwordView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        passwordView.blockParentClicks();
    }
    private void showPatternLock(){
        setContentView(R.layout.password_view);
        Drawable drawable;
        PackageManager pm=this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(lockedPackage, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            drawable = pm.getDrawable(lockedPackage, applicationInfo.icon, null);
        } catch (Exception e) {
            try {
                drawable = pm.getApplicationIcon(lockedPackage);
            } catch (Exception e2) {
                drawable = pm.getDefaultActivityIcon();
            }
        }
        PatternLockLayout patternView =new PatternLockLayout(this);
        patternView.setId(passwordViewId);
        patternView.configure(this, password, theme, vibrate, hidePattern); patternView.setupWithImage(adaptive, bottomMargin, drawable);
        ((LinearLayout) findViewById(R.id.password_view)).addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        patternView.consumeParentClicks();
    }

    private void showLock(){
        if(usePattern){
            showPatternLock();
        }
        else{
            showPinLock();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstances) {
        // Called before super to suppress the open animation, so the lock appears without a
        // transition.
        overridePendingTransition(0,0);
        super.onCreate(savedInstances);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        Intent intent=getIntent();
        adaptive=intent.getBooleanExtra("Adaptive",true);
        hidePattern =intent.getBooleanExtra("Hipdep",false);
        theme=intent.getIntExtra("theme",0);
        password=intent.getStringExtra("password");
        usePattern =intent.getBooleanExtra("pattern",true);
        lockedPackage=intent.getStringExtra("pname");
        vibrate=intent.getBooleanExtra("vibrate",false);
        bottomMargin=intent.getIntExtra("bottomM",0);

        // With no password in the intent, the settings are read from PasswordDB. If there are
        // several rows, the last one sets both the pattern flag and the password. An empty table
        // means no lock is set up, so the activity closes without drawing anything.
        if(password==null){ SQLiteDatabase passwordDb=this.openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
            Cursor c=passwordDb.rawQuery("SELECT * FROM password", null);
            if(c.getCount()==0){
                password="";
                finish();
                c.close(); passwordDb.close();
                return;
            }
            else{
                while(c.moveToNext()){
                    usePattern =c.getInt(0)!=0;
                    password=c.getString(1);

                }
            }
            c.close(); passwordDb.close(); }
        // The icon and the lock both depend on the package name, so without it there is nothing to
        // show.
        if(lockedPackage==null){
            finish();
            return;
        }
        showLock();
    }
    @Override
    protected void onDestroy() {
        stopFingerprint();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Finishing on stop keeps this screen from lingering once the user leaves. The service
        // starts a fresh instance the next time the settings app comes up.
        finish();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back leaves for the home screen instead of returning to the guarded app underneath.
        goHome();
        finish();
    }

    @Override
    public void onUnlock() {
        // Reporting false makes the service set its last package to the settings package. The next
        // poll then sees no change and does not start this screen again.
        Passwordservice.listener.onVerified(false);
        finish();
    }

    @Override
    public void onForgotPin() {
        // Going home first keeps the guarded app from showing once the recovery screen closes.
        goHome();
        launchPasswordScreen();
        finish();
    }
}
