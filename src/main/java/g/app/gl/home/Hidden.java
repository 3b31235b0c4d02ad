/*
 * Shows the entries in AppPrefs.hiddenItems as a grid and, when started in hide mode, moves the
 * pending AppPrefs.itemsToHide into the hidden set instead. onCreate reads the lock type and
 * secret from the passwordhide table, then either hides right away, builds the grid, or covers it
 * with a PIN or pattern overlay whose unlock callback continues the same path. Hiding writes rows
 * to the HideDB hide table and removes the entry from folder, drag-drop, swipe and gesture stores,
 * updating the shared AppPrefs lists. Revealing deletes those hide rows and moves entries back to
 * visibleItems. The static passwordCallback lets notifyUnlocked and notifyForgotten reach the live
 * instance, and the changed flag makes onDestroy refresh the home screen.
 */
package g.app.gl.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.gl.drag.DragDropDatabase;
import app.gl.icon.listener.ItemClickListener;
import app.gl.icon.listener.ItemLongClickListener;
import g.app.gl.lock.LockCallback;
import g.app.gl.lock.PatternLockLayout;
import g.app.gl.lock.PinKeypadView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity listing the entries in AppPrefs.hiddenItems, with long-press multi-select, reveal,
 * uninstall and app-info actions, and an optional PIN or pattern gate read from PasswordDB. When
 * started with the TOHIDE extra it instead moves AppPrefs.itemsToHide into the hidden set, after
 * the password check if one is set.
 */
public class Hidden extends Activity implements YesNoDialog.Callback, ItemClickListener.ItemClickCallback, ItemLongClickListener.ItemLongClickCallback {
    /**
     * Static so notifyUnlocked and notifyForgotten can reach the running instance without a
     * reference to it. initViews sets it and onDestroy clears it, so in hide mode, where initViews
     * never runs, the notify methods do nothing.
     */
    private static PasswordCallback passwordCallback;
    /**
     * Holds one wrapper per row highlighted in selection mode, so clearSelection can reset each
     * row's background. A new list is created on each long press that starts selection.
     */
    private static List<SelectedItem> selectedViews;
    private RelativeLayout.LayoutParams holderParams;
    private ViewGroup.LayoutParams iconParams;
    /**
     * initViews sets this to true just before building the grid, and configureIcon resets it to
     * false. As a result only the first freshly inflated row reads the size prefs, and every later
     * row reuses iconParams and holderParams.
     */
    private boolean sizesReady;
    private int textSize;
    /**
     * Set whenever an entry is hidden or revealed. onDestroy uses it to decide whether the home
     * screen must refresh.
     */
    private boolean changed = false;
    private GridView gridView;
    private SQLiteDatabase hideDb, swipeDb;
    /**
     * Does a linear search of AppPrefs.visibleItems by both number and source and returns the
     * first match. It returns null when nothing matches.
     */
    private ContactEntry findApp(String number, String source) {
        for(ContactEntry item : AppPrefs.visibleItems)
            if(item.number.equals(number) && item.source.equals(source)) return item;
        return null;
    }
    private Animation touchAnim;
    /**
     * An empty string means no lock is set. onCreate and onStart fill it from the second column of
     * the passwordhide table.
     */
    private String password = "";
    private boolean darkTheme = false;
    private boolean selectionMode = false;
    private View selectionBar, hideTextBar, passwordView;
    private RelativeLayout host;
    /**
     * True when the passwordhide type column is nonzero. It chooses the pattern overlay instead of
     * the PIN keypad and decides which view class stopFingerprint casts to.
     */
    private boolean patternMode;
    /**
     * Read from the TOHIDE intent extra in onCreate. It decides whether the activity hides pending
     * entries or shows the hidden list, and it changes what the unlock callbacks do.
     */
    private boolean hideMode = false;
    private List<ContactEntry> selectedApps;
    private YesNoDialog confirmDialog;
    /**
     * onCreate sets this so that the first onStart, which follows right after, skips reading the
     * password a second time. onStart then clears it, so later restarts read the password again.
     */
    private boolean firstStart = false;

    /**
     * Any exception thrown by the callback is passed to ErrorSilencer instead of reaching the
     * caller.
     */
    public static void notifyUnlocked() {
        try { if (passwordCallback != null) passwordCallback.onUnlocked(); } catch (Exception e) { ErrorSilencer.swallow(e); }
    }

    /**
     * Sizes icon and cell from prefs. With the defaults, IMGHEIGHT 50 and TXTHEIGHT 20 give a
     * 50x50 icon inside a holder 20 + 50 = 70 high; the 50 used to create holderParams is always
     * overwritten. The icon's own LayoutParams object is modified and kept, so later rows share
     * it.
     */
    private void configureIcon(ImageView i) {
        sizesReady = false;
        iconParams = i.getLayoutParams();
        holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
        textSize = AppPrefs.prefs.getInt("TXTSIZE", 10);
        iconParams.height = AppPrefs.prefs.getInt("IMGHEIGHT", 50);
        holderParams.height = AppPrefs.prefs.getInt("TXTHEIGHT", 20);
        holderParams.height += iconParams.height;
        iconParams.width = iconParams.height;
    }

