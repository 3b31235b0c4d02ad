package g.app.gl.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A dialog that lists items; a tap on one hands it to the callback and closes the dialog.
 */
class ListDialog {

    interface DialogCallback {
        void onItemSelected(ListDialog dialog, int which, String text);

        void onCancel(ListDialog dialog);
    }

    private final AlertDialog dialog;

    /**
     * The theme comes from the settings passed in, not from AppPrefs.prefs.
     */
    ListDialog(Context ctx, final DialogCallback callback, final String[] items, SharedPreferences prefs, int n, String tag) {
        dialog = new AlertDialog.Builder(ctx, ThemeUtils.getThemeResourceFrom(prefs))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The position indexes the same array the dialog lists, so the text handed
                        // on is that of the row tapped.
                        callback.onItemSelected(ListDialog.this, which, items[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // This runs only on a cancel, such as back or a tap outside. A tapped item
                        // closes the dialog without reaching it.
                        callback.onCancel(ListDialog.this);
                    }
                }).create();
    }

    /** Items shown with an icon each, for reading only. */
    ListDialog(Context ctx, String[] items, final int[] iconResIds) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // iconResIds needs an entry for every item, or drawing that row throws. The zeros
                // leave the other sides bare.
                view.setCompoundDrawablesWithIntrinsicBounds(iconResIds[position], 0, 0, 0);
                return view;
            }
        };
        // With no listener, a tap only closes the dialog.
        dialog = new AlertDialog.Builder(ctx).setAdapter(adapter, null).create();
    }

    void show() {
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }
}
