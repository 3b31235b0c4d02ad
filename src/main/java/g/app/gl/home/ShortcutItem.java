/*
 * Plain holder for a shortcut: labels, target component, icon, a visibility flag and a grid span
 * that defaults to one by one cell.
 */
package g.app.gl.home;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class ShortcutItem
{
    public String activityLabel;
    public String label;
    public boolean visible = true;
    public ComponentName component;
    public Drawable icon;
    public int spanX = 1, spanY = 1;
}
