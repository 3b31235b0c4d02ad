/*
 * Builds a dialog that lists entries in a grid and reports the chosen one to an AppPickListener,
 * along with the caller's request name. In folder mode it shows the shared AppPrefs.visibleItems
 * with a letter side index. The adapter records each item's first letter, buildSideIndex turns
 * those letters into touchable views, touches scroll the grid and show a fading bubble, and grid
 * scrolling highlights the letters now on screen. Otherwise it shows a fixed list of launcher
 * actions with tinted icons and hides the side index. The constructor builds everything, and
 * showDialog must be called to display it.
 */
package g.app.gl.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.gl.icon.IconLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The dialog itself is the touch listener for every side-index letter view, so onTouch receives
 * the letter view that was touched.
 */
public class AppPickerDialog implements View.OnTouchListener {

    private Context context;
    private AppPickListener listener;
    private List<ContactEntry> apps;
    private AlertDialog dialog;
    private TextView bubble;
    /**
     * Keys of letterIndex in insertion order, so position i here matches child i of
     * sideIndexLayout and entry i of letterViews.
     */
    private List<String> letters;
    /**
     * Maps each index letter to the grid position of the first item carrying it. The AppAdapter
     * constructor fills it, and the LinkedHashMap keeps letters in first-appearance order.
     */
    private HashMap<String, Integer> letterIndex;
    /**
     * Index letter for each grid position, parallel to apps; onScroll uses it to find which
     * letters are visible.
     */
    private List<String> itemLetters;
    private LinearLayout sideIndexLayout;
    private GridView grid;
    private int titleColor;
    private int textColor;
    private int backgroundColor;
    private int faintTextColor = 0x704B4B4B;
    /**
     * The fade now running on the bubble; it is cancelled before a new fade starts so two fades
     * never run at once.
     */
    private ObjectAnimator bubbleAnimator = null;
    private boolean folderMode = true;
    /**
     * Scratch rect and location array reused by isLetterAt, so move events allocate nothing.
     */
    private Rect drawingRect = new Rect();
    private int[] screenLocation = new int[2];
    private View rootView;
    private List<View> letterViews;
    /**
     * Index in letterViews of the letter touched on ACTION_DOWN; scrollToLetter starts its search
     * from here.
     */
    private int currentLetterIndex = 0;

