package g.app.gl.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.gl.drag.DockLayout;
import app.gl.drag.DragDropDatabase;
import app.gl.icon.listener.ItemClickListener;
import app.gl.icon.listener.ItemLongClickListener;

/**
 * The launcher's shared state: settings, databases, the drawer lists and the caches that every
 * screen reads.
 */
public class AppPrefs {

    /**
     * Null, like the databases below, until load runs.
     */
    public static SharedPreferences prefs;
    /** The drawer folders: folder(id, name) and folderapps(id, pname, cname). */
    public static SQLiteDatabase folderDb;
    /** HideDB: hide(name, cla), one row per hidden app. */
    public static SQLiteDatabase hideDb;

    /** Drawer entries shown (folders first), the hidden ones, and all that are listed. */
    public static List<ContactEntry> visibleItems, hiddenItems, allItems;
    /** Visible entries not inside a drawer folder; folderCount counts the folders among them. */
    public static List<ContactEntry> topLevelItems;
    /**
     * Counts the folders among topLevelItems.
     */
    public static int folderCount;
    /** Entries waiting to be hidden when Hidden starts with TOHIDE. */
    public static List<ContactEntry> itemsToHide;
    /** Package names of the hidden apps. */
    public static List<String> hiddenPackages = new ArrayList<>();
    /** While true, hidden apps are shown with the others. */
    public static boolean isOwner;

    /** Icon edge in px. */
    public static int iconSize;
    /** Most home pages there may be. */
    public static int maxPages = 7;
    /** Home page ids in their order. */
    public static List<Integer> pageIds;

    /** Blank folder background the folder icons are drawn on. */
    public static Bitmap folderBackground;
    /** Home-screen and drawer folder icons. */
    public static List<CachedFolderIcon> homeFolderIcons = new ArrayList<>(), drawerFolderIcons = new ArrayList<>();

    public static IconPackLoader iconPack;
    /** The running launcher, and its dock. */
    public static HomeActivity home;
    public static DockLayout dock;
    public static WidgetHost widgetHost;
    public static ItemClickListener.ItemClickCallback drawerClickCallback;
    public static ItemLongClickListener.ItemLongClickCallback drawerLongClickCallback;
    public static BroadcastReceiver screenOnReceiver, badgeReceiver, packageReceiver, externalAppsReceiver;

    public static class CachedFolderIcon {
        public Drawable icon;
        public String folderId;
        public boolean hasHidden;
    }

    /**
     * Opens the settings and the databases, creating their tables.
     */
    static void load(Context context) {
        // Every screen reads these statics, so load must run before any of them.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        hideDb = context.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null);
        hideDb.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);");
        folderDb = context.openOrCreateDatabase("FolderDB", Context.MODE_PRIVATE, null);
        folderDb.execSQL("CREATE TABLE IF NOT EXISTS folder(id NUMBER,name VARCHAR);");
        folderDb.execSQL("CREATE TABLE IF NOT EXISTS folderapps(id NUMBER,pname VARCHAR,cname VARCHAR);");
        DragDropDatabase.open(context);
    }

    /** SwipeDB, with its table swipe(type, pname, cname): one row for each gesture slot. */
    public static SQLiteDatabase openSwipeDb(Context context) {
        // Each call opens a new handle that the caller must close, as Swipe_pref does.
        SQLiteDatabase swipeDb = context.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        swipeDb.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,cname VARCHAR);");
        return swipeDb;
    }

    /**
     * "true" when the app's storage has at least the given bytes free, "false" when not, and
     * "unmounted" when that storage can't be read.
     */
    static String hasFreeSpace(Context context, int bytes) {
        try {
            // getAvailableBytes is a long compared with an int, so requests stop at about 2 GB.
            // The answer is one of three strings.
            return String.valueOf(new StatFs(context.getFilesDir().getPath()).getAvailableBytes() >= bytes);
        } catch (Exception e) {
            // Any failure to read the storage, such as StatFs rejecting the path, reports
            // "unmounted".
            return "unmounted";
        }
    }
}
