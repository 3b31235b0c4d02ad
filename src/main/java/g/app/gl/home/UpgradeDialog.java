package g.app.gl.home;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells that upgrading is not available here.
 */
class UpgradeDialog {

    /**
     * Shown at once. Nothing is kept to dismiss later.
     */
    UpgradeDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.upgrade_not_available)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
