/*
 * Hosts the launcher's settings screens. onCreate reads the "which" extra from the starting
 * intent, sets the window title, places one of the nested preference fragments in the content area
 * and then styles the action bar. It also stores a static ActivityCallback, reachable through
 * getCallbacks. Through it, LookFeelFragment's theme list asks for a theme change, which
 * broadcasts and recreates the activity, and a swipe key can ask for a shortcut picker. The
 * picker's result returns through onActivityResult, which writes it to the swipe database and
 * preferences, and pausing asks the running home to refresh.
 */
package g.app.gl.home;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import g.app.gl.al.preference.Swipe_pref;

public class GLsettings extends PreferenceActivity {

    /**
     * Matched in onActivityResult so that only the shortcut picker's result is handled there.
     */
    private final int shortcutRequestCode = 112;
    /**
     * The request in flight: onShortcutRequested sets these three before starting the picker, and
     * onActivityResult reads them when the result arrives.
     */
    private String swipeKey = null;
    private ComponentName cn = null;
    private Swipe_pref swipePref;

    /**
     * Static so the static nested HomeFragment can read it in onStart. Only the "home_gest" case
     * (0) and the "home_drawer" case (11) set it, and every other case leaves the previous value.
     * 0 means scroll to the top, and any other value is a list position that is pinned to the top
     * edge.
     */
    private static int scrollPosition = 0;
    /**
     * Replaced on every onCreate, so it refers to the most recently created GLsettings instance.
     * It is null until the first onCreate runs.
     */
    private static ActivityCallback callbacks;

    public GLsettings() {
    }

    /**
     * Returns null if no GLsettings has run onCreate yet.
     */
    public static ActivityCallback getCallbacks() {
        return callbacks;
    }

