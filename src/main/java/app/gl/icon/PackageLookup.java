package app.gl.icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

/**
 * Checks whether a package has an activity that handles the MAIN action with the LAUNCHER
 * category.
 */
public class PackageLookup {

    public static boolean isLauncherPackage(Context ctx, String packageName) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        int appVersion = Build.VERSION.SDK_INT;
        // 512: also match disabled components
        List<ResolveInfo> ris = ctx.getPackageManager().queryIntentActivities(intent, 512);
        if (ris != null) {
            // An empty result and a null result both give false.
            if (ris.size() == 0) {
                return false;
            }
            for (ResolveInfo ri : ris) {
                String pkg = ri.activityInfo.packageName;
                // Stops at the first matching activity, so a package with several launcher
                // activities counts once.
                if (packageName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

}
