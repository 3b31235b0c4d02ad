package g.app.gl.home;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The open-source libraries the launcher is built with, and their licences. Shown as soon as it is
 * made, since About only calls the constructor.
 */
public class OpenSourceDialog {

    /**
     * The dialog is shown here, and no handle to it is kept.
     */
    public OpenSourceDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.open_source_licences)
                .setMessage(R.string.open_source_text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