    /**
     * Handles the result of the shortcut picker started by onShortcutRequested. It uses the cn,
     * swipeKey and swipePref fields stored there, so the result must belong to that request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == this.shortcutRequestCode) {
            try {

                // A null data or extras throws here and falls to the outer catch, which shows the
                // cant_select_sh toast.
                Bundle extras = data.getExtras();
                Intent intent = (Intent) extras.get(Intent.EXTRA_SHORTCUT_INTENT);
                if (intent == null) {
                    this.showToast(R.string.cant_select_sh);
                    return;
                }
                // A missing EXTRA_SHORTCUT_NAME also throws and reaches the outer catch. The
                // shortcut string resource is appended to the picker's name to form the label
                // shown as the summary.
                String label = extras.get(Intent.EXTRA_SHORTCUT_NAME).toString().concat(this.getString(R.string.shortcut));
                // shortcut entries are stored with the "!sh!" prefix followed by the intent URI
                String target = "!sh!" + intent.toUri(0);
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    sqLiteDatabase = AppPrefs.openSwipeDb(this);
                    // Deleting and then inserting keeps one row per swipe key, so a key that
                    // already had an action is overwritten rather than duplicated. The row holds
                    // the swipe key, the picker's package name and the prefixed intent URI, in the
                    // table's column order.
                    sqLiteDatabase.execSQL("DELETE FROM swipe WHERE type=?", new Object[]{swipeKey});
                    sqLiteDatabase.execSQL("INSERT INTO swipe VALUES(?,?,?);", new Object[]{swipeKey, this.cn.getPackageName(), target});
                    // The picker's class name is stored under the key plus "cna", and the label is
                    // stored under the key itself. The package is already in the database row.
                    // apply writes asynchronously.
                    AppPrefs.prefs.edit().putString(this.swipeKey + "cna", this.cn.getClassName()).putString(swipeKey, label).apply();
                    this.swipePref.setSummary(label);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.showToast(R.string.sorry);
                } finally {
                    // Runs whether the writes succeeded or failed, so the database is closed on
                    // both paths.
                    if (sqLiteDatabase != null) sqLiteDatabase.close();
                }

            } catch (Exception e) {
                // Reached for failures before the database step, such as missing extras or a
                // missing shortcut name.
                this.showToast(R.string.cant_select_sh);
            }
        }
    }

    private void showToast(int string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    private static boolean isLargeScreen(final Context context) {
        // Masks the size bits of screenLayout. XLARGE is the largest size constant, so only xlarge
        // screens return true, and large screens return false.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    private void setupActionBar() {
        // Replaces the default title with the titleview layout showing the activity title, over
        // the theme's accent colour. The up arrow stays enabled so that the android.R.id.home
        // branch of onOptionsItemSelected can finish the activity.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View actionbarView = getLayoutInflater().inflate(R.layout.titleview,
                    null);
            TextView titleText = (TextView) actionbarView.findViewById(R.id.title);
            titleText.setText(getTitle());

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeAccentColor()));
            actionBar.setCustomView(actionbarView);
        }
    }

    private void sendThemeChangedBroadcast() {
        Intent intent = new Intent();
        // Implicit broadcast with no extras. Any receiver filtering on this action learns that the
        // theme changed.
        intent.setAction("g.app.gl.al.THEME_CHANGED");
        this.sendBroadcast(intent);
    }

    @Override
    public Resources.Theme getTheme() {
        return super.getTheme();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity calls this before instantiating a fragment by class name, for example
        // when restoring state. Any name outside this list is rejected.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || HomeFragment.class.getName().equals(fragmentName)
                || AppDrawerFragment.class.getName().equals(fragmentName) || DockFragment.class.getName().equals(fragmentName)
                || FolderFragment.class.getName().equals(fragmentName)
                || SwipeFragment.class.getName().equals(fragmentName)
                || LookFeelFragment.class.getName().equals(fragmentName);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views created during creation use
        // it.
        this.setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        getListView().setPadding(0, 0, 0, 0);

        try {
            // Assigned before the fragment is added, so the fragment's listeners reach this
            // instance. The anonymous class writes this activity's cn, swipeKey and swipePref,
            // which are the fields onActivityResult later reads.
            callbacks = new ActivityCallback() {

                @Override
                public void onThemeChanged(int theme) {
                    sendThemeChangedBroadcast();
                    // recreate runs onCreate again, which reapplies the theme from
                    // ThemeUtils.getThemeResource.
                    recreate();

                }

                @Override
                public void onShortcutRequested(ComponentName componentName, String key, Swipe_pref preference) {
                    cn = componentName;
                    swipeKey = key;
                    swipePref = preference;
                    Intent in = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    in.setComponent(cn);
                    // The picker's answer comes back to onActivityResult under
                    // shortcutRequestCode.
                    startActivityForResult(in, shortcutRequestCode);
                }
            };

            Bundle extras = this.getIntent().getExtras();
            // A missing extras Bundle, or a null "which" passed to the String switch, throws and
            // is caught below with the sorry toast. An unknown value matches no case and adds no
            // fragment.
            String which = extras.getString("which");
            switch (which) {
                // Both home cases show HomeFragment. "home_gest" opens it at the top, and
                // "home_drawer" opens it with list row 11 scrolled to the top.
                case "home_gest":

                    scrollPosition = 0;
                    this.setTitle(this.getString(R.string.home_ges));
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new HomeFragment()).commit();
                    break;
                case "home_drawer":
                    this.setTitle(this.getString(R.string.home_ges));
                    scrollPosition = 11;
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new HomeFragment()).commit();
                    break;
                case "swipe":
                    this.setTitle(this.getString(R.string.swipe));
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new SwipeFragment()).commit();
                    break;
                case "dock":
                    this.setTitle(this.getString(R.string.dock));
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new DockFragment()).commit();
                    break;
                case "folder":
                    this.setTitle(this.getString(R.string.folder));
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new FolderFragment()).commit();
                    break;
                case "look_feel":
                    this.setTitle(this.getString(R.string.look_and_feel));
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new LookFeelFragment()).commit();
                    break;
                case "app_drawer":
                    this.setTitle(this.getString(R.string.app_drawer));
                    getFragmentManager().beginTransaction().replace(android.R.id.content, new AppDrawerFragment()).commit();
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.sorry, Toast.LENGTH_SHORT).show();
        }
        // Runs even when choosing the fragment failed, so the title bar is always styled.
        setupActionBar();

    }

    /** The running home shows the changed settings. */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppPrefs.home != null)
            AppPrefs.home.refresh();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on xlarge screens.
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whatever started it.
            finish();
            return true;
        } else return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Theme preferences. Which items are shown depends on the API level and on the ISNAVINDISP
     * flag.
     */
    public static class LookFeelFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.gl_theme_pref);
            setHasOptionsMenu(true);
            // BLACKSYSTEMDECOR is removed below API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("CUSTHEMECAT");
                cat.removePreference(findPreference("BLACKSYSTEMDECOR"));
            }
            // With ISNAVINDISP set, the category is retitled to cover the navigation bar too and
            // keeps NAVBARCLR. On API 26 and above, BLACKSYSTEMDECOR also gets a summary that
            // covers navigation. Without the flag, NAVBARCLR is removed.
            if (AppPrefs.prefs.getBoolean("ISNAVINDISP", false)) {
                findPreference("CUSTHEMECAT").setTitle(R.string.status_nav_bar);
                findPreference("ISINVISNAV").setSummary(R.string.transparent_navigation_status);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    findPreference("BLACKSYSTEMDECOR").setSummary(R.string.dark_theme_navigation_status);
            } else {
                PreferenceCategory cat = (PreferenceCategory) findPreference("CUSTHEMECAT");
                cat.removePreference(findPreference("NAVBARCLR"));
            }
            // The new value is unboxed as an Integer. 0 selects AppThemeforPrefW and any other
            // value selects AppThemeforPrefB. Returning true lets the preference store the value.
            findPreference("THEME").setOnPreferenceChangeListener((preference, newValue) -> {
                int theme = (int) newValue;
                callbacks.onThemeChanged(theme == 0 ? R.style.AppThemeforPrefW : R.style.AppThemeforPrefB);
                return true;
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                // Clears the list's padding to match the activity list, whose padding onCreate
                // also sets to zero.
                v.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class SwipeFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            addPreferencesFromResource(R.xml.gl_swipe_pref);
            setHasOptionsMenu(true);
            AppPrefs.prefs.getBoolean("ISPRO", false);
            boolean isPro = true;
            if (!isPro) {
                PreferenceCategory p = (PreferenceCategory) findPreference("swipe_2_preference");
                p.setSummary(R.string.pro_feature);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                v.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);


        }
    }

    public static class FolderFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.gl_folder_pref);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                v.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class DockFragment extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.gl_dock_pref);
            // When HOMELOCKED is set, the dock size and dock items are disabled, and a
            // non-selectable note is appended to the end of dock_pref_screen telling the user to
            // unlock the home.
            if (AppPrefs.prefs.getBoolean("HOMELOCKED", false)) {
                Preference dockLocked = new Preference(this.getActivity().getApplicationContext());
                dockLocked.setLayoutResource(R.layout.pref_header_no_top);
                dockLocked.setTitle(R.string.home_locked_unlock_for_dock);
                dockLocked.setSelectable(false);
                findPreference("dock_size_pref").setEnabled(false);
                findPreference("DOCK").setEnabled(false);
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("dock_pref_screen");
                preferenceScreen.addPreference(dockLocked);
            }
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                v.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class AppDrawerFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.gl_appdrawer_pref);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                v.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class HomeFragment extends PreferenceFragment {

        ListView lv;
        /**
         * Set in onCreate and cleared after the first onStart, so the scroll happens once per
         * fragment instance rather than on every restart.
         */
        private boolean shouldScroll = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_home);
            setHasOptionsMenu(true);
            shouldScroll = true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                // Kept so that onStart can scroll the list.
                lv = (ListView) v.findViewById(android.R.id.list);
                lv.setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (shouldScroll) {
                // A nonzero position is pinned to the top edge over 200 ms. With "home_drawer",
                // row 11 lands at the top. Position 0 just scrolls until the first row is visible.
                if (scrollPosition != 0)
                    lv.smoothScrollToPositionFromTop(scrollPosition, 0, 200);
                else lv.smoothScrollToPosition(scrollPosition);
            }
            shouldScroll = false;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * Implemented in GLsettings.onCreate. onThemeChanged receives a style resource chosen by
     * LookFeelFragment. onShortcutRequested receives the picker activity, the swipe key and the
     * preference whose summary will show the chosen shortcut.
     */
    public interface ActivityCallback {
        void onThemeChanged(int theme);

        void onShortcutRequested(ComponentName componentName, String key, Swipe_pref preference);
    }
}