    public AppPickerDialog(Context c, AppPickListener l, String requestName, boolean folder) {
        listener = l;
        context = c;
        folderMode = folder;
        // Colour preferences default to black text, orange title and white background.
        textColor = AppPrefs.prefs.getInt("DALERTTXTCLR", Color.BLACK);
        titleColor = AppPrefs.prefs.getInt("DALERTTITLECLR", 0xFFFF8000);
        backgroundColor = AppPrefs.prefs.getInt("DALERTBKCLR", Color.WHITE);
        // Same RGB as the text colour at alpha 70 of 255, used for letters whose items are off
        // screen; black text gives 0x46000000.
        faintTextColor = Color.argb(70, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        rootView = LayoutInflater.from(c).inflate(R.layout.applisthomeges, null, false);
        rootView.setBackgroundColor(backgroundColor);
        bubble = (TextView) rootView.findViewById(R.id.fast_index_bubble);
        ((TextView) rootView.findViewById(R.id.select_apps_for_open_msg)).setTextColor(titleColor);
        ((TextView) rootView.findViewById(R.id.select_apps_for_open_msg)).setText(folder ? R.string.tap_an_app_folder_to_open : R.string.tap_an_AUGL_activity_to_open);

        // apps must be filled before setupGrid, which builds the adapter and side index from it.
        if (folder)
            useSharedApps();
        else
            loadApps(c);

        setupGrid(requestName);
        // The dialog is only created here; showDialog displays it and a grid tap cancels it.
        dialog = new AlertDialog.Builder(c).setView(rootView).create();
    }

    /**
     * Converts dp to pixels with the display metrics, truncating; at density 2.0, 25 dp gives 50
     * px.
     */
    private int dpToPx(Context c, int dp) {
        Resources r = c.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private void showToast(int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the fixed list of sixteen launcher actions in display order. Each entry carries
     * "g.app.gl.al" in number and a distinct action key in source, and both reach the listener
     * when the entry is picked.
     */
    private void loadApps(Context c) {
        AppPrefs.prefs.getBoolean("ISPRO", false);
        IconLoader iconLoader = new IconLoader(c);
        apps = new ArrayList<>();

        ContactEntry appDrawer = new ContactEntry();
        appDrawer.number = "g.app.gl.al";
        appDrawer.icon = iconLoader.loadDrawable(R.drawable.app_drawer);
        appDrawer.name = c.getString(R.string.app_drawer);
        appDrawer.source = "g.app.gl.al.HomeActivity.AllApps";
        apps.add(appDrawer);

        ContactEntry settings = new ContactEntry();
        settings.number = "g.app.gl.al";
        settings.icon = iconLoader.loadDrawable(R.drawable.augl_settings);
        settings.name = c.getString(R.string.aug_l_setting_menu);
        settings.source = "g.app.gl.al.SettingsActivity";
        apps.add(settings);

        ContactEntry hidedApps = new ContactEntry();
        hidedApps.number = "g.app.gl.al";
        hidedApps.icon = iconLoader.loadDrawable(R.drawable.ic_visibility_off_black_24dp);
        hidedApps.name = c.getString(R.string.hided_app_menu);
        hidedApps.source = "g.app.gl.al.hided";
        apps.add(hidedApps);

        ContactEntry geshome = new ContactEntry();
        geshome.number = "g.app.gl.al";
        geshome.icon = iconLoader.loadDrawable(R.drawable.ic_gesture_black_24dp);
        geshome.name = c.getString(R.string.gesture_list);
        geshome.source = "g.app.gl.al.geshome";
        apps.add(geshome);

        ContactEntry contact = new ContactEntry();
        contact.number = "g.app.gl.al";
        contact.icon = iconLoader.loadDrawable(R.drawable.contact_mode);
        contact.name = c.getString(R.string.contact_mode_small);
        contact.source = "g.app.gl.al.CONTACT";
        apps.add(contact);

        ContactEntry changeUser = new ContactEntry();
        changeUser.number = "g.app.gl.al";
        changeUser.icon = iconLoader.loadDrawable(R.drawable.change_user_24dp);
        changeUser.name = c.getString(R.string.chnge_user_mode);
        changeUser.source = "g.app.gl.al.CHNGEUSER";
        apps.add(changeUser);

        ContactEntry options = new ContactEntry();
        options.number = "g.app.gl.al";
        options.icon = iconLoader.loadDrawable(R.drawable.ic_menu_black_24dp);
        options.name = c.getString(R.string.show_option);
        options.source = "g.app.gl.al.OPTIONS";
        apps.add(options);

        ContactEntry menubar = new ContactEntry();
        menubar.number = "g.app.gl.al";
        menubar.icon = iconLoader.loadDrawable(R.drawable.ic_more_horiz_black_24dp);
        menubar.name = c.getString(R.string.toggle_menu_bar);
        menubar.source = "g.app.gl.al.TOGGLEMENUBAR";
        apps.add(menubar);

        ContactEntry dock = new ContactEntry();
        dock.number = "g.app.gl.al";
        dock.icon = iconLoader.loadDrawable(R.drawable.dock_img);
        dock.name = c.getString(R.string.toggle_dock_visibility);
        dock.source = "g.app.gl.al.TOGGLEDOCK";
        apps.add(dock);

        ContactEntry statusBar = new ContactEntry();
        statusBar.number = "g.app.gl.al";
        statusBar.icon = iconLoader.loadDrawable(R.drawable.ic_notifications_active_black_24dp);
        statusBar.name = c.getString(R.string.toggle_status_bar_visibility);
        statusBar.source = "g.app.gl.al.TOGGLESTATUSBAR";
        apps.add(statusBar);

        ContactEntry pageLeft = new ContactEntry();
        pageLeft.number = "g.app.gl.al";
        pageLeft.icon = iconLoader.loadDrawable(R.drawable.back);
        pageLeft.name = c.getString(R.string.page_left);
        pageLeft.source = "g.app.gl.al.SWIPEPAGETOLEFT";
        apps.add(pageLeft);

        ContactEntry pageRight = new ContactEntry();
        pageRight.number = "g.app.gl.al";
        pageRight.icon = iconLoader.loadDrawable(R.drawable.forward);
        pageRight.name = c.getString(R.string.page_right);
        pageRight.source = "g.app.gl.al.SWIPEPAGETORIGHT";
        apps.add(pageRight);

        ContactEntry lock = new ContactEntry();
        lock.number = "g.app.gl.al";
        lock.icon = iconLoader.loadDrawable(R.drawable.ic_lock_black_24dp);
        lock.name = c.getString(R.string.lock_screen);
        lock.source = "g.app.gl.al.LOCK";
        apps.add(lock);

        ContactEntry notification = new ContactEntry();
        notification.number = "g.app.gl.al";
        notification.icon = iconLoader.loadDrawable(R.drawable.ic_notifications_active_black_24dp);
        notification.name = c.getString(R.string.notifications);
        notification.source = "g.app.gl.al.EXPANDNOTIFICATION";
        // With hidden false, the adapter keeps this entry's pro_text label invisible.
        notification.hidden = false;
        apps.add(notification);

        ContactEntry recent = new ContactEntry();
        recent.number = "g.app.gl.al";
        recent.icon = iconLoader.loadDrawable(R.drawable.ic_history_black_24dp);
        recent.name = c.getString(R.string.recent_apps);
        recent.source = "g.app.gl.al.RECENTAPPS";
        recent.hidden = false;
        apps.add(recent);

        ContactEntry quickSetting = new ContactEntry();
        quickSetting.number = "g.app.gl.al";
        quickSetting.icon = iconLoader.loadDrawable(R.drawable.ic_settings_black_24dp);
        quickSetting.name = c.getString(R.string.quick_setting);
        quickSetting.source = "g.app.gl.al.EXPANDQUICKSETTINGS";
        quickSetting.hidden = false;
        apps.add(quickSetting);
    }

    /**
     * With no entries the grid gets no adapter and the method returns before adding any listener
     * or side index, so an empty list gives an empty, inert grid.
     */
    private void setupGrid(final String requestName) {
        grid = (GridView) rootView.findViewById(R.id.applisthomegeslistview);

        if (apps.size() < 1) {
            grid.setAdapter(null);
            return;
        }

        // The adapter constructor fills letterIndex and itemLetters, so it must run before
        // buildSideIndex and attachScrollListener read them.
        grid.setAdapter(new AppAdapter(context));

        if (folderMode) {
            buildSideIndex();
            attachScrollListener();
            grid.smoothScrollToPosition(0);
        } else {
            // The action list has no index letters, so the side index column is removed from the
            // layout.
            rootView.findViewById(R.id.side_index).setVisibility(View.GONE);
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at this position is the apps entry shown there.
                final ContactEntry entry = (ContactEntry) parent.getAdapter().getItem(position);
                // The dialog closes before the listener is told, so the listener may open its own
                // UI.
                dialog.cancel();
                switch (entry.source) {
                    case "g.app.gl.al.EXPANDNOTIFICATION":
                    case "g.app.gl.al.RECENTAPPS":
                    case "g.app.gl.al.EXPANDQUICKSETTINGS":
                        AppPrefs.prefs.getBoolean("ISPRO", false);
                        if (1 == 0) {
                            new UpgradeDialog(context);
                            return;
                        }
                        break;
                }
                // The listener receives name as label, number as package and source as class, plus
                // the requestName given to the constructor.
                listener.onAppPicked(AppPickerDialog.this, entry.name, entry.number, entry.source, requestName);

                // After reporting the lock action, checkAdminActive asks for device-admin rights
                // if they are not yet granted.
                if (entry.source.equals("g.app.gl.al.LOCK"))
                    checkAdminActive();
            }
        });

    }

    /**
     * Called on ACTION_MOVE with the finger's raw screen y. It walks letterViews from
     * currentLetterIndex toward the start (up) or the end (down) and takes the first letter whose
     * screen rect spans y. It sets the bubble text and scrolls that letter's first item to the
     * top. currentLetterIndex is not changed, so each move searches from the letter first touched.
     * Example: touch "C" at index 2, then slide onto "A"; up checks 2, 1, 0 and scrolls to
     * letterIndex "A". If no letter lies at y, nothing changes.
     */
    private void scrollToLetter(boolean up, final int y) {
        String letter;
        int size = letterViews.size();
        if (up) {
            for (int i = currentLetterIndex; i >= 0; i--) {
                final TextView tv = (TextView) letterViews.get(i);
                if (isLetterAt(tv, y)) {
                    letter = tv.getText().toString();
                    if (bubble != null) {
                        bubble.setText(letter);
                    } else {
                        grid.smoothScrollToPositionFromTop(letterIndex.get(letter), 0, 0);
                        break;
                    }
                    grid.smoothScrollToPositionFromTop(letterIndex.get(letter), 0, 0);
                    return;
                }
            }
        } else {
            for (int i = currentLetterIndex; i < size; i++) {
                final TextView tv = (TextView) letterViews.get(i);
                if (isLetterAt(tv, y)) {
                    letter = tv.getText().toString();
                    if (bubble != null) {
                        bubble.setText(letter);
                    } else {
                        grid.smoothScrollToPositionFromTop(letterIndex.get(letter), 0, 0);
                        return;
                    }
                    grid.smoothScrollToPositionFromTop(letterIndex.get(letter), 0, 0);
                    return;
                }
            }
        }
    }

    /**
     * Moves the view's local drawing rect into screen coordinates, then tests its own centre x at
     * the given y, so only the vertical position decides. A view whose top is at 300 and is 40 px
     * tall matches y from 300 to 339.
     */
    private boolean isLetterAt(View v, int y) {
        v.getDrawingRect(drawingRect);
        v.getLocationOnScreen(screenLocation);
        drawingRect.offset(screenLocation[0], screenLocation[1]);
        return drawingRect.contains(drawingRect.centerX(), y);
    }

    /**
     * apps ends up as the same list object as AppPrefs.visibleItems, so the grid reads that shared
     * list directly.
     */
    private void useSharedApps() {
        apps = new ArrayList<>();
        apps = AppPrefs.visibleItems;
    }

    /**
     * Callback given the picker itself, the chosen entry's name, number and source, and the
     * request name.
     */
    public interface AppPickListener {
        void onAppPicked(AppPickerDialog dialog, String label, String appPackage, String appClass, String requestName);
    }

    /**
     * Binds apps entries to item views. In folder mode its constructor also fills the outer
     * letterIndex and itemLetters as a side effect.
     */
    private class AppAdapter extends ArrayAdapter<ContactEntry> {

        private Context context;
        private TextView label;
        private ImageView icon;
        private int layoutRes;
        private int filterColor;

        AppAdapter(Context c) {
            // Passing apps means the adapter's count and items come from the same list getView
            // reads.
            super(c, folderMode ? R.layout.pick_apps_items : R.layout.pick_service_items, apps);
            context = c;
            layoutRes = folderMode ? R.layout.pick_apps_items : R.layout.pick_service_items;
            itemLetters = new ArrayList<>();
            letterIndex = new LinkedHashMap<>();

            if (folderMode) {
                int count = apps.size();

                for (int i = 0; i < count; i++) {
                    final ContactEntry entry = apps.get(i);
                    // The index letter is the upper-cased first character, so "maps" gives "M".
                    // Each name must be non-empty, since substring(0, 1) throws on an empty
                    // string.
                    String letter = entry.name.substring(0, 1).toUpperCase();
                    // Every folder entry gets the label "Fo" whatever its name, so all folders
                    // share one side-index entry.
                    if (entry.source.equals("g.glauncher.folder")) letter = "Fo";
                    itemLetters.add(letter);
                    // Only the first position per letter is kept, so a letter jumps to its first
                    // item; "Apple", "Atlas", "Bank" give A→0 and B→2.
                    if (letterIndex.get(letter) == null) {
                        letterIndex.put(letter, i);
                    }
                }
            }

            // Tint applied to icons in the action list.
            filterColor = AppPrefs.prefs.getInt("DALERTICCLR", Color.BLACK);
        }

        /**
         * Each position is its own view type, and getViewTypeCount returns the item count, so a
         * recycled view only comes back to the position it was built for.
         */
        @Override
        public int getItemViewType(int p) {
            return p;
        }

        /**
         * Reuses the given view when there is one. The icon and label are filled in separate try
         * blocks, so a failing icon falls back to android_icon and a failing label to the generic
         * app string, each without affecting the other.
         */
        @Override
        public View getView(int p, View c, ViewGroup parent) {
            if (c == null)
                c = LayoutInflater.from(context).inflate(layoutRes, null, false);

            try {
                icon = c.findViewById(R.id.item_app_icon);
                icon.setImageDrawable(apps.get(p).icon);
                if (!folderMode) {
                    // SRC_ATOP paints filterColor over the icon's opaque pixels only, so the icon
                    // keeps its shape in one colour.
                    icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
                    (c.findViewById(R.id.pro_text)).setVisibility(apps.get(p).hidden ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception e) {
                icon.setImageResource(R.drawable.android_icon);
            }

            try {
                label = c.findViewById(R.id.item_app_label);
                label.setText(apps.get(p).name);
                label.setTextColor(textColor);
            } catch (Exception e) {
                label.setText(R.string.app);
            }

            return c;
        }

        @Override
        public int getViewTypeCount() {
            return this.getCount();
        }

    }


    /**
     * Rebuilds the index from letterIndex keys, removing old views first so repeated calls do not
     * stack letters. Each letter is (HEIGHTOFPAGE, default 600, minus 20 dp) divided by the letter
     * count, clamped to 10 to 25 dp. At density 1.0, 20 letters give 29 px, which is cut to 25;
     * 100 letters give 5 px, which is raised to 10.
     */
    private void buildSideIndex() {
        sideIndexLayout = (LinearLayout) rootView.findViewById(R.id.side_index);
        sideIndexLayout.removeAllViews();
        letters = null;
        letters = new ArrayList<>(letterIndex.keySet());
        letterViews = null;
        letterViews = new ArrayList<>();

        // With no letters the index stays empty, which also avoids dividing by zero below.
        if (letters.size() <= 0) return;

        int heightPerItem;
        heightPerItem = (AppPrefs.prefs.getInt("HEIGHTOFPAGE", 600) - dpToPx(context, 20)) / letters.size();

        if (heightPerItem > dpToPx(context, 25)) {
            heightPerItem = dpToPx(context, 25);
        }

        if (heightPerItem < dpToPx(context, 10)) {
            heightPerItem = dpToPx(context, 10);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (String letter : letters) {
            TextView t = (TextView) inflater.inflate(R.layout.side_index_item, null);
            t.setText(letter);
            t.setOnTouchListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPerItem);
            sideIndexLayout.addView(t, params);
            // letterViews is added in the same order as the layout children, so indexes match
            // letters.
            letterViews.add(t);
        }
    }

    /**
     * On every scroll it dims all letters, then restores full text colour to the letter of each
     * visible position via itemLetters and letters. Visible positions 3 to 8 with letters B, B, C,
     * C, C, D light B, C and D.
     */
    private void attachScrollListener() {
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int itemCount, int total) {
                // Exclusive end: firstVisibleItem 3 with 6 items visible gives 9, so positions 3
                // to 8 are read.
                int lastVisibleItem = firstVisibleItem + itemCount;

                int size = letters.size();
                for (int i = 0; i < size; i++) {
                    TextView t = (TextView) sideIndexLayout.getChildAt(i);
                    t.setTextColor(faintTextColor);
                }

                for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
                    TextView t = (TextView) sideIndexLayout.getChildAt(letters.indexOf(itemLetters.get(i)));
                    t.setTextColor(textColor);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        });
    }

    /**
     * Fades the bubble in over 100 ms, first cancelling any fade still running.
     */
    private void showBubble() {
        if (bubble == null) return;
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        // Visibility is set after the cancel because cancelling a running hide fade runs its
        // listener, which makes the bubble invisible.
        bubble.setVisibility(View.VISIBLE);

        bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f).setDuration(100);
        bubbleAnimator.start();
    }

