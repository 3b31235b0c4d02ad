/*
 * Lets the user pick which launchable apps are locked, and guards that list behind a PIN or
 * pattern overlay window. onCreate creates the SQLite tables. onStart reads the stored password,
 * then checks usage access, then overlay permission. Only then does showLockerView build the list
 * screen and put the lock view over it through WindowManager. The lock view reports back through
 * LockCallback: onUnlock removes the overlay, and onForgotPin starts recovery. Row clicks keep the
 * lockedapps table and the in-memory lockedPackages list in step. The master switch writes the
 * locked table and starts or stops Passwordservice. An alphabetical side index with a fading
 * bubble scrolls the list by first letter.
 */
package g.app.gl.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import g.app.gl.lock.LockCallback;
import g.app.gl.lock.PatternLockLayout;
import g.app.gl.lock.PinKeypadView;
import g.app.gl.locker.Passwordservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements OnTouchListener for the side index letters and LockCallback so the PIN or pattern
 * view built here can report unlock and forgot-PIN events back to this activity.
 */
public class LockActivity extends Activity implements View.OnTouchListener, LockCallback{
    /**
     * Comes from AppPrefs.prefs when that is set, otherwise from the default shared preferences;
     * read before super.onCreate because the theme depends on it.
     */
    private SharedPreferences prefs;
    /**
     * Maps an uppercase first letter to the list position of the first app with that letter in the
     * sorted list; a LinkedHashMap, so keys keep list order.
     */
    private HashMap<String, Integer> sectionIndex;
    /**
     * Holds the first letter of every entry in apps, by position, so the scroll listener can find
     * a row's section without reading names again.
     */
    private List<String> sectionLetters;
    /**
     * Ordered copy of the sectionIndex keys; index i here matches child i of sideIndexLayout and
     * entry i of sideIndexViews.
     */
    private List<String> sectionKeys;
    private List<View> sideIndexViews;
    private TextView fastIndexBubble;
    private LinearLayout sideIndexLayout;
    private AlertDialog alertDialog;
    /**
     * Holds the fade animation now running on the bubble; each show or hide cancels it before
     * starting its own.
     */
    private ObjectAnimator bubbleAnimator = null;

    /**
     * Scratch objects reused by isTouchInView so move events do not allocate.
     */
    private Rect rect = new Rect();
    private int[] location = new int[2];

    /**
     * Index of the letter that received ACTION_DOWN; move events scan the index from here.
     */
    private int sideIndexPosition = 0;
    private int accentColor = Color.BLACK;
    /**
     * Replaced in setupAppList by the accent color at alpha 100, used for letters whose section is
     * off screen.
     */
    private int textColor = 0x704B4B4B;
    /**
     * Set from column 0 of passwordhide in onStart and picks the pattern overlay over the PIN
     * keypad.
     */
    private boolean usePattern;
    private ListDialog listDialog;
    private ForgotPasswordDialog forgotDialog;
    private YesNoDialog messageDialog;
    private SQLiteDatabase lockDb, passwordDb;
    private ListView lockList;
    private LinearLayout passwordContainer;
    private TextView appLabel;
    private Switch lockSwitch;
    /**
     * Stored password read in onStart and passed to the lock view's configure call.
     */
    private String password = "";
    
    /**
     * Set once showLockerView has run; after that, onStart only rebuilds the overlay and skips the
     * database and permission steps.
     */
    private boolean overlayShown = false;
    /**
     * Set when a permission prompt is shown, so onStart does not run the permission chain again
     * while the user is in a settings screen.
     */
    private boolean permissionPending = false;
    /**
     * Id given to whichever lock view is built, so stopFingerprint can find it inside the
     * container.
     */
    private final int passwordViewId = R.id.PASSWORD_VIEW_ID;

    /**
     * Entries shown in the list; for each entry, number holds the package name and name holds the
     * label used for sorting and sections.
     */
    private List<ContactEntry> apps;
    /**
     * In-memory copy of the lockedapps rows, plus the settings package, which loadLockedApps
     * always adds first.
     */
    private List<String> lockedPackages;
        
    private String settingsPackage = "";

    private WindowManager windowManager;
    /**
     * One entry per row view that was inflated, pairing the lock icon with its package so
     * updateLockIcon can change icons without rebinding the list.
     */
    private List<LockedItem> itemViews = new ArrayList<>();

    private class LockedItem {
    	public ImageView icon;
    	public String packageName;
	}

