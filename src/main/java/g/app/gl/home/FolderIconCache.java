/*
 * Builds and caches the app-drawer thumbnail of a folder stored in AppPrefs.folderDb, drawing up
 * to four child icons two by two over the shared background. getFolderIcon checks
 * AppPrefs.drawerFolderIcons first, then a custom folder image in drawer_edit_table, and otherwise
 * builds from the folderapps rows. Nested folders call getFolderIcon again. The building list
 * records the folders currently in progress, so a cycle of folders ends instead of recursing
 * without end.
 */
package g.app.gl.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.gl.drag.DragDropDatabase;
import app.gl.icon.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FolderIconCache {

    /** The folders whose icons are being built, outermost first. */
    private final List<String> building = new ArrayList<>();

    /**
     * With an 80x80 background, iconW and iconH are 40 and the canvas is 40*2+20+5 = 105 square.
     * Cells start at (10,10), (55,10), (10,55) and (55,55), each 40x40.
     */
    private Bitmap composeIcons(List<Drawable> icons) {

        final int iconW=AppPrefs.folderBackground.getWidth()/2,iconH=AppPrefs.folderBackground.getHeight()/2;
        int extra=5;
        Bitmap bitmap;
        try{
            bitmap = Bitmap.createScaledBitmap(AppPrefs.folderBackground, iconW*2+iconW/2+extra, iconH*2+iconH/2+extra, false);}
        catch (OutOfMemoryError e){
            // Running out of memory while scaling returns the unscaled background, which leaves
            // the folder without child icons.
            return AppPrefs.folderBackground;
        }

        Canvas c = new Canvas(bitmap);

        int cols = 2;
        int add = (icons.size()%cols!=0)?1:0;
        int rows = icons.size()/cols+add;
        int count=0;

        for (int i=0;i<rows;i++) {
            for (int j=0;j<cols && icons.size()-1>=count;j++) {

                c.save();
                Drawable d = icons.get(count);
                int dw = d.getIntrinsicWidth();
                int dh = d.getIntrinsicHeight();
                int tx = 0;
                int ty = 0;
                if (j==0){        //left
                    if (i==0){        //top
                        tx = iconW/4;
                        ty = iconH/4;
                    }
                    else{        //bottom
                        tx = iconW/4;
                        ty = iconH/4+iconH*i+extra*i;
                    }
                }

                else{        //right
                    if (i==0){        //top
                        tx = iconW/4+iconW*j+extra*j;
                        ty = iconH/4;
                    }
                    else{        //bottom
                        tx = iconW/4+iconW*j+extra*j;
                        ty = iconH/4+iconH*i+extra*i;
                    }
                }

                c.translate(tx, ty);
                d.setBounds(0,0,iconW,iconH);
                d.draw(c);
                // Intrinsic bounds are restored after drawing because the drawables are shared
                // launcher item icons and cached folder icons.
                d.setBounds(0,0,dw,dh);
                c.restore();

                count++;
            }
        }

        return bitmap;
    }

    /**
     * A null array throws inside the try, so null input, undecodable bytes and any decoding
     * exception all give null.
     */
    private Drawable decodeIcon(Context context, byte[] b) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            if(bitmap==null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Prefers a label from drawer_edit_table when DragDropDatabase.isCustomized reports the
     * package, ignoring a null value or the "[!]" marker. Otherwise it uses the activity label
     * from PackageManager. A null result means neither source had a label, and buildFolderIcon
     * then deletes the row. Exceptions other than NameNotFoundException are not caught here.
     */
    private String resolveLabel(ContactEntry contact, PackageManager pm) {
        String label = null;
        if (DragDropDatabase.isCustomized(contact.number)) {
            SQLiteDatabase db = DragDropDatabase.getDatabase();
            Cursor cursor = db.rawQuery("SELECT label FROM drawer_edit_table WHERE pname=? AND cname=?",
                    new String[] { contact.number, contact.source });
            if (cursor.moveToNext() && cursor.getString(0) != null && !cursor.getString(0).equals("[!]")) {
                label = cursor.getString(0);
            }
            cursor.close();
        }
        if (label == null) {
            try {
                ActivityInfo info = pm.getActivityInfo(new ComponentName(contact.number, contact.source), 0);
                label = info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // activity not found
            }
        }
        return label;
    }

    private AppPrefs.CachedFolderIcon buildFolderIcon(String folderId, Context context) {
        List<Drawable> icons = new ArrayList<>();
        List<ContactEntry> apps = new ArrayList<>();
        List<ContactEntry> glFolders = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        boolean hidden = false;

        // Rows are read by position from SELECT *. Column 1 is taken as the package or nested
        // folder id, and column 2 as the class or folder marker.
        Cursor cursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps WHERE id=" + folderId, null);

        // A folder with no rows is removed from both tables, including its own entry as a child
        // elsewhere (pname equal to this id). An icon-less result is returned uncached.
        if (cursor.getCount() <= 0) {
            cursor.close();
            AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname='" + folderId + "'");
            AppPrefs.folderDb.execSQL("DELETE FROM folder WHERE id=" + folderId);
            AppPrefs.CachedFolderIcon cfi = new AppPrefs.CachedFolderIcon();
            cfi.icon = null;
            cfi.folderId = folderId;
            cfi.hasHidden = false;
            return cfi;
        }

        while (cursor.moveToNext()) {
            ContactEntry contact = new ContactEntry();
            contact.number = cursor.getString(1);
            contact.source = cursor.getString(2);

            if (contact.source.equals("g.glauncher.folder")) {
                // A direct self-reference is skipped here; deeper cycles are stopped by the
                // building list in getFolderIcon.
                if (contact.number.equals(folderId)) continue;
                Cursor nameCursor = AppPrefs.folderDb.rawQuery("SELECT * FROM folder WHERE id=" + contact.number, null);
                // The nested folder's name is column 1 of its folder row, defaulting to "Folder"
                // so the sort below meets no null names.
                contact.name = nameCursor.moveToNext() ? nameCursor.getString(1) : "Folder";
                nameCursor.close();
                glFolders.add(contact);
            } else {
                contact.name = resolveLabel(contact, pm);
                if (contact.name == null) {
                    AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", new Object[]{contact.number, contact.source});
                } else {
                    apps.add(contact);
                }
            }
        }
        cursor.close();

        Collections.sort(apps, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry lhs, ContactEntry rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
        Collections.sort(glFolders, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry lhs, ContactEntry rhs) {
                return lhs.number.compareToIgnoreCase(rhs.number);
            }
        });
        // The stable second sort keeps folders whose names are equal ignoring case in the id order
        // set by the first sort.
        Collections.sort(glFolders, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry lhs, ContactEntry rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        // Nested folders go ahead of all apps, so they fill the first of the four slots.
        for (int i=0;i<glFolders.size();i++){
            apps.add(i, glFolders.get(i));
        }

        for (ContactEntry contact : apps) {

            if (icons.size()==4){
                break;
            }

            if (contact.source.equals("g.glauncher.folder")){
                // A null result here means the nested folder is already being built higher up the
                // chain.
                AppPrefs.CachedFolderIcon cfi = getFolderIcon(contact.number, context);
                if (cfi != null){
                    // An empty folder inside has no icon to show.
                    if (cfi.icon != null) icons.add(cfi.icon);
                    if(cfi.hasHidden) hidden = true;
                }
            }

            else {
                try {
                    // App icons come from the launcher's matching item. An unmatched child adds
                    // nothing and keeps its row, and a hidden match flags the folder.
                    ContactEntry cont = HomeActivity.findMatchingItem(contact.number, contact.source);
                    if (cont != null){
                        if(cont.hidden) hidden=true;
                        icons.add(cont.icon);
                    }
                }catch (Exception e){
                    // On any exception, all folderapps rows whose pname is this child's package
                    // are deleted.
                    AppPrefs.folderDb.execSQL("DELETE FROM folderapps WHERE pname='"+contact.number+"'");
                }
            }

        }
        apps.clear();

        // Empty results are cached with a null icon and the hidden flag. A compose failure falls
        // back to the generic folder drawable without caching, so it is retried on the next
        // request.
        if(icons.size()<1){
            AppPrefs.CachedFolderIcon cfi = new AppPrefs.CachedFolderIcon();
            cfi.icon = null;
            cfi.folderId=folderId;
            cfi.hasHidden = hidden;
            AppPrefs.drawerFolderIcons.add(cfi);
            return cfi;
        }

        try{
            AppPrefs.CachedFolderIcon cfi = new AppPrefs.CachedFolderIcon();
            cfi.icon = new BitmapDrawable(context.getResources(),composeIcons(icons));
            cfi.folderId=folderId;
            cfi.hasHidden = hidden;
            AppPrefs.drawerFolderIcons.add(cfi);
            return cfi;
        }
        catch (Exception e){
            AppPrefs.CachedFolderIcon cfi = new AppPrefs.CachedFolderIcon();
            cfi.icon = IconLoader.getDrawableCompat(context,R.drawable.augl_folder);
            cfi.folderId=folderId;
            cfi.hasHidden = hidden;
            return cfi;
        }
    }

    AppPrefs.CachedFolderIcon getFolderIcon(String folderId, Context context) {
        if (AppPrefs.folderBackground == null){
            new FolderIconGenerator(context);
        }

        for (AppPrefs.CachedFolderIcon cfi : AppPrefs.drawerFolderIcons) {
            if (cfi.folderId.equals(folderId)) {
                return cfi;
            }
        }

        // A custom folder image is read from column 2 of the drawer_edit_table row matching this
        // folder id and the g.glauncher.folder marker. It is cached with hasHidden false, and a
        // missing or undecodable blob falls through to building.
        if (DragDropDatabase.isCustomized(folderId)) {
            SQLiteDatabase db = DragDropDatabase.getDatabase();
            Cursor c = db.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",
                    new String[]{folderId, "g.glauncher.folder"});
            if (c.moveToNext()) {
                byte[] b = c.getBlob(2);
                if (b != null && b.length > 0) {
                    AppPrefs.CachedFolderIcon cfi = new AppPrefs.CachedFolderIcon();
                    cfi.folderId = folderId;
                    cfi.hasHidden = false;
                    cfi.icon = decodeIcon(context, b);
                    if (cfi.icon != null) {
                        AppPrefs.drawerFolderIcons.add(cfi);
                        c.close();
                        return cfi;
                    }
                }
            }
            c.close();
        }

        // A folder that holds, through another folder, the one being built is left out of it.
        if (building.contains(folderId)) return null;
        // Example: A holds B and B holds A. Building A adds A here and reaches B, which adds B,
        // and B's lookup of A returns null. As a result, B's cached icon leaves A out while A's
        // icon includes B.
        building.add(folderId);
        AppPrefs.CachedFolderIcon cfi = buildFolderIcon(folderId, context);
        building.remove(folderId);
        return cfi;
    }
}
