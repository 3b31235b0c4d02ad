/*
 * Builds and caches the home-screen thumbnail of a drag-and-drop folder, drawing up to four child
 * icons two by two over the shared folder background. getFolderIcon is the entry point. It checks
 * AppPrefs.homeFolderIcons first, then a custom image stored on the folder's tile, and only then
 * calls buildFolderIcon. That method reads the children from drag_drop_table, deletes rows it
 * cannot resolve and puts nested folders before apps. It calls getFolderIcon again for each nested
 * folder, then hands the drawables it collected to composeIcons.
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

import g.app.gl.home.AppPrefs.CachedFolderIcon;
import app.gl.drag.DragDropDatabase;
import app.gl.icon.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DragDropIconCache {

    /**
     * Draws the icons row by row into a scaled copy of the background. With a 100x100 background,
     * iconW and iconH are 50 and the canvas is 50*2+25+5 = 130 square. The four cells start at
     * (12,12), (67,12), (12,67) and (67,67), each 50x50 with a 5-pixel gap. buildFolderIcon passes
     * at most four icons.
     */
    private Bitmap composeIcons(List<Drawable> icons) {

        final int iconW=AppPrefs.folderBackground.getWidth()/2,iconH=AppPrefs.folderBackground.getHeight()/2;
        int extra=5;
        Bitmap bitmap;
        try{
            bitmap = Bitmap.createScaledBitmap(AppPrefs.folderBackground, iconW*2+iconW/2+extra, iconH*2+iconH/2+extra, false);}
        catch (OutOfMemoryError e){
            // If scaling runs out of memory, the unscaled background itself is returned, so the
            // folder shows the bare background without child icons.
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
                // The drawable is stretched to one cell only while drawing. Its intrinsic bounds
                // are put back because the same object may be displayed elsewhere, such as a
                // nested folder's icon cached in homeFolderIcons.
                d.setBounds(0,0,iconW,iconH);
                d.draw(c);
                d.setBounds(0,0,dw,dh);
                c.restore();

                count++;
            }
        }

        return bitmap;
    }

    /**
     * Yields null for a null array, for bytes BitmapFactory cannot decode, or for any exception
     * while decoding.
     */
    private Drawable decodeIcon(byte[] b, Context context) {
        if(b == null) return null;
        try{
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            if(bitmap==null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns null only when DragDropDatabase.getDatabase() gives null. Children are the rows
     * whose pageid is this folder id, read as id into x, pname into number and cname into source.
     */
    private CachedFolderIcon buildFolderIcon(String folderId, Context context) {
        SQLiteDatabase database = DragDropDatabase.getDatabase();
        if(database==null) return null;

        List<Drawable> icons = new ArrayList<>();
        List<ContactEntry> apps = new ArrayList<>();
        List<ContactEntry> glFolders = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        boolean hidden = false;

        Cursor cursor = database.rawQuery("SELECT id,pname,cname FROM drag_drop_table WHERE pageid="+folderId,null);

        // An empty folder is removed. Its tile, which is the row whose pname holds this folder id,
        // and its drag_drop_folder_table entry are deleted, and an icon-less result is returned
        // without being cached.
        if(cursor.getCount()<=0){
            cursor.close();
            database.execSQL("DELETE FROM drag_drop_table WHERE pname='"+folderId+"'");
            database.execSQL("DELETE FROM drag_drop_folder_table WHERE id="+folderId);
            CachedFolderIcon cfi = new CachedFolderIcon();
            cfi.icon = null;
            cfi.folderId=folderId;
            cfi.hasHidden = false;
            return cfi;
        }

        while (cursor.moveToNext()){
            ContactEntry contact = new ContactEntry();
            contact.x = cursor.getInt(0);
            contact.number = cursor.getString(1);
            contact.source = cursor.getString(2);

            // A g.glauncher.folder row is a nested folder whose id is in pname. A row pointing at
            // this same folder is skipped so it does not recurse into itself.
            if (contact.source.equals("g.glauncher.folder")){
                if(contact.number.equals(folderId)) continue;
                Cursor labelCursor = database.rawQuery("SELECT label FROM drag_drop_table WHERE id=" + contact.x,null);
                contact.name = labelCursor.moveToNext()?labelCursor.getString(0):" ";
                labelCursor.close();
                glFolders.add(contact);
            }
            else{
                Cursor iconCursor = database.rawQuery("SELECT current_icon,icon,label FROM drag_drop_table WHERE id=" + contact.x,null);
                if(iconCursor.moveToNext()){
                    contact.data=iconCursor.getBlob(0);

                    if (contact.data==null || contact.data.length<1){
                        contact.data=iconCursor.getBlob(1);
                    }

                    contact.name = iconCursor.getString(2);
                }
                else{
                    contact.name=null;
                }
                iconCursor.close();

                // A missing label or the "[!]" marker is replaced by the activity label from
                // PackageManager. If that lookup throws, the row is deleted and the child dropped.
                if (contact.name==null || contact.name.equals("[!]")){
                    try{
                        ActivityInfo info = pm.getActivityInfo(new ComponentName(contact.number, contact.source), 0);
                        contact.name = info.loadLabel(pm).toString();
                    } catch (Exception e){
                        database.execSQL("DELETE FROM drag_drop_table WHERE id="+contact.x);
                        continue;
                    }
                }

                apps.add(contact);
            }
        }
        cursor.close();

        Collections.sort(apps, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry p1, ContactEntry p2) {
                return p1.name.compareToIgnoreCase(p2.name);
            }
        });
        Collections.sort(glFolders, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry p1, ContactEntry p2) {
                return p1.number.compareToIgnoreCase(p2.number);
            }
        });
        // Collections.sort is stable, so sorting by id first and then by name leaves folders whose
        // names match ignoring case in id order.
        Collections.sort(glFolders, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry p1, ContactEntry p2) {
                return p1.name.compareToIgnoreCase(p2.name);
            }
        });

        // Inserting at index i places the sorted folders ahead of every app, so folders claim the
        // first icon slots.
        for (int i=0;i<glFolders.size();i++){
            apps.add(i, glFolders.get(i));
        }

        for (ContactEntry contact : apps) {

            if (icons.size()==4){
                break;
            }

            if (contact.source.equals("g.glauncher.folder")){
                CachedFolderIcon cfi = getFolderIcon(contact.number, context);
                if (cfi != null){
                    // An empty folder inside has no icon to show.
                    if (cfi.icon != null) icons.add(cfi.icon);
                    if(cfi.hasHidden) hidden = true;
                }
            }

            else if(contact.source.startsWith("+")){
                Drawable d = decodeIcon(contact.data, context);
                if(d!=null) icons.add(d);
                else database.execSQL("DELETE FROM drag_drop_table WHERE id="+contact.x);
            }

            else {
                try {
                    Drawable d;
                    // With no stored image, the icon is the iconAlt of the matching launcher item.
                    // An unmatched child is skipped but keeps its row, and a hidden match marks
                    // this folder as holding hidden items.
                    if (contact.data==null || contact.data.length<1) {
                        ContactEntry cont = HomeActivity.findMatchingItem(contact.number, contact.source);
                        if (cont == null) {
                            continue;
                        }
                        if (cont.hidden) hidden = true;
                        d=cont.iconAlt;
                    }
                    else{
                        d = decodeIcon(contact.data, context);
                        if(d==null){
                            database.execSQL("DELETE FROM drag_drop_table WHERE id="+contact.x);
                            continue;
                        }
                    }

                    icons.add(d);
                }catch (Exception e){
                    database.execSQL("DELETE FROM drag_drop_table WHERE id="+contact.x);
                }
            }


        }
        apps.clear();

        // A folder whose children gave no drawable is still cached, with a null icon and its
        // hidden flag.
        if(icons.size()<1){
            CachedFolderIcon cfi = new CachedFolderIcon();
            cfi.icon = null;
            cfi.folderId=folderId;
            cfi.hasHidden = hidden;
            AppPrefs.homeFolderIcons.add(cfi);
            return cfi;
        }

        try{
            CachedFolderIcon cfi = new CachedFolderIcon();
            cfi.icon = new BitmapDrawable(context.getResources(),composeIcons(icons));
            cfi.folderId=folderId;
            cfi.hasHidden = hidden;
            AppPrefs.homeFolderIcons.add(cfi);
            return cfi;
        }
        catch (Exception e){
            CachedFolderIcon cfi = new CachedFolderIcon();
            cfi.icon = IconLoader.getDrawableCompat(context,R.drawable.augl_folder);
            cfi.folderId=folderId;
            cfi.hasHidden = hidden;
            return cfi;
        }
    }

    // load individual folder cache from database
    public CachedFolderIcon getFolderIcon(String folderId, Context context) {
        // The shared background is generated first when it is still null, because composeIcons
        // reads its size.
        if (AppPrefs.folderBackground == null){
            new FolderIconGenerator(context);
        }

        for (CachedFolderIcon cfi : AppPrefs.homeFolderIcons) {
            if (cfi.folderId.equals(folderId)) {
                return cfi;
            }
        }

        // A custom image on the folder's tile row, whose pname holds the folder id, takes
        // precedence and is cached with hasHidden false. An empty or undecodable blob falls
        // through to building from the children.
        Cursor cursor = DragDropDatabase.getDatabase().rawQuery("SELECT current_icon FROM drag_drop_table WHERE pname='" + folderId + "'",null);
        if (cursor.moveToNext()){
            byte[] b = cursor.getBlob(0);
            if(b!=null && b.length>0){
                CachedFolderIcon cfi = new CachedFolderIcon();
                cfi.folderId=folderId;
                cfi.hasHidden = false;
                cfi.icon = decodeIcon(b, context);
                if(cfi.icon!=null){
                    cursor.close();
                    AppPrefs.homeFolderIcons.add(cfi);
                    return cfi;
                }
            }
        }
        cursor.close();

        return buildFolderIcon(folderId, context);
    }
}
