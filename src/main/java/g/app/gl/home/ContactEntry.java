/*
 * Mutable holder for one entry, such as a contact found by name. All fields are public, have
 * defaults and are set directly by callers.
 */
package g.app.gl.home;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class ContactEntry
{
    public int x = 0, width = ViewGroup.LayoutParams.WRAP_CONTENT, height = 0;
    public Drawable icon, iconAlt;
    public int columnCount;
    public String label = "", group = "DRAWER", tag, name, number,
            source;
    public int rank = 0, index = -1;
    public byte[] data = null;
    public View view;
    public boolean locked, enabled, hidden, visible;
}