    /**
     * Fades the bubble out over 200 ms. Ending or cancelling both hide it and clear
     * bubbleAnimator, so no half-faded bubble is left on screen.
     */
    private void hideBubble() {
        if (bubble == null) return;
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }

        bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f).setDuration(200);
        bubbleAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                bubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }

        });

        bubbleAnimator.start();
    }

    /**
     * Displays the dialog built in the constructor; call it after construction.
     */
    public void showDialog() {
        dialog.show();
    }

    /**
     * DOWN records the touched letter, sets the bubble text, fades it in and jumps the grid. MOVE
     * passes the finger's screen y to scrollToLetter, and UP or CANCEL fades the bubble out.
     * Returning true for DOWN keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentLetterIndex = letterViews.indexOf(v);
                String letter = ((TextView) v).getText().toString();
                if (bubble != null) {
                    bubble.setText(letter);
                }
                showBubble();
                // Scrolls so the letter's first item sits at the top of the grid.
                grid.smoothScrollToPositionFromTop(letterIndex.get(letter), 0, 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                // getY is relative to the touched letter, so a negative value means the finger is
                // above it; getRawY is in screen coordinates, like the rect in isLetterAt.
                if (e.getY() < 0) {
                    scrollToLetter(true, (int) e.getRawY());
                } else {
                    scrollToLetter(false, (int) e.getRawY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                hideBubble();
                return true;
            case MotionEvent.ACTION_CANCEL:
                hideBubble();
                return true;
        }
        return true;
    }

    /**
     * Shows an error toast if the device policy service is unavailable. Otherwise it asks for
     * admin rights only when AdminReceiver is not yet an active admin.
     */
    private void checkAdminActive() {
        DevicePolicyManager policyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (policyManager == null) {
            showToast(R.string.admin_feature_error);
            return;
        }
        boolean adminActive = policyManager.isAdminActive(
                new ComponentName(context, AdminReceiver.class));
        if (!adminActive) {
            requestAdmin();
        }
    }

    /**
     * Shows a yes/no dialog explaining the missing admin registration under the key
     * "admin_approve". Yes opens the system screen that adds AdminReceiver as device admin; no
     * does nothing.
     */
    private void requestAdmin() {
        new YesNoDialog(context, new YesNoDialog.Callback() {

            @Override
            public void onResult(YesNoDialog yesNoDialog, boolean value, String resultKey) {
                if (value) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                            new ComponentName(context, AdminReceiver.class));
                    context.startActivity(intent);
                }
            }
        }, context.getString(R.string.not_registered_as_admin_detail),
                context.getString(R.string.not_registered_as_admin), "admin_approve").show();
    }


}
