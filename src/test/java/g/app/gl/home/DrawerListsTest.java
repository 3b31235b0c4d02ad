package g.app.gl.home;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.gl.drag.DragDropDatabase;
import app.gl.icon.AppListLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DrawerListsTest {

    private Application app;

    @Before
    public void setUp() {
        // The assertions below take the listed apps to be Camera, Mail and Notes.
        app = Start.prepare();
    }

    static List<String> names(List<ContactEntry> entries) {
        List<String> names = new ArrayList<>();
        for (ContactEntry entry : entries)
            names.add(entry.name);
        return names;
    }

    @Test
    public void hiddenAppsGoToAllItemsAndEditedLabelsWin() {
        // Camera is in the hide table, so it goes to hiddenItems and leaves the visible list.
        AppPrefs.hideDb.execSQL("INSERT INTO hide VALUES('com.example.camera','com.example.camera.Shoot');");
        // An edited label, "My notes", replaces the app's own label, with the package marked
        // customized.
        DragDropDatabase.getDatabase().execSQL("INSERT INTO drawer_edit_table VALUES('com.example.notes','com.example.notes.Notes',NULL,'My notes');");
        DragDropDatabase.setCustomized("com.example.notes", true);

        new AppListLoader(app);

        assertEquals(List.of("Mail", "My notes"), names(AppPrefs.visibleItems));
        assertEquals(List.of("Camera"), names(AppPrefs.hiddenItems));
    }

    @Test
    public void drawerFolderIsListedFirstAndAnEmptyOneIsDropped() {
        AppPrefs.folderDb.execSQL("INSERT INTO folder VALUES(1,'Work');");
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(1,'com.example.mail','com.example.mail.Inbox');");
        // Gone names no listed app. Its row is dropped, so folderapps keeps one row.
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(1,'com.example.mail','com.example.mail.Gone');");
        // Folder 2 holds no apps and is deleted from the folder table.
        AppPrefs.folderDb.execSQL("INSERT INTO folder VALUES(2,'Empty');");
        new AppListLoader(app);

        // The app lists must exist first. Folders are then put at the front of visibleItems.
        new FolderLoader(app);

        ContactEntry folder = AppPrefs.visibleItems.get(0);
        // A folder entry's number is its id as text, and its source marks it a folder.
        assertEquals("1", folder.number);
        assertEquals("g.glauncher.folder", folder.source);
        assertNotNull(folder.icon);
        assertEquals(List.of("Work", "Camera", "Mail", "Notes"), names(AppPrefs.visibleItems));
        // Mail, inside Work, stays in visibleItems but leaves topLevelItems.
        assertEquals(List.of("Work", "Camera", "Notes"), names(AppPrefs.topLevelItems));
        // Only the folder that survives is counted.
        assertEquals(1, AppPrefs.folderCount);
        assertEquals(0, AppPrefs.folderDb.rawQuery("SELECT * FROM folder WHERE id=2", null).getCount());
        assertEquals(1, AppPrefs.folderDb.rawQuery("SELECT * FROM folderapps", null).getCount());
    }

    @Test
    public void foldersInsideEachOtherGetTheirIcons() {
        AppPrefs.folderDb.execSQL("INSERT INTO folder VALUES(1,'Work');");
        // Folders 1 and 2 each hold the other. Both must still get icons, with Play listed before
        // Work.
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(1,'2','g.glauncher.folder');");
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(1,'com.example.mail','com.example.mail.Inbox');");
        AppPrefs.folderDb.execSQL("INSERT INTO folder VALUES(2,'Play');");
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(2,'1','g.glauncher.folder');");
        AppPrefs.folderDb.execSQL("INSERT INTO folderapps VALUES(2,'com.example.notes','com.example.notes.Notes');");
        new AppListLoader(app);

        new FolderLoader(app);

        assertEquals(List.of("Play", "Work", "Camera", "Mail", "Notes"), names(AppPrefs.visibleItems));
        assertNotNull(AppPrefs.visibleItems.get(0).icon);
        assertNotNull(AppPrefs.visibleItems.get(1).icon);
    }
}
