/*
 * Forwards list item clicks to a callback with the clicked ContactEntry and its view. The adapter
 * must hold ContactEntry items, or the cast in onItemClick throws.
 */
package app.gl.icon.listener;

import android.view.View;
import android.widget.AdapterView;

import g.app.gl.home.AppPrefs;
import g.app.gl.home.ContactEntry;

/**
 * Passes the adapter item at the clicked position to a callback. The no-argument form uses
 * AppPrefs.drawerClickCallback.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    private ItemClickCallback callback;

    public interface ItemClickCallback {
        void onItemClicked(ContactEntry model, View view);
    }

    public ItemClickListener() {
        // AppPrefs.drawerClickCallback is read once at construction, so a later change to that
        // field does not reach this listener. A null value fails only when a click arrives.
        this.callback = AppPrefs.drawerClickCallback;
    }

    public ItemClickListener(ItemClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        ContactEntry entry = (ContactEntry) parent.getAdapter().getItem(index);

        callback.onItemClicked(entry, view);
    }
}
