package g.app.gl.home;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's home screen.
 */
public class HomeActivity extends Activity {

    /** Set when the pages must be built again, or only redrawn, the next time the launcher resumes. */
    static boolean reloadNeeded, refreshNeeded;

    /** The drawer entry of this activity, visible or hidden; null when there is none. */
    public static ContactEntry findMatchingItem(String pkg, String cls) {
        for (List<ContactEntry> list : new List[]{AppPrefs.visibleItems, AppPrefs.allItems}) {
            if (list == null)
                continue;
            for (ContactEntry entry : list)
                if (pkg.equals(entry.number) && cls.equals(entry.source))
                    return entry;
        }
        return null;
    }

    /** True when the package is one of the hidden apps. */
    public static boolean containsPackage(String pkg) {
        if (AppPrefs.allItems != null)
            for (ContactEntry entry : AppPrefs.allItems)
                if (pkg.equals(entry.number))
                    return true;
        return false;
    }

    /** Clears every gesture slot whose target is this id. */
    static void removeGesturesMatching(Context context, String id) {
        SQLiteDatabase swipeDb = context.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        swipeDb.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
        Cursor c = swipeDb.rawQuery("SELECT type FROM swipe WHERE pname=?", new String[]{id});
        List<String> slots = new ArrayList<>();
        while (c.moveToNext())
            slots.add(c.getString(0));
        c.close();
        swipeDb.execSQL("DELETE FROM swipe WHERE pname=?", new Object[]{id});
        for (String slot : slots)
            AppPrefs.prefs.edit().putString(slot, "None").putString(slot + "cna", "None").apply();
    }

    public static void markReloadNeeded() {
        reloadNeeded = true;
    }

    public static void markRefreshNeeded() {
        refreshNeeded = true;
    }
}
