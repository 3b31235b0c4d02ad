/*
 * Rebuilds the shared AppPrefs.visibleItems, hiddenItems and allItems lists from the package
 * manager, with all the work done in the constructor. The hide rows are read first into two
 * parallel lists. Calendar launcher activities whose metadata names a per-day icon array then get
 * today's icon through IconLoader. After that, every launcher activity not already collected is
 * added with its plain icon. Both passes apply a saved icon blob and label from drawer_edit_table
 * when DragDropDatabase reports the package as customized, and then place each entry with
 * isHidden.
 */
package app.gl.icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import g.app.gl.home.AppPrefs;
import g.app.gl.home.ContactEntry;
import g.app.gl.home.R;
import g.app.gl.home.ShortcutPackages;
import g.app.gl.home.UnreadStore;
import g.app.gl.home.WidgetPackages;
import app.gl.drag.DragDropDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the static lists in AppPrefs. Calendar apps with dynamic icons are added first, then
 * every other launcher activity. Hidden entries go into hiddenItems and the rest into visibleItems.
 */
public class AppListLoader {

    /**
     * Parallel with hiddenActivities: index i of both lists comes from the same hide row, and
     * index 0 holds the built-in g.app.gl.al / g.app.gl.al.HomeActivity pair.
     */
    private List<String> hiddenPackages;
    private List<String> hiddenActivities;


