package g.app.gl.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import g.app.gl.pattern.MaterialLockView;

/**
 * Asks for a new password: a 4-digit PIN, or a pattern drawn on a MaterialLockView, and hands it to
 * the callback.
 */
class LockDialog {

    interface PasswordCallback {
        void onEntered(String password);
    }

    /**
     * Null until show() runs.
     */
    private AlertDialog dialog;

    /**
     * px is the padding and one thirtieth of the pattern's height. For example, px 16 gives a 480
     * px grid.
     */
    void show(Context host, final PasswordCallback callback, boolean usePattern, int textColor, int backgroundColor, int px) {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(px, px, px, px);
        layout.setBackgroundColor(backgroundColor);
        TextView title = new TextView(host);
        title.setTextColor(textColor);
        title.setText(usePattern ? R.string.draw_new_pattern : R.string.enter_new_pin);
        layout.addView(title);
        AlertDialog.Builder builder = new AlertDialog.Builder(host).setView(layout);
        if (usePattern) {
            MaterialLockView patternView = new MaterialLockView(host);
            patternView.setCircleColor(textColor);
            patternView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
                @Override
                public void onPatternDetected(List<MaterialLockView.Cell> pattern, String patternString) {
                    // Runs when the finger lifts over at least one dot. Even a one-dot pattern is
                    // handed on, as a string like "1478".
                    callback.onEntered(patternString);
                }
            });
            layout.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30 * px));
        } else {
            final EditText pinField = new EditText(host);
            pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // This caps typing at 4 digits. The OK check below accepts exactly 4, so a shorter PIN
            // closes the dialog without a callback.
            pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            pinField.setTextColor(textColor);
            layout.addView(pinField);
            // Only PIN mode has OK. A pattern is handed on when the finger lifts, and that dialog
            // stays open until dismiss().
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (pinField.getText().length() == 4) callback.onEntered(pinField.getText().toString());
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    void dismiss() {
        // Does nothing before show().
        if (dialog != null) dialog.dismiss();
    }
}