    /**
     * Toggles the lock on a clicked row. The DELETE runs on both branches, so the table never
     * keeps more than one row for a package whichever way it flips. Unlocking drops the package
     * from memory. Locking inserts one fresh row and removes the package before adding it, so the
     * list holds one entry for it.
     */
    private void setItemClickListener() {
		lockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String packageName = apps.get(position).number;
				// The settings package is always in lockedPackages and can never be toggled here;
				// clicking it only shows a warning.
				if (!packageName.equals(settingsPackage)){
					lockDb.execSQL("DELETE FROM lockedapps WHERE name=?", new Object[]{packageName});
					boolean isLock = true;
					if (isLocked(packageName)){
						lockedPackages.remove(packageName);
						isLock = false;
					} else {
						lockDb.execSQL("INSERT INTO lockedapps VALUES(?);", new Object[]{packageName});
						lockedPackages.remove(packageName);
						lockedPackages.add(packageName);
					}
					// Changes only the rows already inflated; rows built later read isLocked in
					// getView instead.
					updateLockIcon(packageName, isLock);
				} else {
					showUnlockSettingsWarning();
				}
			}
		});
	}

	private void showUnlockSettingsWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(R.string.you_cant_unlock_settings); // Message
		builder.setNegativeButton(R.string.got_it, null);
		// Main method for showing the dialog
		builder.show();
	}

	/**
	 * Rebuilds lockedPackages from the lockedapps table. setupLayout must call findSettingsPackage
	 * first, or an out-of-date settingsPackage is added at index 0.
	 */
	private void loadLockedApps() {
		lockedPackages = new ArrayList<>();
		lockedPackages.add(settingsPackage);
		Cursor cursor = lockDb.rawQuery("SELECT * FROM lockedapps", null);
		if(cursor.getCount() != 0) {
			while(cursor.moveToNext()) {
				lockedPackages.add(cursor.getString(0));
			}
		}
		cursor.close();
	}

	/**
	 * Turns the string resource into text and hands it to showPermissionRequest, which chooses the
	 * dialog tag by comparing that text against the known messages.
	 */
	private void showMessage(int message) {
		showPermissionRequest(getString(message));
	}

    /**
     * Keeps at most one YesNoDialog open by dismissing the previous one. The dialog cannot be
     * cancelled, so the user must answer, and the answer goes to handlePermissionAction with the
     * same key.
     */
    private void showPermissionDialog(final String message, final String title, final String key) {
        if(messageDialog != null) {
            messageDialog.dismiss();
        }
        messageDialog = new YesNoDialog(LockActivity.this, new YesNoDialog.Callback() {
            @Override
            public void onResult(YesNoDialog dialog, boolean ok, String text) {
                handlePermissionAction(ok, key);
            }
        }, message, title, key);
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    /**
     * Checks every tracked row view for the package: locking sets the lock drawable and unlocking
     * clears the image.
     */
    private void updateLockIcon(String packageName, boolean lock){
    	for(int i=0, j=itemViews.size(); i < j; i++){
			LockedItem item = itemViews.get(i);
    		if (item.packageName.equals(packageName)){
    			if (lock){
    				item.icon.setImageResource(R.drawable.ic_lock_black_24dp);
				} else {
    				item.icon.setImageDrawable(null);
				}
			}
		}
	}

    /**
     * Finds the side index letter under screen y pos and scrolls the list to that letter's first
     * app. Scanning runs from sideIndexPosition toward index 0 when moving up, and toward the end
     * otherwise, and stops at the first hit. For example, after DOWN on index 3, a drag down
     * checks 3, 4, 5; if pos falls inside index 5 ("F"), the bubble shows F and the list scrolls
     * to sectionIndex.get("F").
     */
    private void scrollToSectionIndex(boolean movingUp, int pos) {
        String tag;
        if (movingUp) {
            for(int i=sideIndexPosition; i >= 0; i--) {
                TextView letter = (TextView) sideIndexViews.get(i);
                if (isTouchInView(letter, pos)) {
                    tag = letter.getText().toString();
                    if(fastIndexBubble != null) {
                        fastIndexBubble.setText(tag);
                    }
                    lockList.smoothScrollToPositionFromTop(sectionIndex.get(tag), 0,0);
                    break;
                }

            }
        } else {
            // It is moving down
            for(int i=sideIndexPosition,j=sideIndexViews.size(); i < j; i++) {
                TextView letter = (TextView) sideIndexViews.get(i);
                if (isTouchInView(letter, pos)) {
                    tag = letter.getText().toString();
                    if(fastIndexBubble != null) {
                        fastIndexBubble.setText(tag);
                    }
                    lockList.smoothScrollToPositionFromTop(sectionIndex.get(tag), 0,0);
                    break;
                }

            }
        }

    }

    /**
     * On accept, opens the settings screen for the tag, using request code 65635 for overlay and
     * 100 for usage access, which onActivityResult checks. On decline, a first refusal
     * ("allow_...") shows a second dialog with a "no_..." tag. Declining a "no_..." tag or
     * set_passwords leaves the activity.
     */
    private void handlePermissionAction(boolean ok, String tag) {
        if (ok) {
            Intent i;
            switch (tag) {
                case "allow_draw_overlay":
                    i = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, 65635);
                    break;
                case "no_usage_stats":
                case "allow_usage_stats":
                    i = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    startActivityForResult(i, 100);
                    break;
                case "no_draw_overlay":
                    i = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, 65635);
                    break;
                case "set_passwords":
                    // Opens the password screen without waiting for a result; onStart reads the
                    // password tables again when this activity returns.
                    i = new Intent(getApplicationContext(), password.class);
                    startActivity(i);
                    break;
            }
        } else {
            switch (tag) {
                case "no_usage_stats":
                case "no_draw_overlay":
                case "set_passwords":
                    onBackPressed();
                    break;
                case "allow_usage_stats":
                    showPermissionDialog(getString(R.string.without_usage_access_locker_not_work), getString(R.string.no_permission), "no_usage_stats");
                    break;
                case "allow_draw_overlay":
                    showPermissionDialog(getString(R.string.without_draw_overlay_locker_not_work), getString(R.string.no_permission), "no_draw_overlay");
                    break;
            }

        }
    }

    // Also reports true when the check itself fails
    private static boolean hasUsageAccess(Context context) {
        // Reads the usage-stats app-op for this app's own uid; only MODE_ALLOWED counts as access,
        // so MODE_DEFAULT or MODE_IGNORED return false.
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Moves the view's drawing rect into screen coordinates and tests the point at the rect's
     * horizontal center, so only the vertical position decides. Example: a letter at screen y 400
     * that is 50 px tall covers 400 to 449; pos 420 is inside and 450 is not, because
     * Rect.contains excludes the bottom edge.
     */
    private boolean isTouchInView(View view, int pos) {
        view.getDrawingRect(rect);
        view.getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
        return rect.contains(rect.centerX(), pos);
    }

    /**
     * Converts dp to pixels with the display density and truncates; 80 dp at density 2.0 gives 160
     * px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private boolean isLocked(String app) {
        return lockedPackages.contains(app);
    }

    /**
     * Builds a light yes/no dialog from a custom layout; Remove opens this app's system details
     * page. It shares the alertDialog field with showWhyLockerFailsDialog, and any dialog already
     * open is cancelled before the field is replaced. The click handlers read the field when
     * clicked, so they close the new dialog.
     */
    private void showRemoveNotificationDialog() {

        View layout = getLayoutInflater().inflate(R.layout.yes_no_alert_dialog, null, false);
        layout.setBackgroundColor(Color.WHITE);
        ((TextView) layout.findViewById(R.id.yes_no_alert_msg)).setTextColor(Color.BLACK);
		((TextView) layout.findViewById(R.id.yes_no_alert_msg)).setText(R.string.hide_lock_status); // Message
		((TextView) layout.findViewById(R.id.yes_no_alert_title)).setText(R.string.hide_notification); // Title
        ((TextView) layout.findViewById(R.id.yes_no_alert_title)).setTextColor(Color.BLACK);
        ((Button) layout.findViewById(R.id.yes_no_alert_ok)).setTextColor(Color.BLACK);
        ((Button) layout.findViewById(R.id.yes_no_alert_ok)).setText(R.string.remove);
        ((Button) layout.findViewById(R.id.yes_no_alert_cancel)).setTextColor(Color.BLACK);
        ((Button) layout.findViewById(R.id.yes_no_alert_cancel)).setText(R.string.alert_dia_name_cancel);
        layout.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Uri packageUri = Uri.parse("package:"+getPackageName());
			    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
			    startActivity(appSettingsIntent);
			    alertDialog.cancel();
			}
		});
        layout.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		// Dismiss currently showing view
		if(alertDialog != null) {
			alertDialog.cancel();
		}
		alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(layout).create();
		// Main method for showing the dialog
		alertDialog.show();
    }

    private void showWhyLockerFailsDialog() {
        View layout = getLayoutInflater().inflate(R.layout.yes_no_alert_dialog, null, false);
        layout.setBackgroundColor(Color.WHITE);
        ((TextView) layout.findViewById(R.id.yes_no_alert_msg)).setTextColor(Color.BLACK);
		((TextView) layout.findViewById(R.id.yes_no_alert_msg)).setText(R.string.help_security_manager); // Message
		((TextView) layout.findViewById(R.id.yes_no_alert_title)).setText(R.string.why_locker_doesnt_work); // Title
        ((TextView) layout.findViewById(R.id.yes_no_alert_title)).setTextColor(Color.BLACK);
        ((Button) layout.findViewById(R.id.yes_no_alert_ok)).setTextColor(Color.BLACK);
        ((Button) layout.findViewById(R.id.yes_no_alert_ok)).setText(R.string.got_it);
        // Cancel is hidden, leaving a single acknowledge button.
        layout.findViewById(R.id.yes_no_alert_cancel).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		if(alertDialog != null) {
			alertDialog.cancel();
		}
		alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(layout).create();
		alertDialog.show();
    }

    /**
     * Offers two help topics: index 0 opens the notification dialog and any other index opens the
     * explanation of why the locker fails.
     */
    private void showHelpDialog() {

        final String[] array = new String[] {getString(R.string.how_to_remove_notification), getString(R.string.why_locker_doesnt_work)};
        if(listDialog != null) {
            listDialog.dismiss();
        }

        listDialog = new ListDialog(LockActivity.this, new ListDialog.DialogCallback() {
            @Override
            public void onItemSelected(ListDialog dialog, int which, String text) {
                if(which == 0) {
                    showRemoveNotificationDialog();
                } else {
                    showWhyLockerFailsDialog();
                }
            }

            @Override
            public void onCancel(ListDialog dialog) {

            }
        }, array, prefs, 0, "locker");

        listDialog.show();
    }

    /**
     * Opens the password screen with the extra "forgotted" set to "opened", the case
     * forgotPassword uses after recovery is verified.
     */
    private void openForgotPasswordScreen() {
		Intent intent = new Intent(this, password.class);
		Bundle bundle = new Bundle();
		bundle.putString("forgotted", "opened");
		intent.putExtras(bundle);
		startActivity(intent);
    }

    /**
     * Reads the activity's apps list directly, so setupAppList must replace apps before it creates
     * an adapter.
     */
    private class AppAdapter extends ArrayAdapter{

        AppAdapter(Context context) {
			super(context, R.layout.list_itemlock, apps);
		}

        public ContactEntry getAppInfo(int position) {
        	return apps.get(position);
        }
		
        /**
         * Each position is its own view type, so ListView only hands a recycled view back to the
         * position it was built for; that is why getView fills in content only when convertView is
         * null.
         */
        @Override
		public int getItemViewType(int position) {
			return position;
		}

        @Override
		public int getViewTypeCount() {
			return getCount();
		}

        @Override
		public int getCount() {
			return apps.size();
		}

        @Override
		public Object getItem(int position) {
			return getAppInfo(position);
		}

        @Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shared by all rows and overwritten each time a row is built.
		 */
		private ImageView iconView;
        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_itemlock, null, false);
				ImageView lockIcon = (ImageView) convertView.findViewById(R.id.list_itemlockCheckBox);
				lockIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

				LockedItem item = new LockedItem();
				item.packageName = apps.get(position).number;
				item.icon = lockIcon;
				// Registers the row once, when it is inflated, so updateLockIcon can reach it
				// later.
				itemViews.add(item);

    			if (isLocked(apps.get(position).number)){
					lockIcon.setImageResource(R.drawable.ic_lock_black_24dp);
				}

				// If setting the app icon throws, the generic Android icon is shown instead.
				try{
					iconView = (ImageView) convertView.findViewById(R.id.list_itemlockImageView);
					iconView.setImageDrawable(apps.get(position).icon);
				}
				catch (Exception e){
					iconView.setImageResource(R.drawable.android_icon);
				}
				// If setting the label throws, a generic app label is shown instead.
				try{
					appLabel = (TextView) convertView.findViewById(R.id.list_itemlockTextView);
					appLabel.setText(apps.get(position).name);
					appLabel.setTextColor(accentColor);
				}
				catch (Exception e){
					appLabel.setText(R.string.app);
				}
			}
			return convertView;
		}
	}

    /**
     * The cast must match the overlay that was built: the pattern view when usePattern is
     * set, the keypad otherwise.
     */
    private void stopFingerprint() {
        // Nothing is stopped before an overlay container has been built.
        if(passwordContainer == null) {
            return;
        }
        if(usePattern) {
            PatternLockLayout view = (PatternLockLayout) passwordContainer.findViewById(R.id.password_view).findViewById(passwordViewId);
            view.stopFingerprint();
        } else {
            PinKeypadView view = (PinKeypadView) passwordContainer.findViewById(R.id.password_view).findViewById(passwordViewId);
            view.stopFingerPrint();
        }

    }

    /**
     * WindowManager.removeView throws when the container is not attached, or is null, as on the
     * first call. The catch absorbs that, and stopFingerprint is then skipped, so calling this
     * repeatedly has no effect.
     */
    private void removeLockerView() {
        try {
            windowManager.removeView(passwordContainer);
            stopFingerprint();
        } catch (Exception e) {

        }
    }

    /**
     * Below Android M, drawing over other apps needs no runtime grant, so the locker is shown at
     * once.
     */
    private void checkOverlayPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())) {
            showLockerView();
        } else {
            permissionPending = true;
            showMessage(R.string.allow_permission_draw_overlay);
        }
    }

    /**
     * From API 22 on, missing usage access switches locking off in the database and stops
     * Passwordservice before asking. The answer then goes through handlePermissionAction and
     * onActivityResult with request code 100. With access granted, the overlay check follows.
     */
    private void checkUsageAccessPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Usage access is checked on API 22 and above
            if(!hasUsageAccess(this)) {
				permissionPending = true;
				showMessage(R.string.allow_permission_usage_access);
				lockDb.execSQL("UPDATE locked SET no=0");
				stopService(new Intent(this, Passwordservice.class));
			} else {
            	checkOverlayPermission();
			}
        } else {
            showLockerView();
        }
    }

    /**
     * Real size includes the system bars, so the default overlay covers the whole display.
     */
    private Point getScreenSize() {
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }

    /**
     * Adds the PIN keypad as a window over this activity. The size comes from the WIDTH and HEIGHT
     * preferences, falling back to the real screen size, and the window is placed at the top-left.
     * On O and later the window type must be TYPE_APPLICATION_OVERLAY; earlier versions use
     * TYPE_SYSTEM_ALERT. Not-focusable means the window does not take key input focus.
     */
    private void showLockerOverlay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			layoutParams = new WindowManager.LayoutParams(
				prefs.getInt("WIDTH", getScreenSize().x),
				prefs.getInt("HEIGHT",getScreenSize().y),
				0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		} else {
			layoutParams = new WindowManager.LayoutParams(
				prefs.getInt("WIDTH", getScreenSize().x), 
				prefs.getInt("HEIGHT",getScreenSize().y), 
				0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		}
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        passwordContainer = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.password_view, null, false);
        // The keypad gets this activity as its callback, so a correct entry arrives at onUnlock
        // and forgot-PIN arrives at onForgotPin.
        PinKeypadView view = new PinKeypadView(this);
        view.setId(passwordViewId);
        view.configure(this, password, prefs.getInt("THEME", 0), prefs.getBoolean("VIBRATEPATTERN", false));
		view.setupLockerStyle(prefs.getInt("LOCKBOTTOM", dpToPx(80)));
		((LinearLayout) passwordContainer.findViewById(R.id.password_view)).addView(view, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.blockParentClicks();

        // If the window cannot be added, locking is switched off in the database and the activity
        // closes, so the list is never shown without the lock.
        try {
            windowManager.addView(passwordContainer, layoutParams);
        } catch (Exception e) {
            lockDb.execSQL("UPDATE locked SET no=0");
            finish();
        }
    }

    /**
     * Same window setup as showLockerOverlay, but builds the pattern view, which also takes the
     * HIDEPATTERN preference.
     */
    private void showPatternLockerOverlay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			layoutParams = new WindowManager.LayoutParams(
				prefs.getInt("WIDTH", getScreenSize().x),
				prefs.getInt("HEIGHT",getScreenSize().y),
				0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		} else {
			layoutParams = new WindowManager.LayoutParams(
				prefs.getInt("WIDTH", getScreenSize().x), 
				prefs.getInt("HEIGHT",getScreenSize().y), 
				0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		}
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        passwordContainer = null;
        passwordContainer = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.password_view, null, false);
        PatternLockLayout view = new PatternLockLayout(this);
        view.setId(passwordViewId);
        view.configure(
            this,
            password,
            prefs.getInt("THEME", 0),
            prefs.getBoolean("VIBRATEPATTERN", false),
            prefs.getBoolean("HIDEPATTERN", false));
        view.setupWithLockerImage(prefs.getInt("LOCKBOTTOM", dpToPx(80)));
        ((LinearLayout) passwordContainer.findViewById(R.id.password_view)).addView(view, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.consumeParentClicks();
        try {
            windowManager.addView(passwordContainer, layoutParams);
        } catch (Exception e) {
            // Same failure path as the keypad: locking is turned off and the activity finishes.
            lockDb.execSQL("UPDATE locked SET no=0");
            finish();
        }
    }

    /**
     * Builds the list screen first, then removes any earlier overlay so two lock windows are never
     * stacked, then adds the overlay for the stored lock type.
     */
    private void showLockerView() {
        setupLayout();
        removeLockerView();
        if(usePattern) {
            showPatternLockerOverlay();
        } else {
            showLockerOverlay();
        }
        overlayShown = true;
    }

    private void setTitleBarColor() {
        findViewById(R.id.locker_title_holder).setBackgroundColor(ThemeUtils.getThemeAccentColor());
    }

    /**
     * Order matters. findSettingsPackage runs before loadLockedApps, which adds settingsPackage.
     * loadLockedApps runs before setupAppList, whose adapter calls isLocked. setupAppList assigns
     * lockList before setItemClickListener uses it.
     */
    private void setupLayout() {
        setContentView(R.layout.lockmain);
        setTitleBarColor();
        setupLockSwitch();
        findSettingsPackage();
        loadLockedApps();
        setupAppList();
        setItemClickListener();
    }

    /**
     * The last row read from the locked table sets the switch; onCreate seeds that table only when
     * it is empty, so normally there is one row. The listener is attached after setChecked, so
     * restoring the state does not start or stop the service.
     */
    private void setupLockSwitch() {
        lockSwitch=(Switch) findViewById(R.id.lockswitch);
        Cursor cursor=lockDb.rawQuery("SELECT * FROM locked", null);
        while(cursor.moveToNext()){
            if(cursor.getInt(0) == 1){
                lockSwitch.setChecked(true);
            } else {
                lockSwitch.setChecked(false);
            }
        }
        cursor.close();
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
					lockDb.execSQL("UPDATE locked SET no=1");
					startLockService();
				} else {
					lockDb.execSQL("UPDATE locked SET no=0");
					stopService(new Intent(LockActivity.this, Passwordservice.class));
				}
            }
		});
    }

    /**
     * On Android O and later the service is started as a foreground service; earlier versions use
     * a plain start.
     */
    private void startLockService() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForegroundService(new Intent(LockActivity.this, Passwordservice.class));
		} else {
			startService(new Intent(LockActivity.this, Passwordservice.class));
		}
    }

    private void restartLockService() {
        stopService(new Intent(this, Passwordservice.class));
        startLockService();
    }

    /**
     * Fills apps from every launcher activity except this app's own. source holds the activity
     * class name. The icon comes from the activity's icon resource, falling back to loadIcon when
     * that returns null. Any exception ends the loop and keeps the entries added so far.
     */
    private void loadInstalledApps() {
		try {
			PackageManager pm = getPackageManager();
			if(apps != null) {
                apps.clear();
            }
			
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
    		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> launcherActivities = pm.queryIntentActivities(launcherIntent, 0);

	    	if(launcherActivities != null) {
				for(ResolveInfo ri : launcherActivities){
					ContactEntry ce = new ContactEntry();
					ce.number = ri.activityInfo.packageName;
					if (ce.number.equals(this.getPackageName()))
						continue;
					ce.name = ri.activityInfo.loadLabel(pm).toString();
					ce.source = ri.activityInfo.name;
					ce.icon = pm.getDrawable(ce.number, ri.activityInfo.getIconResource(), pm.getApplicationInfo(ce.number, 0));
					if(ce.icon == null){
						ce.icon = ri.activityInfo.loadIcon(pm);
					}
					apps.add(ce);
				}
			}
		} catch (Exception e){

		}
	}

	/**
	 * Builds one letter view per section. Each letter's height is the screen height minus 70 dp,
	 * divided by the number of sections, then held between 10 and 25 dp. Example at density 3 on a
	 * 1920 px screen: (1920 - 210) / 26 = 65 px stays, while 5 sections give 342 px, which is cut
	 * to 75 px.
	 */
	private void setupSideIndex() {
		sideIndexLayout = (LinearLayout) findViewById(R.id.side_index);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int sideIndexHeight = displayMetrics.heightPixels - dpToPx(70);
        sideIndexLayout.removeAllViews();
        sectionKeys = null;
        // Key order follows the LinkedHashMap, which is the alphabetical order of the sorted list.
        sectionKeys = new ArrayList<>(sectionIndex.keySet());
        sideIndexViews = null;
        sideIndexViews = new ArrayList<>();
        // With no sections the index stays empty and the layout has no children.
        if(sectionKeys.size() <= 0) {
            return;
        }
        // Calculate height of letter view =~ text size
        int letterHeight = sideIndexHeight / sectionKeys.size();
        if(letterHeight > dpToPx(25)) {
            letterHeight = dpToPx(25);
        }
        if(letterHeight < dpToPx(10)) {
            letterHeight = dpToPx(10);
        }
        // create a TextView for each unique section letter
        for (String section : sectionKeys) {
            TextView sideIndexItem = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            sideIndexItem.setText(section);
            // Touches on each letter reach onTouch, which drives the bubble and scrolling.
            sideIndexItem.setOnTouchListener(this);
            // calculate layout params to each view
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    letterHeight);
            sideIndexLayout.addView(sideIndexItem, params);
            // Save the reference that we can change the color of the view.
            sideIndexViews.add(sideIndexItem);
        }
	}

    /**
     * When the launcher's app lists are loaded, the list is built from their items, leaving out
     * folders. hiddenItems is added only while AppPrefs.isOwner is false. Otherwise the launcher
     * activities are queried directly.
     */
    public void setupAppList() {
        // Every call replaces apps, sectionLetters and sectionIndex, so the adapter and side index
        // always match one build.
        apps = new ArrayList<>();
        sectionLetters = new ArrayList<>();
        // Keeps the sections in insertion order
        sectionIndex = new LinkedHashMap<>();
        if(AppPrefs.hiddenItems != null) {
            if(!AppPrefs.isOwner) {
                // Hidden items are listed only while AppPrefs.isOwner is false; visible items are
                // then added whether or not that holds.
                apps.addAll(AppPrefs.hiddenItems);
            }
            for (ContactEntry entry: AppPrefs.visibleItems) {
                // Do not add folders
                if(!entry.source.equals("g.glauncher.folder")) {
                    apps.add(entry);
                }
            }
        } else {
            loadInstalledApps();
        }
		// Sorts case-insensitively by label; the side index relies on this order so that each
		// letter's first position is where its section starts.
		Collections.sort(apps,new Comparator(){
				public int compareNames(ContactEntry first, ContactEntry second){
					return first.name.compareToIgnoreCase(second.name);
				}

                @Override
                public int compare(Object p1, Object p2) {
                    return compareNames((ContactEntry)p1, (ContactEntry)p2); 
                }
				
			});
        // setting list view for it
        lockList = (ListView) findViewById(R.id.locklist);
        fastIndexBubble = (TextView) findViewById(R.id.fast_index_bubble);
        // With no apps there is no adapter, and neither the side index nor the scroll listener is
        // set up.
        if(apps.size()<1) {
            lockList.setAdapter(null);
        } else {
            // loop through the sorted entries and put the index for the first item that appears in the list under a particular section letter
            for (int i = 0, j = apps.size(); i < j; i++) {
                String firstLetter = apps.get(i).name.substring(0, 1);
                firstLetter = firstLetter.toUpperCase();
                sectionLetters.add(firstLetter);
                if (sectionIndex.get(firstLetter) == null) {
                    sectionIndex.put(firstLetter, i);
                }
            }
            // Letters get the theme text color; textColor is the same color at alpha 100 and marks
            // sections that are off screen.
            accentColor = ThemeUtils.getThemeTextColor(prefs.getInt("THEME", 0));
            textColor = Color.argb(100, Color.red(accentColor),
                    Color.green(accentColor),
                    Color.blue(accentColor));
            lockList.setAdapter(new AppAdapter(this));
            setupSideIndex();
            setupListScrollListener();
            lockList.smoothScrollToPosition(0);
        }

    }

    /**
     * On every scroll, all letters are dimmed, then the letters of the visible rows are
     * highlighted. For example, firstVisibleItem 3 with 4 visible rows highlights the sections of
     * rows 3 to 6. This relies on sectionKeys index i matching child i of sideIndexLayout.
     */
    private void setupListScrollListener() {
        lockList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int scrolledItems = firstVisibleItem + visibleItemCount;
				for (int i = 0, j = sectionKeys.size(); i < j; i++){
					TextView sideIndexView = (TextView) sideIndexLayout.getChildAt(i);
					sideIndexView.setTextColor(textColor);
				}
				for (int i = firstVisibleItem; i < scrolledItems; i++) {
					int index = sectionKeys.indexOf(sectionLetters.get(i));
					TextView sideIndexView = (TextView) sideIndexLayout.getChildAt(index);
					sideIndexView.setTextColor(accentColor);
				}
            }
        });
    }

    /**
     * Cancelling a running hide runs its cancel listener, which makes the bubble invisible.
     * Visibility is therefore set after the cancel, or the bubble would stay hidden.
     */
    private void showFastIndexBubble() {
        if (fastIndexBubble == null) {
            return;
        }
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        fastIndexBubble.setVisibility(View.VISIBLE);
        bubbleAnimator = ObjectAnimator.ofFloat(fastIndexBubble, "alpha", 0f, 1f).setDuration(100);
        bubbleAnimator.start();
    }

    /**
     * The end and cancel paths both hide the bubble and clear the field, so the next show starts
     * from a clean state.
     */
    private void hideFastIndexBubble() {
        if (fastIndexBubble == null) {
            return;
        }
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        bubbleAnimator = ObjectAnimator.ofFloat(fastIndexBubble, "alpha", 1f, 0f).setDuration(200);
        bubbleAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                fastIndexBubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fastIndexBubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }
        });
        bubbleAnimator.start();
    }

    /**
     * Takes the first activity that handles the system settings action; when none is found, the
     * package is an empty string.
     */
    private void findSettingsPackage() {
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        final List<ResolveInfo> results = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (results == null || results.size() == 0) {
            settingsPackage = "";
        } else {
            settingsPackage = results.get(0).activityInfo.packageName;
        }
    }

    /**
     * A correct entry removes the overlay, uncovering the app list built by setupLayout.
     */
    @Override
    public void onUnlock() {
        removeLockerView();
    }

    /**
     * Picks the dialog tag and title by comparing the text with each known message. The two
     * "without ..." messages keep the "no permission" title. Text that matches none of them shows
     * no dialog at all.
     */
    public void showPermissionRequest(String message) {
        String permissionDrawOverlay = getString(R.string.allow_permission_draw_overlay);
        String permissionUsageStats = getString(R.string.allow_permission_usage_access);
        String noPermissionDrawOverlay = getString(R.string.without_draw_overlay_locker_not_work);
        String noPermissionUsageStats = getString(R.string.without_usage_access_locker_not_work);
        String setPasswords = getString(R.string.set_both_passwords);
        String title = getString(R.string.no_permission);
        String tag = "no_usage_stats";
        if(message.equals(noPermissionDrawOverlay)) {
            tag = "no_draw_overlay";
        } else if(message.equals(noPermissionUsageStats)) {
            tag = "no_usage_stats";
        }else if(message.equals(setPasswords)) {
            tag = "set_passwords";
            title = getString(R.string.set_passwords);
        } else if(message.equals(permissionDrawOverlay)) {
            tag = "allow_draw_overlay";
            title = getString(R.string.allow_the_permissions);
        } else if(message.equals(permissionUsageStats)) {
            tag = "allow_usage_stats";
            title = getString(R.string.allow_the_permissions);
        } else {
            // message is not known
            return;
        }
        showPermissionDialog(message, title, tag);
    }

    /**
     * Called by the lock view when the user asks to recover the PIN.
     */
    @Override
    public void onForgotPin() {
        forgotPassword();
    }

    /**
     * Removes the overlay so the recovery dialog can be seen. If recovery is verified, the dialog
     * closes, this activity finishes, and the password screen opens; if it is cancelled, the
     * overlay is put back.
     */
    private void forgotPassword() {
        removeLockerView();
        forgotDialog = new ForgotPasswordDialog(LockActivity.this, new ForgotPasswordDialog.ForgotCallback() {
            @Override
            public void onVerified() {
                forgotDialog.dismiss();
                onBackPressed();
                openForgotPasswordScreen();
            }

            @Override
            public void onCancelled() {
                showLockerView();
            }
        }, lockDb, prefs);
    }

	/**
	 * Click handler called with the tapped view. From Android M on it shows only the notification
	 * dialog; earlier versions get the two-topic help list.
	 */
	public void helpinLock(View w){
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            showRemoveNotificationDialog();
        } else {
            showHelpDialog();
        }
	}

	/**
	 * Request code 65635 is the overlay grant: granted shows the locker, otherwise locking is
	 * turned off and the activity finishes. Request code 100 is usage access: without it the user
	 * gets the "without usage access" message, whose decline exits; with it, the overlay check
	 * follows.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 65635){
            if(Settings.canDrawOverlays(getApplicationContext())) {
				showLockerView();
			} else {
                lockDb.execSQL("UPDATE locked SET no=0");
                finish();
            }
        } else if(requestCode == 100) {
        	if(!hasUsageAccess(this)) {
            	showMessage(R.string.without_usage_access_locker_not_work);
			} else {
				checkOverlayPermission();
			}
        }
    }

	/**
	 * Dismisses the permission dialog before finishing, so its window does not outlive the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
        if(messageDialog != null) {
            messageDialog.dismiss();
        }
		finish();
	}

    /**
     * The theme is set before super.onCreate so it takes effect. A plain layout stays until
     * setupLayout runs after the permission checks, so the app list is never drawn before the lock
     * is ready.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = (AppPrefs.prefs != null ? AppPrefs.prefs : PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
		setTheme(ThemeUtils.getThemeResourceFrom(prefs));

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plain);
		lockDb = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS lockedapps(name VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS locked(no NUMBER);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS owner(no NUMBER);");
        // Seeds locked with 0 only when it is empty, so the switch has one row to read and update.
        lockDb.execSQL("INSERT INTO locked SELECT 0 WHERE NOT EXISTS (SELECT * FROM locked);");
		passwordDb = openOrCreateDatabase("PasswordDB",MODE_PRIVATE,null);
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS password(type NUMBER,no VARCHAR);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS theme(adaptive NUMBER,theme NUMBER,bottom NUMBER);");
        // The theme table is cleared and rewritten on every start, so it holds exactly one row
        // with the current THEME and LOCKBOTTOM values; LOCKBOTTOM defaults to 80 dp in pixels.
        passwordDb.execSQL("DELETE FROM theme;");
        passwordDb.execSQL("INSERT INTO theme VALUES(1,?,?);", new Object[]{prefs.getInt("THEME", 0), prefs.getInt("LOCKBOTTOM", dpToPx(80))});
	}

    @Override
    protected void onDestroy() {
        // The overlay is removed before the databases close, because the lock view may still call
        // back into this activity.
        removeLockerView();
        lockDb.close();
        passwordDb.close();
        super.onDestroy();
    }

	@Override
	protected void onStart() {
		super.onStart();
        // Once the locker has been shown, only the overlay is rebuilt on return; the password
        // tables are not read again.
        if(overlayShown) {
            removeLockerView();
            if(usePattern) {
                showPatternLockerOverlay();
            } else {
                showLockerOverlay();
            }
            return;
        }
		// Rows in passwordhide give column 0 as the type flag (non-zero means the pattern
		// overlay is used) and column 1 as the password handed to the lock view. Only the first
		// row is read.
		Cursor cursor = passwordDb.rawQuery("SELECT * FROM passwordhide", null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
                usePattern = (cursor.getInt(0) != 0);
                password = cursor.getString(1);
			}
			cursor.close();
			// A password row must also exist. Without one the user is asked to set both passwords,
			// and locking is switched off.
			cursor = passwordDb.rawQuery("SELECT * FROM password", null);
			if (cursor.getCount() > 0) {
                if(!permissionPending) {
                    // Skip the checks while a permission request is pending
                    checkUsageAccessPermission();
                }
            } else {
                password="";
				showMessage(R.string.set_both_passwords);
				lockDb.execSQL("UPDATE locked SET no=0");
				cursor.close();
			}
		} else {
            password="";
			showMessage(R.string.set_both_passwords);
			lockDb.execSQL("UPDATE locked SET no=0");
		}
        cursor.close();
	}

    @Override
    protected void onStop() {
        // Removes the overlay so it does not stay on screen over other apps while this activity is
        // stopped.
        if(overlayShown) {
            removeLockerView();
        }
        try {
            // When the switch is on, the service is restarted on leaving; any failure is ignored.
            if(lockSwitch != null && lockSwitch.isChecked()) {
                restartLockService();
            }
        } catch (Exception e) {

        }
        super.onStop();
    }

    /**
     * ACTION_DOWN remembers the touched letter, shows the bubble and scrolls to that section.
     * During ACTION_MOVE, a negative y relative to the touched letter means the finger is above
     * it, so the index is scanned upward; otherwise it is scanned downward, using the raw screen
     * y. Every action returns true, so the letter keeps getting the rest of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sideIndexPosition = sideIndexViews.indexOf(view);
                String tag = ((TextView) view).getText().toString();
                if (fastIndexBubble != null) {
                    fastIndexBubble.setText(tag);
                }
                showFastIndexBubble();
                lockList.smoothScrollToPositionFromTop(sectionIndex.get(tag), 0, 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                if(event.getY() < 0) {
                    scrollToSectionIndex(true, (int) event.getRawY());
                    return true;
                }
                scrollToSectionIndex(false, (int) event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
                hideFastIndexBubble();
                return true;
            case MotionEvent.ACTION_CANCEL:
                hideFastIndexBubble();
                return true;
        }
        return true;
    }
}