    private void showToast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
    /**
     * Deletes drag-drop folder folderId when it has no members left and returns true; it also
     * returns true when no folder row exists. When members remain it keeps the folder, drops its
     * cached icon, recomputes its badge and returns false. In both branches, the pageid of each
     * row whose pname is this folder and whose pageid is below -1 is passed back into
     * deleteFolder, and the results of those calls are ignored.
     */
    private boolean deleteFolder(int id) {
        String folderId = String.valueOf(id);
        SQLiteDatabase dataBase = DragDropDatabase.getDatabase();
        Cursor data = dataBase.rawQuery("SELECT * FROM drag_drop_folder_table WHERE id=" + folderId, null);
        // The rows where the folder appears are read before any deletion, so they can still be
        // found afterwards.
        if(data.getCount() >= 1) {
            data.close();
            data = dataBase.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=" + folderId, null);
            // The folder still has entries on its page, so it stays. Only its icon cache and
            // unread badge are refreshed.
            if(data.getCount() >= 1) {
                removeCachedFolderIcon(folderId);
                updateFolderBadge(folderId);
                Cursor folders = dataBase.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='" + folderId + "'", null);
                List<Integer> foldersFound = new ArrayList<>();
                while(folders.moveToNext())
                    if(folders.getInt(0) < -1) foldersFound.add(folders.getInt(0));
                folders.close();
                for(Integer p : foldersFound) deleteFolder(p.intValue());
                data.close();
                return false;
            } else {
                Cursor folders = dataBase.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='" + folderId + "'", null);
                List<Integer> foldersFound = new ArrayList<>();
                while(folders.moveToNext())
                    if(folders.getInt(0) < -1) foldersFound.add(folders.getInt(0));
                folders.close();
                UnreadStore.removeBadge(folderId);
                DragDropDatabase.deleteFolder(folderId);
                dataBase.execSQL("DELETE FROM drag_drop_folder_table WHERE id=" + folderId);
                removeCachedFolderIcon(folderId);
                for(Integer p : foldersFound) deleteFolder(p.intValue());
                data.close();
                return true;
            }
        } else {
            // No folder row exists for this id, so there is nothing to delete and the method
            // reports success.
            data.close();
            return true;
        }
    }
    /**
     * Any exception thrown by the callback is swallowed in the same way as in notifyUnlocked.
     */
    public static void notifyForgotten() {
        try { if (passwordCallback != null) passwordCallback.onForgotten(); } catch (Exception e) { ErrorSilencer.swallow(e); }
    }
    /**
     * Removes every drag_drop_table row for this entry. The pageid values below -1 are collected
     * before the DELETE, because after it the query would find nothing. Each collected id then
     * goes through deleteFolder, so a folder emptied by this removal is deleted too.
     */
    private void deleteDragDropEntries(String number) {
        SQLiteDatabase database = DragDropDatabase.getDatabase();
        Cursor s = database.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname=?", new String[]{number});
        List<Integer> foundId = new ArrayList<>();
        while(s.moveToNext())
            if(s.getInt(0) < -1) foundId.add(s.getInt(0));
        s.close();
        database.execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{number});
        for(Integer p : foundId) deleteFolder(p.intValue());
    }
    /**
     * True when the entry is already in AppPrefs.hiddenItems. Callers use
     * it to avoid adding the same entry twice.
     */
    private boolean isHiddenApp(String number, String source) {
        for(ContactEntry item : AppPrefs.hiddenItems)
            if(item.number.equals(number) && item.source.equals(source)) return true;
        return false;
    }
    /**
     * Opens the password activity with the extra "forgotted" set to "opened".
     */
    private void openPasswordRecovery() {
        Intent i = new Intent(this, password.class);
        Bundle bundle = new Bundle();
        bundle.putString("forgotted", "opened");
        i.putExtras(bundle);
        startActivity(i);
    }
    /**
     * Hides each non-folder member of folder id. Columns 1 and 2 of a folderapps row are used as
     * the member's pname and cname. For each member, any existing hide row is deleted before the
     * insert, so one member never has two hide rows. All of its folderapps memberships, in any
     * folder, are then deleted.
     */
    private void hideFolderApps(String id) {
        Cursor folderApps = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=" + id + " AND cname!='g.glauncher.folder'", null);
        while(folderApps.moveToNext()) {
            hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", new Object[]{folderApps.getString(1), folderApps.getString(2)});
            hideDb.execSQL("INSERT INTO hide VALUES(?,?);", new Object[]{folderApps.getString(1), folderApps.getString(2)});
            AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", new Object[]{folderApps.getString(1), folderApps.getString(2)});
            // Members with no matching visible entry still get a hide row and lose their folder
            // membership. Only the list and drag-drop updates below are skipped for them.
            ContactEntry newApp = findApp(folderApps.getString(1), folderApps.getString(2));
            if(newApp != null) {
                // The entry is removed and then appended, so hiddenItems never holds duplicates.
                // hidePendingApps sorts the list afterwards.
                if(!isHiddenApp(newApp.number, newApp.source)) {
                    AppPrefs.hiddenItems.remove(newApp);
                    AppPrefs.hiddenItems.add(newApp);
                }
                // While AppPrefs.isOwner is set, visibleItems is left untouched.
                if(!AppPrefs.isOwner) AppPrefs.visibleItems.remove(newApp);
                deleteDragDropEntries(newApp.number);
            }
        }
        folderApps.close();
    }
    /**
     * Hide mode skips building the grid entirely, so in that mode gridView, selectionBar and
     * passwordCallback stay unset.
     */
    private void routeOnStart() {
        if(hideMode) onHideRequested(); else initialize();
    }
    /**
     * Deletes every swipe row whose pname is id. Each row's first column is a pref key that
     * clearSwipeEntry resets to "None".
     */
    private void deleteSwipes(String id) {
        Cursor actApp = swipeDb.rawQuery("SELECT * FROM swipe WHERE pname='" + id + "'", null);
        if(actApp.getCount() > 0) {
            swipeDb.execSQL("DELETE FROM swipe WHERE pname='" + id + "'");
            while (actApp.moveToNext()) clearSwipeEntry(actApp.getString(0));
            actApp.close();
        } else actApp.close();
    }
    /**
     * Rebuilds the adapter over the live AppPrefs.hiddenItems list. An empty list clears the adapter
     * instead of showing an empty one.
     */
    private void refreshGrid() {
        // The column count comes from the COLUMNNO pref, which defaults to 4. The adapter is
        // backed directly by AppPrefs.hiddenItems, so callers must sort or change that list before
        // calling this method.
        gridView = (GridView)findViewById(R.id.hiapps_list);
        gridView.setNumColumns(AppPrefs.prefs.getInt("COLUMNNO", 4));
        if(AppPrefs.hiddenItems.size() < 1) {
            gridView.setAdapter(null);
        } else {
            ArrayAdapter<ContactEntry> arrayAdapter = new ArrayAdapter<ContactEntry>(this, R.layout.list_item, AppPrefs.hiddenItems) {
                private LinearLayout holderView;
                private ImageView iconView;
                private TextView labelView;
                public View getView(final int position, View recycledView, final ViewGroup group) {
                    View rowView = recycledView;
                    // Only freshly inflated rows are bound. Because each position has its own view
                    // type, a recycled view can only come back to the position it was bound for.
                    if(recycledView == null) {
                        rowView = getLayoutInflater().inflate(R.layout.list_item, null, false);
                        holderView = (LinearLayout) rowView.findViewById(R.id.item_app_holder);
                        iconView = (ImageView) rowView.findViewById(R.id.item_app_icon);
                        labelView = (TextView) rowView.findViewById(R.id.item_app_label);
                        // The listener returns false, so the touch still reaches the grid's click
                        // and long-click handling after the animation starts.
                        holderView.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View itemHolder, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_DOWN) itemHolder.startAnimation(Hidden.this.touchAnim);
                                return false;
                            }
                        });
                        // True only for the first row inflated after initViews; configureIcon then
                        // clears the flag.
                        if(sizesReady) configureIcon(iconView);
                        iconView.setLayoutParams(iconParams);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        labelView.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
                        holderView.setLayoutParams(holderParams);
                        // If the icon cannot be set, the stock android_icon is shown instead; the
                        // same fallback applies to the label below.
                        try {
                            iconView.setImageDrawable(AppPrefs.hiddenItems.get(position).icon);
                        } catch(Exception e) {
                            iconView.setImageResource(R.drawable.android_icon);
                        }
                        try {
                            labelView.setText(AppPrefs.hiddenItems.get(position).name);
                        } catch(Exception e) {
                            labelView.setText(R.string.app);
                        }
                    }
                    return rowView;
                }
                // One view type per item, so rows are never recycled for other positions
                public int getViewTypeCount() { return getCount(); }
                public int getItemViewType(int position) { return position; }
            };
            gridView.setAdapter(arrayAdapter);
        }
    }
    /**
     * Writes "None" to both the id key and the id + "cna" key, in a single apply.
     */
    private void clearSwipeEntry(String id) {
        AppPrefs.prefs.edit().putString(id, "None").putString(id + "cna", "None").apply();
    }
    /**
     * The listener reports each tap back through onItemClicked.
     */
    private void bindItemClick() {
        gridView.setOnItemClickListener(new ItemClickListener(this));
    }
    /**
     * Removes at most one cached folder icon with this id from AppPrefs.homeFolderIcons. The loop
     * breaks before removing, so the list is not changed while it is being iterated.
     */
    private void removeCachedFolderIcon(String folderId) {
        // The lookup compares by folderId string, so an int folder id has to be converted first,
        // as deleteFolder does.
        AppPrefs.CachedFolderIcon toRemove = null;
        for(AppPrefs.CachedFolderIcon tp : AppPrefs.homeFolderIcons) {
            if(tp.folderId.equals(folderId)) {
                toRemove = tp;
                break;
            }
        }
        if(toRemove != null) AppPrefs.homeFolderIcons.remove(toRemove);
    }
    /**
     * Callers wrap this in try because selectionBar and hideTextBar are set only by
     * bindSelectionViews, which never runs in hide mode. It clears row highlights first and then
     * empties both lists, so no selected row keeps its background.
     */
    private void clearSelection() {
        selectionMode = false;
        if(selectedViews != null) {
            if(selectedViews.size() != 0)
                for(int i = 0, size = selectedViews.size(); i < size; i++) selectedViews.get(i).view.setBackground(null);
            selectedViews.clear();
        }
        if(selectedApps != null) selectedApps.clear();
        selectionBar.setVisibility(View.INVISIBLE);
        hideTextBar.setVisibility(View.VISIBLE);
    }
    /**
     * Sums the unread counts of the entries on page fId, skipping any whose UNREADCOUNT_ pref is
     * false. For example, members with counts 3 and 2, where the second has the pref off, give a
     * badge of 3.
     */
    private void updateFolderBadge(String fId) {
        int unreadCount = 0;
        Cursor unreadCounts = DragDropDatabase.getDatabase().rawQuery("SELECT pname FROM drag_drop_table WHERE pageid="+fId,null);
        while(unreadCounts.moveToNext()) {
            String t = unreadCounts.getString(0);
            if(hasUnreadCount(t)) unreadCount += UnreadStore.getUnreadCount(t);
        }
        unreadCounts.close();
        UnreadStore.setUnreadCount(String.valueOf(fId), unreadCount);
    }
    /**
     * Shows the failure toast and leaves selection mode. A failure inside clearSelection is
     * ignored.
     */
    private void showOperationError() {
        showToast(getString(R.string.cant_operate_operation));
        try {
            clearSelection();
        } catch (Exception e) {
        }
    }
    /**
     * Updates folder id after one of its members was removed. Rows whose pname is this id are the
     * folder's memberships in other folders, and column 0 holds the containing folder's id. If no
     * members remain, the folder's gestures, memberships, badge, swipes, folder row, visible entry
     * and drawer icon are all deleted. If members remain, its drawer icon is rebuilt and its badge
     * recomputed. Either way, each containing folder is processed next, because it may now be
     * empty or show a stale icon.
     */
    private void removeFolder(String id) {
        Cursor folder = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=" + id, null);
        if(folder.getCount() < 1) {
            // This branch runs only when the folder has no member rows left.
            HomeActivity.removeGesturesMatching(Hidden.this, id);
            Cursor folders = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname='" + id + "'", null);
            List<String> foldersFound = new ArrayList<>();
            while(folders.moveToNext())
                foldersFound.add(folders.getString(0));
            folders.close();
            // The memberships are deleted only after their containing folder ids have been copied
            // out of the cursor.
            AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname='" + id + "'");
            AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE id=" + id);
            UnreadStore.removeBadge(id);
            deleteSwipes(id);
            AppPrefs.folderDb.execSQL("DELETE FROM folder WHERE id=" + id);
            ContactEntry selectedApp = findApp(id, "g.glauncher.folder");
            AppPrefs.visibleItems.remove(selectedApp);
            int index = -1, size = AppPrefs.drawerFolderIcons.size();
            for(int i = 0; i < size; i++) {
                if (AppPrefs.drawerFolderIcons.get(i).folderId.equals(String.valueOf(id))) {
                    index = i;
                    break;
                }
            }
            if(index > -1) AppPrefs.drawerFolderIcons.remove(index);
            for(String s : foldersFound) removeFolder(s);
        } else {
            // The folder still has members. Its cached drawer icon is dropped here and regenerated
            // just below.
            int index = -1, size = AppPrefs.drawerFolderIcons.size();
            for(int i = 0; i < size; i++) {
                if (AppPrefs.drawerFolderIcons.get(i).folderId.equals(String.valueOf(id))) {
                    index = i;
                    break;
                }
            }
            if(index > -1) AppPrefs.drawerFolderIcons.remove(index);
            ContactEntry selectedApp = findApp(id, "g.glauncher.folder");
            // The icon and its alternate are set to the same freshly built drawable.
            selectedApp.icon = new FolderIconCache().getFolderIcon(String.valueOf(id), Hidden.this).icon;
            selectedApp.iconAlt = selectedApp.icon;
            updateFolderCount(String.valueOf(id));
            Cursor innerFolder = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE pname='"+id+"'", null);
            List<String> folders = new ArrayList<>();
            while(innerFolder.moveToNext()) folders.add(innerFolder.getString(0));
            innerFolder.close();
            for(String f : folders) removeFolder(f);
        }
        folder.close();
    }
    /**
     * Fetches the selection bar and tints its icons and count text to match darkTheme. The folder
     * action is hidden because it does not apply to hidden entries. This must run after
     * refreshGrid, because the long-click listener is attached to gridView.
     */
    private void bindSelectionViews() {
        selectionBar = findViewById(R.id.dragop);
        selectionBar.findViewById(R.id.folder_img).setVisibility(View.GONE);
        ((ImageView)selectionBar.findViewById(R.id.hided_img)).setImageResource(R.drawable.ic_visibility_black_24dp);
        ((ImageView)selectionBar.findViewById(R.id.hided_img)).setColorFilter(darkTheme ? -394759 : Color.BLACK);
        ((ImageView)selectionBar.findViewById(R.id.uninstall_img)).setColorFilter(darkTheme ? -394759 : Color.BLACK);
        ((ImageView)selectionBar.findViewById(R.id.selected_text_back_img)).setColorFilter(darkTheme ? -394759 : Color.BLACK);
        ((ImageView)selectionBar.findViewById(R.id.nav_info_img)).setColorFilter(!darkTheme ? Color.BLACK : -394759);
        ((TextView)selectionBar.findViewById(R.id.selected_text)).setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
        hideTextBar = findViewById(R.id.hidedtxtandother);
        gridView.setOnItemLongClickListener(new ItemLongClickListener(this));
    }
    /**
     * Works like updateFolderBadge, but it reads members from folderapps column 1 for folder id
     * instead of from the drag-drop table.
     */
    private void updateFolderCount(String id) {
        Cursor folder = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE id="+id, null);
        int unreadCount = 0;
        while(folder.moveToNext()) {
            String t = folder.getString(1);
            if(hasUnreadCount(t)) unreadCount += UnreadStore.getUnreadCount(t);
        }
        folder.close();
        UnreadStore.setUnreadCount(String.valueOf(id), unreadCount);
    }
    /**
     * Without a lock, entries are hidden immediately and the activity closes. If hiding throws, a
     * toast is shown and the activity still closes. With a lock, the overlay's unlock callback
     * does the same work.
     */
    private void onHideRequested() {
        if(password.isEmpty()) {
            try { hidePendingApps(); } catch (Exception e) { showToast(getString(R.string.cant_hide_apps)); }
            onBackPressed();
        } else showPasswordPrompt();
    }
    /**
     * Defaults to true, so an entry with no UNREADCOUNT_ pref is counted.
     */
    private boolean hasUnreadCount(String s) {
        return AppPrefs.prefs.getBoolean("UNREADCOUNT_" + s, true);
    }
    /**
     * Any existing overlay is removed first, so at most one is attached to host at a time. In hide
     * mode, unlocking hides the pending entries and exits. Otherwise it only removes the overlay
     * and uncovers the grid.
     */
    private void showPinPassword() {
        if(passwordView != null && passwordView.getParent() != null) removePasswordView();
        passwordView = getLayoutInflater().inflate(R.layout.password_view, null, false);
        PinKeypadView keypad = new PinKeypadView(this);
        // stopFingerprint finds the lock view again through this id.
        keypad.setId(R.id.PASSWORD_VIEW_ID);
        keypad.configure(new LockCallback() {
            public void onUnlock() {
                if(hideMode) {
                    hidePendingApps();
                    onBackPressed();
                } else removePasswordView();
            }
            public void onForgotPin() { forgotPassword(); }
        }, password, AppPrefs.prefs.getInt("THEME", 0), AppPrefs.prefs.getBoolean("VIBRATEPATTERN", false));
        keypad.setupDefaultStyle();
        ((LinearLayout)passwordView.findViewById(R.id.password_view)).addView(keypad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        keypad.blockParentClicks();
        // The overlay is added to host at full size, so it covers the whole grid.
        host.addView(passwordView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    /**
     * Hides a folder and all its contents. Nested folders listed as members are processed
     * recursively, and afterwards the folder's own rows, swipes, gestures and list entries are
     * removed. folderCount goes down by one for each folder processed.
     */
    private void hideFolderWithApps(String id) {
        int index = -1;
        Cursor folder = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE cname='g.glauncher.folder' AND pname='" + id + "'", null);
        List<String> foldersFound = new ArrayList<>();
        while(folder.moveToNext()) foldersFound.add(folder.getString(0));
        folder.close();
        AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname='"+id+"'");
        for(String f : foldersFound) removeFolder(f);
        hideFolderApps(id);
        folder = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE id="+id+" AND cname='g.glauncher.folder' AND pname!='"+id+"'", null);
        List<String> nestedFoldersFound = new ArrayList<>();
        while(folder.moveToNext()) {
            AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE id="+id+" AND pname=?", new Object[]{folder.getString(1)});
            nestedFoldersFound.add(folder.getString(1));
        }
        folder.close();
        for(int i = 0; i < nestedFoldersFound.size(); i++) hideFolderWithApps(nestedFoldersFound.get(i));
        AppPrefs.folderDb.execSQL("DELETE FROM folder WHERE id="+id);
        deleteSwipes(id);
        AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE id="+id);
        ContactEntry selectedApp = findApp(id, "g.glauncher.folder");
        AppPrefs.visibleItems.remove(selectedApp);
        int size = AppPrefs.drawerFolderIcons.size();
        for(int i = 0; i < size; i++)
            if(AppPrefs.drawerFolderIcons.get(i).folderId.equals(id)) {
                index = i;
                break;
            }
        if(index > -1) AppPrefs.drawerFolderIcons.remove(index);
        HomeActivity.removeGesturesMatching(Hidden.this, id);
        AppPrefs.folderCount--;
    }
    /**
     * Mirrors showPinPassword but builds the pattern layout, which also takes the HIDEPATTERN
     * pref.
     */
    private void showPatternPassword() {
        if(passwordView != null && passwordView.getParent() != null) removePasswordView();
        passwordView = getLayoutInflater().inflate(R.layout.password_view, null, false);
        PatternLockLayout patternLock = new PatternLockLayout(this);
        patternLock.setId(R.id.PASSWORD_VIEW_ID);
        patternLock.configure(new LockCallback() {
            public void onUnlock() {
                if(hideMode) {
                    hidePendingApps();
                    onBackPressed();
                } else removePasswordView();
            }
            public void onForgotPin() { forgotPassword(); }
        }, password, AppPrefs.prefs.getInt("THEME", 0), AppPrefs.prefs.getBoolean("VIBRATEPATTERN", false), AppPrefs.prefs.getBoolean("HIDEPATTERN", false));
        patternLock.setupCompact();
        ((LinearLayout)passwordView.findViewById(R.id.password_view)).addView(patternLock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        patternLock.consumeParentClicks();
        host.addView(passwordView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    /**
     * patternMode must already be read from passwordhide, because it picks the overlay type.
     */
    private void showPasswordPrompt() {
        if(patternMode) showPatternPassword(); else showPinPassword();
    }
    /**
     * Moves each pending entry in AppPrefs.itemsToHide into the hidden set. It returns early when
     * there are none, then clears the pending list and re-sorts hiddenItems by name, ignoring case.
     * changed is set so the home screen refreshes in onDestroy.
     */
    private void hidePendingApps() {
        // A null list means nothing is pending. An empty list returns before the pending list is
        // reset and before any sort.
        if(AppPrefs.itemsToHide != null) {
            if(AppPrefs.itemsToHide.size() < 1) return;
            for(ContactEntry newApp : AppPrefs.itemsToHide) {
                changed = true;
                // A folder entry gets no hide row of its own here. hideFolderWithApps hides its
                // members and removes the folder itself.
                if(newApp.source.equals("g.glauncher.folder")) {
                    hideFolderWithApps(newApp.number);
                    continue;
                }
                // The hide row is deleted before the insert, so an entry hidden again still has
                // exactly one row.
                hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", new Object[]{newApp.number, newApp.source});
                hideDb.execSQL("INSERT INTO hide VALUES(?,?);", new Object[]{newApp.number, newApp.source});
                if(!isHiddenApp(newApp.number, newApp.source)) {
                    AppPrefs.hiddenItems.remove(newApp);
                    AppPrefs.hiddenItems.add(newApp);
                }
                if(!AppPrefs.isOwner) AppPrefs.visibleItems.remove(newApp);
                // Finds every folder that contains this entry. Column 0 is the containing folder's
                // id, and it is copied out before the memberships are deleted.
                Cursor folder = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", new String[]{newApp.source, newApp.number});
                List<String> foldersFound = new ArrayList<>();
                while(folder.moveToNext()) foldersFound.add(folder.getString(0));
                folder.close();
                AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", new Object[]{newApp.number, newApp.source});
                // Each containing folder is then either deleted, if now empty, or given a
                // refreshed icon and badge.
                for(String f : foldersFound) removeFolder(f);
                deleteDragDropEntries(newApp.number);
            }
            // The pending list is cleared only after every entry has been processed. An exception
            // partway through leaves it in place.
            AppPrefs.itemsToHide = null;
            Collections.sort(AppPrefs.hiddenItems, new Comparator<ContactEntry>(){
                public int compare(ContactEntry ei1, ContactEntry ei2) { return ei1.name.compareToIgnoreCase(ei2.name); }
            });
        }
    }
    /**
     * In list mode, an external unlock closes any open dialog, leaves selection mode and re-sorts
     * and redraws the list. In hide mode it drops the pending entries and finishes. sizesReady is
     * set just before refreshGrid, so the first row reads the size prefs. bindSelectionViews comes
     * last because it needs the gridView that refreshGrid sets.
     */
    private void initViews() {
        passwordCallback = new PasswordCallback() {
            @Override
            public void onUnlocked() {
                if(!hideMode) {
                    dismissDialogs();
                    try { clearSelection(); } catch (Exception e) { }
                    Collections.sort(AppPrefs.hiddenItems, new Comparator<ContactEntry>(){
                        public int compare(ContactEntry ei1, ContactEntry ei2) { return ei1.name.compareToIgnoreCase(ei2.name); }
                    });
                    refreshGrid();
                } else {
                    AppPrefs.itemsToHide = null;
                    finish();
                }
            }
            @Override
            public void onForgotten() { if(hideMode) finish(); }
        };
        touchAnim = AnimationUtils.loadAnimation(this, R.anim.touch_anim);
        ((TextView)findViewById(R.id.hidedapp)).setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
        ((ImageView)findViewById(R.id.option)).setColorFilter(darkTheme ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        // The selection bar stays transparent, so only its icons show over the header.
        findViewById(R.id.dragop).setBackgroundColor(Color.TRANSPARENT);
        setupOptionsMenu();
        sizesReady = true;
        refreshGrid();
        bindItemClick();
        bindSelectionViews();
    }
    /**
     * The grid is built before the lock check, so the overlay is stacked on top of a populated
     * list.
     */
    private void initialize() {
        initViews();
        if(!password.isEmpty()) showPasswordPrompt();
    }
    /**
     * A THEME value of 0 chooses the AppThemeforPrefW style for the popup, and any other value
     * chooses AppThemeforPrefB. Its items are the same three ids that onMenuItemSelected handles.
     */
    private void setupOptionsMenu() {
        ImageView v = (ImageView) findViewById(R.id.option);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, AppPrefs.prefs.getInt("THEME", 0) == 0 ? R.style.AppThemeforPrefW : R.style.AppThemeforPrefB);
        final PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, v);
        popupMenu.inflate(R.menu.hided_menu);
        (v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch(menuItem.getItemId()) {
                    case R.id.menu_advanced:
                        showAdvanced();
                        return true;
                    case R.id.menu_password:
                        startActivity(new Intent(getApplicationContext(),password.class));
                        return true;
                    case R.id.menu_unhide_all:
                        unhideAll();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }
    /**
     * Any open dialog is dismissed first, so only one dialog is shown at a time. The answer
     * arrives in onResult with the tag "unhide_all".
     */
    private void unhideAll() {
        dismissDialogs();
        confirmDialog = new YesNoDialog(this, Hidden.this, getString(R.string.unhide_all), getString(R.string.are_you_sure), "unhide_all", AppPrefs.prefs);
        confirmDialog.show();
    }
    /**
     * The four icons are matched by position to the entries of the hided_advanced string array.
     */
    private void showAdvanced() {
        String[] advancedItems = getResources().getStringArray(R.array.hided_advanced);
        dismissDialogs();
        dialog = new ListDialog(Hidden.this, advancedItems, new int[]{R.drawable.ic_gesture_black_24dp, R.drawable.ic_touch_app_black_24dp, R.drawable.ic_widgets_black_24dp, R.drawable.ic_more_horiz_black_24dp});
        dialog.show();
    }
    private ListDialog dialog;
    /**
     * Both dialog fields are checked, because either one may still be null.
     */
    private void dismissDialogs() {
        if(dialog != null) dialog.dismiss();
        if(confirmDialog != null) confirmDialog.dismiss();
    }
    /**
     * The cast must match the view that was actually added: a PatternLockLayout when patternMode
     * is set, a PinKeypadView otherwise.
     */
    private void stopFingerprint() {
        if(patternMode) {
            ((PatternLockLayout)passwordView.findViewById(R.id.PASSWORD_VIEW_ID)).stopFingerprint();
        } else {
            ((PinKeypadView)passwordView.findViewById(R.id.PASSWORD_VIEW_ID)).stopFingerPrint();
        }
    }
    /**
     * passwordView is cleared so onBackPressed and onStart know no overlay is showing. Any
     * failure, including in stopFingerprint, is swallowed.
     */
    private void removePasswordView() {
        try {
            if(passwordView != null) {
                host.removeView(passwordView);
                stopFingerprint();
                passwordView = null;
            }
        } catch (Exception e) { ErrorSilencer.swallow(e); }
    }
    @Override
    public void onResult(YesNoDialog dialog, boolean confirmed, String tag) {
        // "Unhide all" selects every entry in hiddenItems and runs the same path as the reveal
        // button.
        if(!confirmed || AppPrefs.hiddenItems == null) return;
        // With an empty list there is nothing to reveal, so the method returns before selectedApps
        // is replaced.
        if(AppPrefs.hiddenItems.size() < 1) return;
        selectedApps = null;
        selectedApps = new ArrayList<ContactEntry>();
        selectedApps.addAll(AppPrefs.hiddenItems);
        hideclick(null);
    }
    @Override
    public void onItemClicked(ContactEntry app, View view) {
        try {
            if(selectionMode) {
                final SelectedItem temp = new SelectedItem(); temp.view = view;
                if(view.getBackground() == null) {
                    view.setBackgroundResource(R.drawable.selecteditem);
                    selectedApps.add(app);
                    selectedViews.add(temp);
                    if(selectedApps.size() == 1) {
                        findViewById(R.id.nav_info_img).setAlpha(1.0f);
                        findViewById(R.id.nav_info_img).setClickable(true);
                    } else {
                        findViewById(R.id.nav_info_img).setAlpha(0.4f);
                        findViewById(R.id.nav_info_img).setClickable(false);
                    }
                    ((TextView)findViewById(R.id.selected_text)).setText(String.valueOf(selectedApps.size()));
                } else {
                    selectedApps.remove(app);
                    selectedViews.remove(temp);
                    view.setBackground(null);
                    // Removing the last selected row ends selection mode. The count and info
                    // button are still updated afterwards.
                    if(selectedApps.size() == 0) {
                        try {
                            clearSelection();
                        } catch (Exception e) {
                        }
                    }
                    if(selectedApps.size() == 1) {
                        findViewById(R.id.nav_info_img).setAlpha(1.0f);
                        findViewById(R.id.nav_info_img).setClickable(true);
                    } else {
                        findViewById(R.id.nav_info_img).setAlpha(0.4f);
                        findViewById(R.id.nav_info_img).setClickable(false);
                    }
                    ((TextView)findViewById(R.id.selected_text)).setText(String.valueOf(selectedApps.size()));
                }
            } else {
                try {
                    view.clearAnimation();
                    // number is used as the package name and source as the activity class. A null
                    // launch intent or a failed start shows the can't-launch toast.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.number);
                    launchIntent.setClassName(app.number, app.source);
                    startActivity(launchIntent);
                } catch (Exception e) {
                    showToast(getString(R.string.sorry_cant_launch_app));
                }
            }
        } catch (Exception e) {
            showToast(getString(R.string.sorry));
        }
    }
    @Override
    public boolean onItemLongClicked(ContactEntry app, View view, String metadata) {
        if(!selectionMode) {
            selectedApps = null;
            selectedApps = new ArrayList<ContactEntry>();
            selectedViews = new ArrayList<>();
            selectionMode = true;
            final SelectedItem temp = new SelectedItem(); temp.view = view;
            selectedViews.add(temp);
            view.setBackgroundResource(R.drawable.selecteditem);
            selectedApps.add(app);
            ((TextView)findViewById(R.id.selected_text)).setText(String.valueOf(selectedApps.size()));
            if(selectedApps.size() == 1) {
                findViewById(R.id.nav_info_img).setAlpha(1.0f);
                findViewById(R.id.nav_info_img).setClickable(true);
            } else {
                findViewById(R.id.nav_info_img).setAlpha(0.4f);
                findViewById(R.id.nav_info_img).setClickable(false);
            }
            selectionBar.setVisibility(View.VISIBLE);
            hideTextBar.setVisibility(View.INVISIBLE);
            return true;
        } else return false;
    }
    /**
     * The View parameter fits the click-handler signature; the view itself is ignored.
     */
    public void back(View v) {
        onBackPressed();
    }
    private final int passwordViewId = R.id.PASSWORD_VIEW_ID;
    /**
     * Creates the question and answer tables in LockDB if they are missing before handing the
     * database to the dialog. On successful verification, onBackPressed finishes the activity
     * because the overlay is still set, and then the password screen opens in recovery mode.
     */
    public void forgotPassword() {
        final SQLiteDatabase lockDb = openOrCreateDatabase("LockDB", Context.MODE_PRIVATE, null);
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");
        forgotDialog = new ForgotPasswordDialog(this, new ForgotPasswordDialog.ForgotCallback() {
            @Override
            public void onVerified() {
                forgotDialog.dismiss();
                onBackPressed();
                openPasswordRecovery();
            }

            @Override
            public void onCancelled() { }
        }, lockDb, AppPrefs.prefs);
    }

    private ForgotPasswordDialog forgotDialog;

    /**
     * Reveals each selected entry: it deletes the entry's hide rows and moves it from hiddenItems
     * into visibleItems, unless AppPrefs.isOwner is set. Any exception rolls through to the error
     * toast, which also clears the selection.
     */
    public void hideclick(View v) {
        // Each entry is removed and re-added to visibleItems, so a reveal never leaves a duplicate
        // there. The sort and refreshGrid run only after every entry has been processed.
        try {
            for(ContactEntry selectedApp : selectedApps) {
                changed = true;
                hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", new Object[]{selectedApp.number, selectedApp.source});
                AppPrefs.hiddenItems.remove(selectedApp);
                if(!AppPrefs.isOwner) {
                    AppPrefs.visibleItems.remove(selectedApp);
                    AppPrefs.visibleItems.add(selectedApp);
                }
            }
            try {
                clearSelection();
            } catch (Exception e) { }
            Collections.sort(AppPrefs.hiddenItems, new Comparator<ContactEntry>(){
                public int compare(ContactEntry a1, ContactEntry a2) { return a1.name.compareToIgnoreCase(a2.name); }
            });
            refreshGrid();
        } catch (Exception e) {
            showOperationError();
        }
    }
    /**
     * Opens the system app-details screen for the first selected entry, using its number as the
     * package name. On failure, showOperationError already clears the selection, so the method
     * returns early.
     */
    public void info(View v) {
        try {
            Uri packageURI = Uri.parse("package:"+selectedApps.get(0).number);
            Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(detailsIntent);
        } catch (Exception e) {
            showOperationError();
            return;
        }
        try {
            clearSelection();
        } catch (Exception e) { }
    }

    /**
     * Accepts a click and does nothing.
     */
    public void nothing(View v) {

    }
    @Override
    public void onBackPressed() {
        if(passwordView != null) {
            finish();
        } else if (selectionBar != null && selectionBar.getVisibility() == View.VISIBLE) {
            try {
                clearSelection();
            } catch (Exception e) {}
        } else finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // darkTheme and the theme are set before super.onCreate, so the window is created with the
        // right theme.
        darkTheme = AppPrefs.prefs.getInt("THEME", 0) != 0;
        setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideMode = getIntent().getBooleanExtra("TOHIDE", false);
        hideDb = this.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null);
        swipeDb = AppPrefs.openSwipeDb(this);
        hideDb.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);");
        setContentView(R.layout.hide);
        host = (RelativeLayout) findViewById(R.id.hided_host);
        firstStart = true;
        // An empty passwordhide table means no lock. Otherwise, routeOnStart runs for each row
        // read, using that row's type and secret.
        SQLiteDatabase db = this.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        Cursor c = db.rawQuery("SELECT * FROM passwordhide", null);
        if(c.getCount() == 0) {
            password = "";
            routeOnStart();
        } else {
            while(c.moveToNext()) {
                patternMode = c.getInt(0) != 0;
                password = c.getString(1);
                routeOnStart();
            }
        }
        c.close();
        db.close();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hided_menu, menu);
        return true;
    }
    @Override
    protected void onDestroy() {
        if(changed) AppPrefs.home.refresh();
        passwordCallback = null;
        AppPrefs.itemsToHide = null;
        hideDb.close();
        swipeDb.close();
        super.onDestroy();
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_advanced:
                showAdvanced();
                return true;
            case R.id.menu_password:
                startActivity(new Intent(getApplicationContext(), password.class));
                return true;
            case R.id.menu_unhide_all:
                unhideAll();
                return true;
            default:
                return false;
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(!firstStart) {
            SQLiteDatabase db = this.openOrCreateDatabase("PasswordDB", Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT * FROM passwordhide", null);
            if (c.getCount() == 0) {
                password = "";
            } else {
                while (c.moveToNext()) {
                    patternMode = c.getInt(0) != 0;
                    password = c.getString(1);
                }
            }
            c.close();
            db.close();
            if (!password.isEmpty()) {
                showPasswordPrompt();
            } else removePasswordView();
        } firstStart = false;
    }
    @Override
    protected void onStop() {
        try {
            if(passwordView != null) stopFingerprint();
            clearSelection();
        } catch (Exception e) {  }
        super.onStop();
    }
    /**
     * Starts one uninstall request per selected entry, each with the entry's number as the
     * package. Selection is cleared only when every request started.
     */
    public void uninstall(View v) {
        try {
            for(int i = 0; i < selectedApps.size(); i++) {
                Uri packageURI = Uri.parse("package:"+selectedApps.get(i).number);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
            }
        } catch (Exception e) {
            showOperationError();
            return;
        }
        try {
            clearSelection();
        } catch (Exception e) { }
    }

    /**
     * Implemented in initViews and reached only through the static notify methods.
     */
    private interface PasswordCallback {
        void onUnlocked();
        void onForgotten();
    }

    /**
     * Wraps a selected row's view, so clearSelection can later reset its background.
     */
    private class SelectedItem {
        View view;
    }
}
