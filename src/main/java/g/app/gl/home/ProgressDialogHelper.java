/*
 * Shows a blocking spinner. The constructor builds a non-cancelable Dialog holding an
 * indeterminate ProgressBar, show displays it, and dismiss cancels it and drops the reference.
 * After dismiss, later show calls do nothing until a new helper is made.
 */
package g.app.gl.home;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

class ProgressDialogHelper
{
    private Dialog dialog;

    ProgressDialogHelper(Context context)
    {
        createDialog(context);
    }

    private void createDialog(Context context)
    {
        if(dialog != null)
            dialog.cancel();
        dialog = null;
        dialog = new Dialog(context, R.style.CustomProgress);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        dialog.setContentView(progress);
        dialog.setCancelable(false);
    }

    void show()
    {
        if(dialog != null)
            dialog.show();
    }

    void dismiss()
    {
        if(dialog != null)
            dialog.cancel();
        dialog = null;
    }
}
