/*
 * Forwards long clicks on list items to a callback together with an action string. The callback's
 * result becomes the listener's result.
 */
package app.gl.icon.listener;

import android.view.View;
import android.widget.AdapterView;

import g.app.gl.home.AppPrefs;
import g.app.gl.home.ContactEntry;

public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private ItemLongClickCallback callback;
    /**
     * action becomes "hide" with the callback constructor, or the given string with the
     * action-only constructor.
     */
    private String action = "";

    public interface ItemLongClickCallback {
        boolean onItemLongClicked(ContactEntry entry, View view, String action);
    }

    public ItemLongClickListener(ItemLongClickCallback callback) {
        this.action = "hide";
        this.callback = callback;
    }

    public ItemLongClickListener(String action) {
        // The action-only constructor sends the event to AppPrefs.drawerLongClickCallback.
        this.callback = AppPrefs.drawerLongClickCallback;
        this.action = action;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        ContactEntry entry = (ContactEntry) parent.getAdapter().getItem(index);
        // A true result marks the long press as handled by this listener.
        return callback.onItemLongClicked(entry, view, action);
    }
}
