package app.gl.drag;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import g.app.gl.home.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DragDropDatabaseTest {

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so settings and database start empty.
        AppPrefs.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        DragDropDatabase.open(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pageOrderFollowsCreateSwapAndDelete() {
        // A fresh database has one page, id 0.
        assertEquals(List.of(0), DragDropDatabase.getPageIds());
        assertNotNull(DragDropDatabase.createPage());
        // Pages 1 and 2 are appended, giving 0, 1, 2.
        DragDropDatabase.createPage();
        DragDropDatabase.swapPages(0, 1);
        assertEquals(List.of(1, 0, 2), DragDropDatabase.getPageIds());
        // Deleting 0 leaves 1 and 2 in their swapped order.
        DragDropDatabase.deletePage(0);
        assertEquals(List.of(1, 2), DragDropDatabase.getPageIds());
    }

    @Test
    public void deletingAPageDeletesItsItemsAndTheirFolders() {
        DragDropDatabase.getPageIds();
        // Pages 0 and 1 exist before any rows, so item 4 has a page of its own.
        DragDropDatabase.createPage();
        SQLiteRows rows = new SQLiteRows();
        rows.add(1, 0, "com.example.mail", "com.example.mail.Inbox");
        // Item 2 is a folder on page 0 named "-5", and item 3 sits inside it with pageid -5.
        // Deleting page 0 removes items 1, 2 and 3.
        rows.add(2, 0, "-5", "g.glauncher.folder");
        rows.add(3, -5, "com.example.notes", "com.example.notes.Notes");
        rows.add(4, 1, "com.example.camera", "com.example.camera.Shoot");

        DragDropDatabase.deletePage(0);

        assertEquals(1, DragDropDatabase.getDatabase().rawQuery("SELECT * FROM drag_drop_table", null).getCount());
        assertEquals(1, DragDropDatabase.getDatabase().rawQuery("SELECT * FROM drag_drop_table WHERE id=4", null).getCount());
    }

    private static class SQLiteRows {
        void add(int id, int page, String pname, String cname) {
            DragDropDatabase.getDatabase().execSQL("INSERT INTO drag_drop_table(id,pageid,pname,cname) VALUES(?,?,?,?)",
                    new Object[]{id, page, pname, cname});
        }
    }
}
