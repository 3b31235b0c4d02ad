/*
 * Rebuilds the launcher's folder list and home item lists from a folder database. The constructor
 * runs four steps in a fixed order. Folders are read into ContactEntry objects, and any folder
 * whose icon cannot be produced is deleted together with its empty nested folders. The
 * package/class pairs stored inside folders are collected next. The shared AppPrefs lists are then
 * rebuilt so that folders come first and items kept inside a folder are left out of the top level.
 * The working lists are released at the end.
 */
package g.app.gl.home;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FolderLoader {
    private List<String> packageNames;
    private List<String> classNames;
    private List<ContactEntry> folders;

    /**
     * The order matters: buildHomeItems prepends the folders list and calls isInFolder, which
     * reads the lists that loadFolderApps fills, so both must run first. clearCaches must come
     * last.
     */
    FolderLoader(Context ctx) {
        loadFolders(ctx);
        loadFolderApps();
        buildHomeItems();
        clearCaches();
    }

    private void clearCaches() {
        packageNames = null;
        classNames = null;
        folders = null;
    }

    private void loadFolders(Context ctx) {
        folders = null;
        folders = new ArrayList<>();
        AppPrefs.drawerFolderIcons = null;
        // The list is emptied here, so anything in it after the loop below was added by calls made
        // during that loop.
        AppPrefs.drawerFolderIcons = new ArrayList<>();
        Cursor cursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folder", null);
        // With no folders, this returns early. It skips the sort and leaves AppPrefs.drawerFolderIcons
        // empty.
        if (cursor.getCount() < 1) {
            cursor.close();
            return;
        }
        FolderIconCache fiCache = new FolderIconCache();
        while (cursor.moveToNext()) {
            ContactEntry entry = new ContactEntry();
            // Column 0 is the integer folder id. As a string it is used in the SQL below, for
            // gestures and for the unread badge.
            entry.number = String.valueOf(cursor.getInt(0));
            entry.source = "g.glauncher.folder";

            entry.icon = fiCache.getFolderIcon(entry.number, ctx).icon;
            if (entry.icon == null) {
                // folder without an icon: drop it and everything nested in it
                AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE id=" + entry.number);
                AppPrefs.folderDb.execSQL("DELETE FROM folder WHERE id=" + entry.number);
                HomeActivity.removeGesturesMatching(ctx, entry.number);
                UnreadStore.removeBadge(entry.number);
                // folderapps rows whose pname equals this folder's id are folders nested in it,
                // and column 0 holds their ids. The ids are read before the delete on the next
                // statement so they are still known afterwards.
                Cursor nestedCursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname='" + entry.number + "'", null);
                List<String> list = new ArrayList<>();
                while (nestedCursor.moveToNext()) {
                    list.add(nestedCursor.getString(0));
                }
                nestedCursor.close();
                AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname='" + entry.number + "'");
                // Each nested folder is removed only if no folderapps rows with its id remain.
                for (String nestedId : list) {
                    removeEmptyFolder(ctx, nestedId);
                }
            } else {
                entry.iconAlt = entry.icon;
                entry.name = cursor.getString(1);
                folders.add(entry);
            }
        }
        cursor.close();
        // Only cached icons that belong to a folder are kept.
        List<AppPrefs.CachedFolderIcon> withoutFolderId = new ArrayList<>();
        for (AppPrefs.CachedFolderIcon info : AppPrefs.drawerFolderIcons) {
            if (info.folderId == null) {
                withoutFolderId.add(info);
            }
        }
        AppPrefs.drawerFolderIcons.removeAll(withoutFolderId);
        // Folders are sorted by their column 1 name, ignoring case.
        Collections.sort(folders, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry a, final ContactEntry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    /**
     * Deletes a folder only when it has no folderapps rows of its own. It clears its gestures,
     * nested-item rows, folder row and badge, then recurses depth-first into the nested ids.
     * Returns true when deleted, and false when the folder still has contents or any exception
     * occurs.
     */
    private boolean removeEmptyFolder(Context ctx, String folderId) {
        try {
            Cursor cursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=" + folderId, null);
            if (cursor.getCount() < 1) {
                cursor.close();
                HomeActivity.removeGesturesMatching(ctx, folderId);
                Cursor nestedCursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname='" + folderId + "'", null);
                List<String> list = new ArrayList<>();
                while (nestedCursor.moveToNext()) {
                    list.add(nestedCursor.getString(0));
                }
                nestedCursor.close();
                AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname='" + folderId + "'");
                AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE id=" + folderId);
                AppPrefs.folderDb.execSQL("DELETE FROM folder WHERE id=" + folderId);
                UnreadStore.removeBadge(folderId);
                for (String nestedId : list) {
                    removeEmptyFolder(ctx, nestedId);
                }
                return true;
            }
            cursor.close();
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    /** Package and class are matched as the pair of one folder entry. */
    private boolean isInFolder(String packageName, String className) {
        // Linear scan over two parallel lists; index i of both lists comes from the same database
        // row.
        for (int i = 0; i < packageNames.size(); i++)
            if (packageName.equals(packageNames.get(i)) && className.equals(classNames.get(i)))
                return true;
        return false;
    }

    private void loadFolderApps() {
        packageNames = null;
        classNames = null;
        packageNames = new ArrayList<>();
        classNames = new ArrayList<>();
        // Columns 1 and 2 of every folderapps row are appended to the two lists at the same index.
        Cursor cursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps", null);
        while (cursor.moveToNext()) {
            packageNames.add(cursor.getString(1));
            classNames.add(cursor.getString(2));
        }
        cursor.close();
    }

    private void buildHomeItems() {
        // Folder entries from an earlier load are dropped here, so re-adding the folders below
        // does not duplicate them.
        List<ContactEntry> folders_to_remove = new ArrayList<>();
        for (ContactEntry entry : AppPrefs.visibleItems) {
            if (entry.source.equals("g.glauncher.folder")) {
                folders_to_remove.add(entry);
            }
        }
        AppPrefs.visibleItems.removeAll(folders_to_remove);
        // hiddenItems is removed first and added back only for the owner, so it never appears twice.
        AppPrefs.visibleItems.removeAll(AppPrefs.hiddenItems);
        if (AppPrefs.isOwner) {
            AppPrefs.visibleItems.addAll(AppPrefs.hiddenItems);
        }
        // Both lists are sorted by name, ignoring case.
        Collections.sort(AppPrefs.visibleItems, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry a, final ContactEntry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        Collections.sort(AppPrefs.hiddenItems, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry a, final ContactEntry b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // Folders go in front, in their own sorted order, ahead of the sorted items.
        AppPrefs.visibleItems.addAll(0, folders);
        AppPrefs.folderCount = 0;
        AppPrefs.topLevelItems = null;
        AppPrefs.topLevelItems = new ArrayList<>();
        // Example: visibleItems [F1, F2, A, B] with B stored in a folder gives topLevelItems [F1,
        // F2, A] and folderCount 2. The check passes entry.number and entry.source as the package
        // and class pair.
        for (ContactEntry entry : AppPrefs.visibleItems) {
            // Items found in a folder are skipped. folderCount counts only the folders that are kept.
            if (!isInFolder(entry.number, entry.source)) {
                if (entry.source.equals("g.glauncher.folder")) {
                    AppPrefs.folderCount++;
                }
                AppPrefs.topLevelItems.add(entry);
            }
        }
    }
}
