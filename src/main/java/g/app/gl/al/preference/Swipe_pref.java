package g.app.gl.al.preference;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.util.AttributeSet;

import g.app.gl.home.AppPickerDialog;
import g.app.gl.home.AppPrefs;
import g.app.gl.home.GLsettings;
import g.app.gl.home.R;
import g.app.gl.home.ShortcutPicker;

/**
 * One gesture slot, its key the gesture's name. Its summary is the slot's label; a click offers an
 * app or folder, a launcher action, a shortcut or none. The choice is a SwipeDB row (slot, package
 * or folder id, target) and the label and class in the prefs under the key and key + "cna".
 */
public class Swipe_pref extends Preference implements AppPickerDialog.AppPickListener, ShortcutPicker.ShortcutPickedListener {

    public Swipe_pref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The key comes from the attributes, so it is set by now. The summary is "None" until a
        // choice is stored.
        setSummary(AppPrefs.prefs.getString(getKey(), "None"));
    }

    @Override
    protected void onClick() {
        final Context context = getContext();
        new AlertDialog.Builder(context).setTitle(getTitle()).setItems(R.array.swipe_choices, (dialog, which) -> {
            // The order follows R.array.swipe_choices: 0 and 1 open the app picker with the flag
            // true or false, 2 the shortcut picker, and any other choice clears the slot.
            if (which == 0)
                new AppPickerDialog(context, this, getKey(), true).showDialog();
            else if (which == 1)
                new AppPickerDialog(context, this, getKey(), false).showDialog();
            else if (which == 2)
                new ShortcutPicker(context, this, getKey());
            else
                store("None", null, "None");
        }).show();
    }

    @Override
    public void onAppPicked(AppPickerDialog dialog, String label, String appPackage, String appClass, String requestName) {
        store(label, appPackage, appClass);
    }

    @Override
    public void onShortcutPicked(ComponentName component, String requestName) {
        // Here the choice is handed on rather than stored.
        GLsettings.getCallbacks().onShortcutRequested(component, getKey(), this);
    }

    /** Replaces the slot's row (none when pname is null) and its prefs. */
    private void store(String label, String pname, String target) {
        SQLiteDatabase db = AppPrefs.openSwipeDb(getContext());
        // Delete then insert keeps at most one row per gesture slot.
        db.execSQL("DELETE FROM swipe WHERE type=?", new Object[]{getKey()});
        if (pname != null)
            db.execSQL("INSERT INTO swipe VALUES(?,?,?);", new Object[]{getKey(), pname, target});
        // A fresh handle is opened and closed on each store.
        db.close();
        // apply writes in the background; the summary changes at once.
        AppPrefs.prefs.edit().putString(getKey(), label).putString(getKey() + "cna", target).apply();
        setSummary(label);
    }
}
