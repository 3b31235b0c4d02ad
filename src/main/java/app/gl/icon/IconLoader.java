/*
 * Loads drawables across API levels and fills a ContactEntry's icon from a per-day drawable array
 * in another app's resources. loadAppIcon takes the array id from entry.columnCount and the
 * package from entry.number, then picks the drawable for today's day of month. It checks
 * hasCustomIcon so that an icon saved in drawer_edit_table is not replaced. entry.index remembers
 * the day last loaded, so a repeat call on the same day does nothing unless forced.
 */
package app.gl.icon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;

import g.app.gl.home.ContactEntry;
import app.gl.drag.DragDropDatabase;

import java.util.Calendar;

public class IconLoader {
    /**
     * The API check is evaluated once, when the class loads.
     */
    private static boolean isPreLollipop = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    private Context context;

    public IconLoader(Context context) {
        this.context = context;
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        // mutate gives the returned drawable its own state, so changes to it do not reach other
        // drawables from the same resource.
        return (isPreLollipop ? context.getResources().getDrawable(id) : context.getDrawable(id)).mutate();
    }

    /**
     * Returns true only when the package is customized and the row's icon blob is non-empty.
     */
    private boolean hasCustomIcon(ContactEntry app) {
        boolean hasIcon = false;

        if (DragDropDatabase.isCustomized(app.number)) {
            Cursor cursor = DragDropDatabase.getDatabase().rawQuery("SELECT icon FROM drawer_edit_table WHERE pname=? AND cname=?",
                    new String[]{app.number, app.source});

            if (cursor.moveToNext()) {
                byte[] array = cursor.getBlob(0);
                if (array != null && array.length > 0)
                    hasIcon = true;
            }

            cursor.close();
        }

        return hasIcon;
    }

    public Drawable loadDrawable(int id) {
        return (isPreLollipop ? context.getResources().getDrawable(id) : context.getDrawable(id)).mutate();
    }

    /**
     * Returns true only when a new drawable was taken from the array. A missing package, a bad
     * array id, the same day without forceLoad, or a failing index each give false.
     */
    public boolean loadAppIcon(ContactEntry entry, boolean forceLoad) {
        Drawable icon;
        TypedArray ta;
        int day;
        if (entry.columnCount < 1) return false;

        try {
            Resources res = context.getPackageManager().getResourcesForApplication(entry.number);
            ta = res.obtainTypedArray(entry.columnCount);
        } catch (Exception e) {
            return false;
        }

        if (ta == null) return false;

        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // Example: on the 15th, with index already 15 and forceLoad false, the call returns false;
        // otherwise index becomes 15 and array slot 14 is read.
        if (forceLoad || entry.index != day) {
            entry.index = day;
            try {
                // the icon array holds one drawable per day of the month
                icon = ta.getDrawable(day - 1);
                entry.iconAlt = icon;

                if (!hasCustomIcon(entry))
                    entry.icon = icon;

            } catch (Exception e) {
                ta.recycle();
                return false;
            }

            ta.recycle();
            return true;
        }

        // Each return after obtainTypedArray recycles the array.
        ta.recycle();
        return false;
    }

}
