/*
 * Builds a two-level widget chooser inside a host RelativeLayout. Construction copies the hidden
 * packages and at once shows a grid of apps built from AppPrefs.visibleItems plus any other widget
 * or shortcut providers, with an entry for the app's own clock widgets first. Tapping an app
 * stacks a second grid of that package's widgets and shortcut activities on top, and a long press
 * there hands the chosen ShortcutItem to the Listener. previewView and pickerView hold the two
 * layers; dismissPreview closes the top one and clearViews closes both.
 */
package g.app.gl.home;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gl.icon.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetPicker {
    private RelativeLayout container;
    /**
     * Snapshot taken in init; for non-owners, app entries whose package is in it are dropped from
     * the app grid.
     */
    private List<String> hiddenPackages;
    private Listener listener;
    private Animation enterAnimation;
    private Animation exitAnimation;
    private Context context;
    /**
     * previewView is the app grid and pickerView the per-app grid stacked over it; pickerView is
     * null while no app is open.
     */
    private View previewView, pickerView;

    /**
     * All fields must be assigned before init, because init draws the app grid immediately using
     * the container, context and enter animation.
     */
    WidgetPicker(Context context, RelativeLayout container, Listener listener, Animation enterAnimation, Animation exitAnimation) {
        this.context = context;
        this.listener = listener;
        this.container = container;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        init();
    }

    /**
     * Produces one entry per package, deduplicated through loaded, which holds the package names
     * already added. App items are processed first and remove their package from both provider
     * lists, so the later loops skip them; leftover providers get new entries labelled from the
     * package manager. Example: if visibleItems holds a visible item for package p and p also
     * offers a widget, p is added once in the first loop and is never reached in the provider
     * loop.
     */
    private List<ContactEntry> loadAppEntries(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> widgetPackages = WidgetPackages.getWidgetPackages(context);
        List<String> shortcutPackages = ShortcutPackages.listShortcutPackages(pm);
        List<String> loaded = new ArrayList<>();
        List<ContactEntry> entries = new ArrayList<>();

        // all appItems
        for (ContactEntry cn : AppPrefs.visibleItems) {
            // An item that is neither visible nor enabled is kept only if its package offers
            // widgets or shortcuts. The flag set here stays on the shared item in
            // AppPrefs.visibleItems, so on later calls it takes the direct path below.
            if (!cn.visible && !cn.enabled) {
                // flag and add apps that provide widgets or shortcuts
                if (widgetPackages.contains(cn.number)) {
                    // A hidden, disabled item whose package offers a widget is marked enabled.
                    // Removing its package from shortcutPackages as well keeps the shortcut branch
                    // below from adding it a second time.
                    cn.enabled = true;
                    widgetPackages.remove(cn.number);
                    shortcutPackages.remove(cn.number);
                    if (loaded.contains(cn.number))
                        continue;
                    entries.add(cn);
                    loaded.add(cn.number);
                }
                if (shortcutPackages.contains(cn.number)) {
                    // Reached for packages that offer shortcuts but no widget; such items are
                    // marked visible instead of enabled.
                    cn.visible = true;
                    widgetPackages.remove(cn.number);
                    shortcutPackages.remove(cn.number);
                    if (loaded.contains(cn.number))
                        continue;
                    entries.add(cn);
                    loaded.add(cn.number);
                }
                continue;
            }
            // already flagged apps are added directly
            if (loaded.contains(cn.number))
                continue;
            entries.add(cn);
            loaded.add(cn.number);
            // Removing the package here keeps the provider loops below from building a second
            // entry for an app already listed.
            widgetPackages.remove(cn.number);
            shortcutPackages.remove(cn.number);
        }

        // widget providers not in the app list
        for (String pkgName : widgetPackages) {
            // A package offering several widgets appears once per widget in widgetPackages, and
            // remove drops only one occurrence, so this check keeps it to a single entry.
            if (loaded.contains(pkgName))
                continue;
            ContactEntry cn = new ContactEntry();
            String name = null;
            Drawable icon = null;
            try {
                // A package that cannot be found is skipped. Any other failure still yields an
                // entry, with a fallback icon and the name App.
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                name = appInfo.loadLabel(pm).toString();
                // load icon
                try {
                    // Icon lookup falls back from the app's own icon resource to
                    // getApplicationIcon, and then to the default activity icon.
                    icon = pm.getDrawable(pkgName, appInfo.icon, appInfo);
                } catch (Exception e) {
                    try {
                        icon = pm.getApplicationIcon(pkgName);
                    } catch (Exception e2) {
                        icon = pm.getDefaultActivityIcon();
                    }
                }
            } catch (PackageManager.NameNotFoundException e1) {
                continue;
            } catch (Exception e1) {
                try {
                    icon = pm.getApplicationIcon(pkgName);
                } catch (Exception e2) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
            // name stays null when label loading threw, and icon can still be null if getDrawable
            // returned null, so both get defaults before the entry is filled.
            if (name == null)
                name = "App";
            if (icon == null)
                icon = pm.getDefaultActivityIcon();

            cn.name = name;
            cn.icon = icon;
            // number holds the package name, which is the key used for deduplication,
            // hidden-package filtering and widget lookup in loadWidgetOptions.
            cn.number = pkgName;

            entries.add(cn);
            loaded.add(pkgName);
        }

        // shortcut providers not in the app list
        for (String pkgName : shortcutPackages) {
            // Same handling as the widget-provider loop; packages already added from either list
            // are skipped.
            if (loaded.contains(pkgName))
                continue;
            ContactEntry cn = new ContactEntry();
            String name = null;
            Drawable icon = null;
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                name = appInfo.loadLabel(pm).toString();
                // load icon
                try {
                    icon = pm.getDrawable(pkgName, appInfo.icon, appInfo);
                } catch (Exception e) {
                    try {
                        icon = pm.getApplicationIcon(pkgName);
                    } catch (Exception e2) {
                        icon = pm.getDefaultActivityIcon();
                    }
                }
            } catch (PackageManager.NameNotFoundException e1) {
                continue;
            } catch (Exception e1) {
                try {
                    icon = pm.getApplicationIcon(pkgName);
                } catch (Exception e2) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
            if (name == null)
                name = "App";
            if (icon == null)
                icon = pm.getDefaultActivityIcon();

            cn.name = name;
            cn.icon = icon;
            cn.number = pkgName;

            entries.add(cn);
            loaded.add(pkgName);
        }

        // The sort needs a non-null name on every entry; entries copied from AppPrefs.visibleItems
        // are not checked here.
        Collections.sort(entries, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry cn1, ContactEntry cn2) {
                return cn1.name.compareToIgnoreCase(cn2.name);
            }
        });

        // entry for the app's own clock widgets
        ContactEntry clockEntry = new ContactEntry();
        clockEntry.number = context.getPackageName();
        clockEntry.source = "Widgets";
        clockEntry.icon = IconLoader.getDrawableCompat(context, R.mipmap.ic_launcher);
        clockEntry.name = context.getString(R.string.aug_l_clock_widgets);
        // Inserted after sorting, so the clock entry sits at index 0 whatever its label.
        entries.add(0, clockEntry);

        return entries;
    }

    /**
     * Queries every activity that handles ACTION_CREATE_SHORTCUT and keeps those in packageName,
     * each as a 1x1 item. visible is set false here while widget items set it true, which is what
     * tells the two kinds apart in the combined list.
     */
    private List<ShortcutItem> loadShortcuts(PackageManager pm, String packageName) {
        List<ShortcutItem> ret = new ArrayList<ShortcutItem>();
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities != null) {
            for (ResolveInfo info : activities) {

                ActivityInfo actInfo = info.activityInfo;
                if (!packageName.equals(actInfo.packageName))
                    continue;

                ShortcutItem item = new ShortcutItem();
                item.label = actInfo.loadLabel(pm).toString();
                item.component = new ComponentName(actInfo.packageName, actInfo.name);
                try {
                    // getDrawable can throw or return null for a bad resource; either way loadIcon
                    // then supplies the icon.
                    item.icon = pm.getDrawable(actInfo.packageName, actInfo.getIconResource(), null);
                } catch (Exception e) {
                    // do nothing, bad icon...
                }
                if (item.icon == null) {
                    item.icon = actInfo.loadIcon(pm);
                }
                item.visible = false;
                item.spanX = 1;
                item.spanY = 1;
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * Lists the widgets of the contact's package followed by its shortcut activities, sorted by
     * label. For the app's own package it returns only the two fixed clock widgets, 4x2 and 2x2,
     * in fixed order and with no shortcuts.
     */
    private List<ShortcutItem> loadWidgetOptions(ContactEntry contact, Context context) {
        // load widgets from manager
        List<ShortcutItem> ret = new ArrayList<ShortcutItem>();
        if (contact.number.equals(context.getPackageName())) {
            // clock widgets
            ShortcutItem side = new ShortcutItem();
            side.icon = IconLoader.getDrawableCompat(context, R.mipmap.ic_launcher);
            side.label = "Slide clock";
            side.component = new ComponentName(context.getPackageName(), "g.app.gl.widgets.SideClockWidget");
            side.spanX = 4;
            side.spanY = 2;
            side.visible = true;
            ret.add(side);

            ShortcutItem center = new ShortcutItem();
            center.icon = IconLoader.getDrawableCompat(context, R.mipmap.ic_launcher);
            center.label = "Center clock";
            center.component = new ComponentName(context.getPackageName(), "g.app.gl.widgets.CenterClockWidget");
            center.spanX = 2;
            center.spanY = 2;
            center.visible = true;
            ret.add(center);

            return ret;
        }

        String packageName = contact.number;
        PackageManager pm = context.getPackageManager();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> widgets;
        // Provider labels are read through loadLabel on Lollipop and later, and from the label
        // field otherwise.
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // get widgets
        try {
            // A failed or empty provider query returns before the shortcut step, so such a package
            // gets no shortcut items either.
            widgets = widgetManager.getInstalledProviders();
        } catch (Exception e) {
            return ret;
        }
        if (widgets.size() < 1)
            return ret;

        // make options
        for (AppWidgetProviderInfo info : widgets) {
            String provider = info.provider.getPackageName();
            if (!packageName.equals(provider))
                continue;

            ShortcutItem item = new ShortcutItem();
            // load image
            Drawable icon = null;
            // A preview image is tried only when the provider declares one; otherwise, or if
            // loading fails, the app entry's icon is shown.
            if (info.previewImage > 0) {
                try {
                    icon = pm.getDrawable(provider, info.previewImage, null);
                } catch (Exception e) {
                }
            }
            if (icon == null)
                icon = contact.icon;
            item.icon = icon;
            // load label
            String label;
            if (isLollipop) {
                label = info.loadLabel(pm);
            } else {
                label = info.label;
            }
            item.label = label;

            // components
            item.component = info.provider;
            item.visible = true;
            // computeSpans returns {rows, columns}, so index 1 goes to spanX and index 0 to spanY.
            int[] spanXY = computeSpans(info, context);
            item.spanX = spanXY[1];
            item.spanY = spanXY[0];

            ret.add(item);
        }

        ret.addAll(loadShortcuts(context.getPackageManager(), packageName));

        Collections.sort(ret, new Comparator<ShortcutItem>() {
            @Override
            public int compare(ShortcutItem cn1, ShortcutItem cn2) {
                return cn1.label.compareToIgnoreCase(cn2.label);
            }
        });
        return ret;
    }

    /**
     * Replaces any open per-app grid with a new one for this contact. The view is attached and
     * animated before the options load, so a package with no options leaves an empty grid on
     * screen with no adapter.
     */
    private void showPicker(ContactEntry contact) {
        removePickerView();
        LayoutInflater inflater = LayoutInflater.from(context);
        pickerView = inflater.inflate(R.layout.widget_prev_original, null, false);
        TextView textView = (TextView) pickerView.findViewById(R.id.widget_prev_original_title);
        textView.setText(R.string.long_tap_to_pick_widget);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(pickerView, params);
        pickerView.startAnimation(enterAnimation);

        View host = pickerView.findViewById(R.id.widget_prev_original_host);
        // Top and bottom padding come from the stored STATUSHEIGHT and NAVHEIGHT values, which
        // default to 25 and 0.
        host.setPadding(0, AppPrefs.prefs.getInt("STATUSHEIGHT", 25), 0, AppPrefs.prefs.getInt("NAVHEIGHT", 0));

        GridView grid = (GridView) pickerView.findViewById(R.id.widget_prev_img_gridView);
        final List<ShortcutItem> entries = loadWidgetOptions(contact, context);
        Collections.sort(entries, new Comparator<ShortcutItem>() {
            @Override
            public int compare(ShortcutItem cn1, ShortcutItem cn2) {
                return cn1.label.compareToIgnoreCase(cn2.label);
            }
        });
        // The adapter below reports one view type per item, and the grid rejects a view type count
        // of zero, so an empty list has to return before setAdapter.
        if (entries.size() < 1)
            return;

        ArrayAdapter<ShortcutItem> adapter = new ArrayAdapter<ShortcutItem>(context, R.layout.widgetitem, entries) {

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.widgetitem, null, false);
                }
                ImageView imageview = (ImageView) convertView.findViewById(R.id.wimview);
                TextView textView = (TextView) convertView.findViewById(R.id.wtxtview);
                imageview.setImageDrawable(entries.get(position).icon);
                textView.setText(entries.get(position).label);
                return convertView;
            }

            // Each position gets its own view type, so a recycled convertView only ever comes from
            // the same position. For that reason getViewTypeCount must equal the item count.
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return getCount();
            }
        };
        grid.setAdapter(adapter);

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ShortcutItem item = (ShortcutItem) parent.getAdapter().getItem(position);
                // The listener gets the chosen item and the view with id widget_item_host looked
                // up inside the pressed cell. Returning true consumes the long press, and the
                // picker stays open.
                listener.onWidgetSelected(item, view.findViewById(R.id.widget_item_host));
                return true;
            }
        });
    }

    /**
     * Converts the provider's minimum size from pixels to dp by dividing by the size of one dp,
     * then maps each axis to 1 to 4 cells at thresholds of 110, 180 and 250 dp. Example: minWidth
     * 540 px at 3 px per dp is 180 dp, giving 3 columns; minHeight 300 px is 100 dp, giving 1 row.
     * Returns {rows, columns}.
     */
    private int[] computeSpans(AppWidgetProviderInfo info, Context context) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        final int h = (int) (info.minHeight / px);
        final int w = (int) (info.minWidth / px);

        int[] spans = new int[2];
        // vertical
        if (h >= 250) {
            spans[0] = 4;
        } else if (h >= 180) {
            spans[0] = 3;
        } else if (h >= 110) {
            spans[0] = 2;
        } else {
            spans[0] = 1;
        }

        // horizontal
        if (w >= 250) {
            spans[1] = 4;
        } else if (w >= 180) {
            spans[1] = 3;
        } else if (w >= 110) {
            spans[1] = 2;
        } else {
            spans[1] = 1;
        }
        return spans;
    }

    public interface Listener {
        public void onWidgetSelected(ShortcutItem item, View itemView);
    }

    /**
     * This copies AppPrefs.hiddenPackages so later filtering does not read the shared list directly.
     */
    private void loadHiddenPackages() {
        hiddenPackages = new ArrayList<String>();
        hiddenPackages.addAll(AppPrefs.hiddenPackages);

    }

    /**
     * Builds the app grid once per picker; clicking an entry opens its per-app grid through
     * showPicker. hiddenPackages must already be loaded, which init ensures.
     */
    private void showWidgetList() {
        LayoutInflater inflater = LayoutInflater.from(context);
        previewView = inflater.inflate(R.layout.widget_prev_original, null, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(previewView, params);
        previewView.startAnimation(enterAnimation);

        View host = previewView.findViewById(R.id.widget_prev_original_host);
        host.setPadding(0, AppPrefs.prefs.getInt("STATUSHEIGHT", 25), 0, AppPrefs.prefs.getInt("NAVHEIGHT", 0));

        GridView grid = (GridView) previewView.findViewById(R.id.widget_prev_img_gridView);
        final List<ContactEntry> entries = loadAppEntries(context);

        // Hidden packages are removed only while AppPrefs.isOwner is false; for the owner, every entry
        // is listed.
        if (!AppPrefs.isOwner) {
            List<ContactEntry> removable = new ArrayList<ContactEntry>();
            for (ContactEntry c : entries) {
                if (hiddenPackages.contains(c.number))
                    removable.add(c);
            }
            // Matches are collected first and removed afterwards, because removing from entries
            // inside the for-each loop would throw ConcurrentModificationException.
            entries.removeAll(removable);
        }

        ArrayAdapter<ContactEntry> adapter = new ArrayAdapter<ContactEntry>(context, R.layout.widgetitem, entries) {

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.widgetitem, null, false);
                }
                ImageView imageview = (ImageView) convertView.findViewById(R.id.wimview);
                TextView textView = (TextView) convertView.findViewById(R.id.wtxtview);
                imageview.setImageDrawable(entries.get(position).icon);
                textView.setText(entries.get(position).name);
                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // At least 1 is returned because the grid rejects a view type count of zero, which
                // an empty app list would otherwise produce.
                return Math.max(1, getCount());
            }
        };
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactEntry contact = (ContactEntry) parent.getAdapter().getItem(position);
                showPicker(contact);
            }
        });
    }

    /**
     * Closes only the per-app grid; any failure while animating or removing it is handed to
     * ErrorSilencer.swallow rather than thrown.
     */
    private void removePickerView() {
        try {
            if (pickerView != null) {
                pickerView.startAnimation(exitAnimation);
                container.removeView(pickerView);
                pickerView = null;
            }
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
    }

    /**
     * Hidden packages must be copied before showWidgetList runs, because it filters with them.
     */
    void init() {
        loadHiddenPackages();
        showWidgetList();
    }

    /**
     * If a per-app grid is open, it is removed and false is returned, leaving the app grid shown.
     * Otherwise the app grid is removed and true is returned, even when the removal threw.
     */
    boolean dismissPreview() {
        try {
            if (pickerView != null) {
                pickerView.startAnimation(exitAnimation);
                container.removeView(pickerView);
                pickerView = null;
                return false;
            }
            previewView.startAnimation(exitAnimation);
            container.removeView(previewView);
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
        return true;
    }

    /**
     * Removes the app grid first and then the per-app grid, and nulls each reference, so a second
     * call does nothing.
     */
    void clearViews() {
        try {
            if (previewView != null) {
                previewView.startAnimation(exitAnimation);
                container.removeView(previewView);
                previewView = null;
            }
            if (pickerView != null) {
                pickerView.startAnimation(exitAnimation);
                container.removeView(pickerView);
                pickerView = null;
            }
        } catch (Exception e) {
            ErrorSilencer.swallow(e);
        }
    }
}
