/*
 * Wraps an AlertDialog holding the yes_no_alert_dialog layout, which has an OK button and a cancel
 * button. Each of the three constructors builds the view, wires both buttons to cancel the dialog
 * and then report true or false with the caller's tag to the Callback, and creates the dialog
 * last. The constructors differ in how they style and fill the view: stored colors only; a fixed
 * white background with texts and button labels chosen by tag; or stored colors with given texts.
 * show, setCancelable and dismiss act on that dialog.
 */
package g.app.gl.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class YesNoDialog {
    /**
     * Assigned at the end of every constructor; the click listeners read it only when a button is
     * clicked, by which point it is set.
     */
    private AlertDialog dialog;
    private Callback callback;

    /**
     * Applies the four stored colors, each with an inline default, but sets no message or title,
     * so the layout's own texts are shown. tag is passed unchanged to the callback.
     */
    YesNoDialog(Context context, Callback c, final String tag, SharedPreferences prefs) {
        callback = c;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.yes_no_alert_dialog, null, false);

        int dialogTextColor = prefs.getInt("DALERTTXTCLR", Color.BLACK);
        int dialogBtnColor = prefs.getInt("DALERTBTNCLR", 0xff1198e6);
        int dialogTitleColor = prefs.getInt("DALERTTITLECLR", 0xffff8000);
        int dialogBackColor = prefs.getInt("DALERTBKCLR", Color.WHITE);
        view.setBackgroundColor(dialogBackColor);

        // set colors
        ((TextView) view.findViewById(R.id.yes_no_alert_msg)).setTextColor(dialogTextColor);
        ((TextView) view.findViewById(R.id.yes_no_alert_title)).setTextColor(dialogTitleColor);
        ((Button) view.findViewById(R.id.yes_no_alert_ok)).setTextColor(dialogBtnColor);
        ((Button) view.findViewById(R.id.yes_no_alert_cancel)).setTextColor(dialogBtnColor);

        // setClickListeners
        view.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before the callback runs, so it is already closing when
                // the callback is called.
                dialog.cancel();
                callback.onResult(YesNoDialog.this, true, tag);
            }
        });
        view.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.onResult(YesNoDialog.this, false, tag);
            }
        });
        if (dialog != null)
            dialog.cancel();
        dialog = new AlertDialog.Builder(context).setView(view).create();
    }

    /**
     * Takes msg before title, unlike the six-argument constructor, which takes title first. Button
     * labels are chosen from tag, so tag must not be null, because switching on a null String
     * throws NullPointerException.
     */
    YesNoDialog(Context context, Callback c, String msg, String title, final String tag) {
        callback = c;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.yes_no_alert_dialog, null, false);
        view.setBackgroundColor(Color.WHITE);

        // set text content
        ((TextView) view.findViewById(R.id.yes_no_alert_msg)).setText(msg);
        ((TextView) view.findViewById(R.id.yes_no_alert_title)).setText(title);

        // change button text
        switch (tag) {
            case "wallpaper_exit":
            case "unread":
            case "clear_data":
            case "widget_picker":
            case "wallpaper_not_exit":
                ((Button) view.findViewById(R.id.yes_no_alert_ok)).setText(R.string.got_it);
                // For these notice tags the only button is labelled got it and the cancel button
                // is hidden, so a button press can only report true.
                view.findViewById(R.id.yes_no_alert_cancel).setVisibility(View.GONE);
                break;
            case "make_password":
            case "set_passwords":
                ((Button) view.findViewById(R.id.yes_no_alert_ok)).setText(R.string.set_password);
                break;
            case "admin_approve":
                ((Button) view.findViewById(R.id.yes_no_alert_ok)).setText(R.string.activate);
                break;
            case "free_trial":
                ((Button) view.findViewById(R.id.yes_no_alert_ok)).setText(R.string.goto_gesture_list);
                break;
            // Any tag not listed above labels the OK button give permission.
            default:
                ((Button) view.findViewById(R.id.yes_no_alert_ok)).setText(R.string.give_permission);
        }
        ((Button) view.findViewById(R.id.yes_no_alert_cancel))
                .setText(R.string.alert_dia_name_cancel);
        // Runs after the usual cancel label is set, so for these tags exit replaces it;
        // set_passwords therefore gets both the set-password OK label and the exit label.
        switch (tag) {
            case "no_draw_overlay":
            case "no_usage_stats":
            case "wallpaper_permission_allow":
            case "wallpaper_permission":
            case "set_passwords":
                ((Button) view.findViewById(R.id.yes_no_alert_cancel)).setText(R.string.exit);
                break;
        }

        // setClickListeners
        view.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.onResult(YesNoDialog.this, true, tag);
            }
        });
        view.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.onResult(YesNoDialog.this, false, tag);
            }
        });
        if (dialog != null)
            dialog.cancel();
        // This variant uses the light device-default theme and ignores stored colors.
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setView(view).create();
    }

    /**
     * Same styling as the first constructor, with the title and message filled in; here title
     * comes before msg.
     */
    YesNoDialog(Context context, Callback c, String title, String msg, final String tag, SharedPreferences prefs) {
        callback = c;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.yes_no_alert_dialog, null,
                false);

        int dialogTextColor = prefs.getInt("DALERTTXTCLR", Color.BLACK);
        int dialogBtnColor = prefs.getInt("DALERTBTNCLR", 0xff1198e6);
        int dialogTitleColor = prefs.getInt("DALERTTITLECLR", 0xffff8000);
        int dialogBackColor = prefs.getInt("DALERTBKCLR", Color.WHITE);
        view.setBackgroundColor(dialogBackColor);

        // set text content
        ((TextView) view.findViewById(R.id.yes_no_alert_msg)).setTextColor(dialogTextColor);
        ((TextView) view.findViewById(R.id.yes_no_alert_msg)).setText(msg);
        ((TextView) view.findViewById(R.id.yes_no_alert_title)).setText(title);
        ((TextView) view.findViewById(R.id.yes_no_alert_title)).setTextColor(dialogTitleColor);
        ((Button) view.findViewById(R.id.yes_no_alert_ok)).setTextColor(dialogBtnColor);
        ((Button) view.findViewById(R.id.yes_no_alert_cancel)).setTextColor(dialogBtnColor);

        // setClickListeners
        view.findViewById(R.id.yes_no_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.onResult(YesNoDialog.this, true, tag);
            }
        });
        view.findViewById(R.id.yes_no_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.onResult(YesNoDialog.this, false, tag);
            }
        });
        if (dialog != null)
            dialog.cancel();
        dialog = new AlertDialog.Builder(context).setView(view).create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Controls whether the back key or an outside tap may close the dialog. Such a close does not
     * call the callback, because only the buttons trigger it.
     */
    void setCancelable(boolean b) {
        dialog.setCancelable(b);
    }

    /**
     * Uses cancel, the same call the buttons make, but does not invoke the callback.
     */
    public void dismiss() {
        dialog.cancel();
    }

    /**
     * yesNo is true for the OK button and false for cancel; tag is the string given at
     * construction.
     */
    interface Callback {
        void onResult(YesNoDialog dialog, boolean yesNo, String tag);
    }
}
