package app.gl.drag;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import g.app.gl.home.AppPrefs;

/**
 * ViewDB: the items of the home pages, the dock and the home folders (drag_drop_table), the drawer
 * entries the user edited (drawer_edit_table), the home folders, the packages whose drawer entry
 * is customized, and the order of the home pages.
 */
public class DragDropDatabase {

    /**
     * A single shared handle: open must run before any other call.
     */
    private static SQLiteDatabase database;

    public static void open(Context context) {
        database = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        // addItem inserts by position, so its values must follow this column order.
        database.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        database.execSQL("CREATE TABLE IF NOT EXISTS drawer_edit_table(pname VARCHAR,cname VARCHAR,icon BLOB,label VARCHAR);");
        database.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_folder_table(id NUMBER);");
        database.execSQL("CREATE TABLE IF NOT EXISTS customized_table(pname VARCHAR);");
        database.execSQL("CREATE TABLE IF NOT EXISTS page_table(id NUMBER,position NUMBER);");
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /** True when the package (or folder id) has an edited drawer entry. */
    public static boolean isCustomized(String pkg) {
        Cursor c = database.rawQuery("SELECT pname FROM customized_table WHERE pname=?", new String[]{pkg});
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    public static void setCustomized(String pkg, boolean customized) {
        // Deleting first keeps each package at most once.
        database.execSQL("DELETE FROM customized_table WHERE pname=?", new Object[]{pkg});
        if (customized)
            database.execSQL("INSERT INTO customized_table VALUES(?);", new Object[]{pkg});
    }

    public static void discardItem(ItemInfo item) {
        database.execSQL("DELETE FROM drag_drop_table WHERE id=?", new Object[]{item.id});
    }

    public static void updateItem(ItemInfo item) {
        database.execSQL("UPDATE drag_drop_table SET pageid=?,x=?,y=?,spanx=?,spany=? WHERE id=?",
                new Object[]{item.pageId, item.column, item.row, item.spanX, item.spanY, item.id});
    }

    /** Stores a new item under a new id. */
    public static void addItem(ItemInfo item) {
        // The new id is the highest plus 1, so 1 on an empty table and 0 stays free to mark
        // unsaved items. Ids 1, 2, 5 give 6.
        Cursor c = database.rawQuery("SELECT IFNULL(MAX(id),0)+1 FROM drag_drop_table", null);
        c.moveToNext();
        item.id = c.getInt(0);
        c.close();
        database.execSQL("INSERT INTO drag_drop_table VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{item.id,
                item.pageId, item.column, item.row, item.spanX, item.spanY, item.packageName, item.className,
                item.label, item.customIconBytes, item.iconBytes, item.intentUri, item.widgetId});
    }

    /** A new home folder; its id is below -1 and below every other folder's. */
    public static int createFolder() {
        // Folder ids go down from -2 (ids -2 and -3 give -4). They never meet the dock's -1 or the
        // page ids, which start at 0.
        Cursor c = database.rawQuery("SELECT IFNULL(MIN(id),-1)-1 FROM drag_drop_folder_table", null);
        c.moveToNext();
        int id = c.getInt(0);
        c.close();
        database.execSQL("INSERT INTO drag_drop_folder_table VALUES(?);", new Object[]{id});
        return id;
    }

    /** Removes the home folder's own row. */
    public static void deleteFolder(String id) {
        // A folder's own row holds the folder id in pname.
        database.execSQL("DELETE FROM drag_drop_table WHERE pname=? AND cname='g.glauncher.folder'", new Object[]{id});
    }

    /** The page ids in their order; the first start gets one empty page. */
    public static List<Integer> getPageIds() {
        List<Integer> pages = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT id FROM page_table ORDER BY position", null);
        while (c.moveToNext())
            pages.add(c.getInt(0));
        c.close();
        if (pages.isEmpty()) {
            // The first page has id 0 at position 0.
            database.execSQL("INSERT INTO page_table VALUES(0,0);");
            pages.add(0);
        }
        return pages;
    }

    /** Adds an empty page after the others and returns its preview. */
    public static Bitmap createPage() {
        // The new page's id and position are each one past the highest, 0 and 0 on an empty table.
        // The preview is half the width by three quarters of it: 250 by 375 for the default 500.
        database.execSQL("INSERT INTO page_table SELECT IFNULL(MAX(id),-1)+1,IFNULL(MAX(position),-1)+1 FROM page_table;");
        return Bitmap.createBitmap(AppPrefs.prefs.getInt("WIDTH", 500) / 2, AppPrefs.prefs.getInt("WIDTH", 500) * 3 / 4,
                Bitmap.Config.ARGB_8888);
    }

    public static void swapPages(int page1, int page2) {
        // Both positions are read before either update, otherwise the second read would see the
        // first write.
        int position1 = positionOf(page1), position2 = positionOf(page2);
        database.execSQL("UPDATE page_table SET position=? WHERE id=?", new Object[]{position2, page1});
        database.execSQL("UPDATE page_table SET position=? WHERE id=?", new Object[]{position1, page2});
    }

    private static int positionOf(int pageId) {
        Cursor c = database.rawQuery("SELECT position FROM page_table WHERE id=?", new String[]{String.valueOf(pageId)});
        // An unknown page reads as position 0.
        int position = c.moveToNext() ? c.getInt(0) : 0;
        c.close();
        return position;
    }

    /** Deletes the page with its items and the items of the folders on it. */
    public static void deletePage(int pageId) {
        // Items go before the page row.
        deleteItemsOn(String.valueOf(pageId));
        database.execSQL("DELETE FROM page_table WHERE id=?", new Object[]{pageId});
    }

    /** Deletes the items on a page or in a home folder, with the folders among them and their items. */
    public static void deleteItemsOn(String pageId) {
        List<String> folders = new ArrayList<>();
        // A folder's items carry the folder id as their pageid, so recursing on that id removes
        // them and any folders nested inside.
        Cursor c = database.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=? AND cname='g.glauncher.folder'",
                new String[]{pageId});
        while (c.moveToNext())
            folders.add(c.getString(0));
        c.close();
        for (String folder : folders)
            deleteItemsOn(folder);
        database.execSQL("DELETE FROM drag_drop_table WHERE pageid=?", new Object[]{pageId});
        // Also drops the folder's id when pageId is a folder; for a page id no row matches.
        database.execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", new Object[]{pageId});
    }
}