    /**
     * loadHiddenLists must run before any isHidden call. The three AppPrefs lists are replaced
     * with new empty lists, so references taken before this point still point to the old lists.
     */
    public AppListLoader(Context context) {
        loadHiddenLists();
        AppPrefs.visibleItems = null;
        AppPrefs.hiddenItems = null;
        AppPrefs.allItems = null;
        AppPrefs.visibleItems = new ArrayList<>();
        AppPrefs.hiddenItems = new ArrayList<>();
        AppPrefs.allItems = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        List<String> widgetPackages = WidgetPackages.getWidgetPackages(context);
        List<String> shortcutPackages = ShortcutPackages.listShortcutPackages(pm);
        SQLiteDatabase db = DragDropDatabase.getDatabase();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALENDAR);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> calendarApps = pm.queryIntentActivities(intent, 0);
        if (calendarApps != null && calendarApps.size() > 0) {
            for (ResolveInfo ri : calendarApps) {
                try {
                    ContactEntry entry = new ContactEntry();
                    entry.number = ri.activityInfo.packageName;
                    // enabled is set when the package is among those offering widgets, and visible
                    // when it is among those offering shortcuts, using the lists fetched above.
                    entry.enabled = widgetPackages.contains(entry.number);
                    entry.visible = shortcutPackages.contains(entry.number);
                    entry.source = ri.activityInfo.name;
                    // Metadata is filled only because GET_META_DATA is requested. A lookup failure
                    // here lands in the catch below and skips this app.
                    ActivityInfo ai = pm.getActivityInfo(
                            new android.content.ComponentName(entry.number, entry.source), PackageManager.GET_META_DATA);
                    Bundle meta = ai.metaData;

                    entry.name = ai.loadLabel(pm).toString();
                    entry.label = entry.name;

                    // With no metadata there is no icon array, so the entry is dropped here.
                    // Because it never reaches allItems, the second pass adds it as an ordinary
                    // app.
                    if (meta == null) continue;

                    // getInt returns 0 for a missing key, so a value below 1 means the first key
                    // is absent and the second key is tried.
                    int iconArrayId = meta.getInt("com.teslacoilsw.launcher.calendarIconArray");
                    if (iconArrayId < 1) {
                        iconArrayId = meta.getInt("com.google.android.calendar.dynamic_icons");
                    }
                    // columnCount carries the array resource id into IconLoader.loadAppIcon, which
                    // returns false for ids below 1.
                    entry.hidden = true;
                    entry.columnCount = iconArrayId;

                    // On success loadAppIcon sets iconAlt, and sets icon unless a custom icon is
                    // saved. On false the entry is neither listed nor put in allItems, so the
                    // second pass adds it with its plain icon.
                    if (new IconLoader(context).loadAppIcon(entry, false)) {
                        if (entry.iconAlt == null) continue;

                        if (DragDropDatabase.isCustomized(entry.number)) {

                            // By position in SELECT *, column 2 is the icon blob and column 3 the
                            // label. Only the first matching row is used.
                            Cursor cursor = db.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",
                                    new String[]{entry.number, entry.source});

                            if (cursor.moveToNext()) {
                                entry.data = cursor.getBlob(2);
                                if (entry.data != null && entry.data.length > 0) {
                                    // A blob that does not decode falls back to the day's icon
                                    // held in iconAlt.
                                    entry.icon = decodeIcon(context, entry.data);
                                    if (entry.icon == null) {
                                        entry.icon = entry.iconAlt;
                                    }
                                }

                                String customLabel = cursor.getString(3);
                                // A stored label of "[!]" counts as no custom label, so the app
                                // label stays.
                                if (customLabel != null && !customLabel.equals("[!]")) {
                                    entry.name = customLabel;
                                }
                            }

                            cursor.close();
                        }

                        // rank holds the package's unread count from UnreadStore.
                        entry.rank = UnreadStore.getUnreadCount(entry.number);
                        ((isHidden(entry.number, entry.source))? AppPrefs.hiddenItems: AppPrefs.visibleItems).add(entry);
                    }

                } catch (Exception e) {
                    // A failure for one calendar app is logged and only that app is skipped; the
                    // loop goes on with the rest.
                    e.printStackTrace();
                }
            }
        }

        // Filling allItems here lets isAppListed skip calendar activities already added when the
        // second pass runs.
        AppPrefs.allItems.addAll(AppPrefs.visibleItems);
        AppPrefs.allItems.addAll(AppPrefs.hiddenItems);

        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This query returns every launcher activity, calendar ones included; those already
        // collected are filtered out by isAppListed.
        calendarApps = pm.queryIntentActivities(intent, 0);

        if (calendarApps != null) {
            for (ResolveInfo ri : calendarApps) {
                ContactEntry entry = new ContactEntry();
                ActivityInfo ai = ri.activityInfo;
                entry.number = ai.packageName;

                // Activities of package g.app.gl.al are never added by this pass.
                if (entry.number.equals("g.app.gl.al")) continue;

                entry.enabled = widgetPackages.contains(entry.number);
                entry.visible = shortcutPackages.contains(entry.number);
                entry.source = ai.name;

                // Only entries from the first pass are in AppPrefs.allItems, so entries added in this
                // loop are not checked for duplicates.
                if (isAppListed(entry.number, entry.source)) continue;

                entry.name = ai.loadLabel(pm).toString();
                entry.label = entry.name;

                try {
                    // If the direct lookup by icon resource throws or returns null, loadIcon
                    // supplies the icon instead.
                    entry.icon = pm.getDrawable(entry.number, ai.getIconResource(), null);
                } catch (Exception e) {}
                if (entry.icon == null) {
                    entry.icon = ai.loadIcon(pm);
                }

                // iconAlt keeps the package icon so that a custom blob which fails to decode can
                // fall back to it.
                entry.iconAlt = entry.icon;

                // This is the same customization lookup as the calendar pass, but it has no try
                // block, so an exception here leaves the constructor.
                if (DragDropDatabase.isCustomized(entry.number)) {
                    Cursor cursor = db.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",
                            new String[]{entry.number, entry.source});

                    if (cursor.moveToNext()) {
                        entry.data = cursor.getBlob(2);
                        if (entry.data != null && entry.data.length > 0) {
                            entry.icon = decodeIcon(context, entry.data);
                            if (entry.icon == null) {
                                entry.icon = entry.iconAlt;
                            }
                        }

                        String customLabel = cursor.getString(3);
                        if (customLabel != null && !customLabel.equals("[!]")) {
                            entry.name = customLabel;
                        }
                    }

                    cursor.close();
                }

                entry.rank = UnreadStore.getUnreadCount(entry.number);
                ((isHidden(entry.number, entry.source))? AppPrefs.hiddenItems: AppPrefs.visibleItems).add(entry);
            }
        } else {
            // A null query result only shows a toast; calendar entries already collected stay in
            // the lists.
            Toast.makeText(context, R.string.cant_load_apps_make_sure_device_working, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns null rather than throwing when the bytes are not an image, so callers can fall back
     * to iconAlt.
     */
    private Drawable decodeIcon(Context context, byte[] data) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {}
        return null;
    }


    /**
     * The HomeActivity pair is added before the row count is checked, so it is hidden even when
     * the hide table is empty. Column 0 of each row is the package and column 1 the activity.
     */
    private void loadHiddenLists() {
        hiddenPackages = new ArrayList<>();
        hiddenActivities = new ArrayList<>();

        Cursor cursor = AppPrefs.hideDb.rawQuery("SELECT * FROM hide", null);
        hiddenActivities.add("g.app.gl.al.HomeActivity");
        hiddenPackages.add("g.app.gl.al");
        if (cursor.getCount() == 0) { cursor.close(); return; }
        while (cursor.moveToNext()) {
            hiddenPackages.add(cursor.getString(0));
            hiddenActivities.add(cursor.getString(1));
        }
        cursor.close();
    }

    /**
     * Matches on both package and activity, so a second activity of a listed package is not
     * treated as listed.
     */
    private boolean isAppListed(String number, String source) {
        for (ContactEntry contactEntry : AppPrefs.allItems) {
            if (contactEntry.number.equals(number) && contactEntry.source.equals(source))
                return true;
        }
        return false;
    }

    /** The package and the activity are matched as the pair of one hide row. */
    private boolean isHidden(String packageName, String activityName) {
        // Example: hide rows (a, X) and (b, Y) hide a/X and b/Y, but not a/Y.
        for (int i = 0; i < hiddenPackages.size(); i++)
            if (packageName.equals(hiddenPackages.get(i)) && activityName.equals(hiddenActivities.get(i)))
                return true;
        return false;
    }

}
