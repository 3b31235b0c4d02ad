/*
 * Tells whether a package has at least one launcher activity, counting disabled components through
 * MATCH_DISABLED_COMPONENTS. Each call queries every launcher activity and scans for a matching
 * package name. An empty or null result gives false.
 */
package app.gl.icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageLookup {

    public static boolean isLauncherPackage(Context ctx, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ris = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
        if (ris != null) {
            if (ris.size() == 0) {
                return false;
            }
            for (ResolveInfo ri : ris) {
                String pkg = ri.activityInfo.packageName;
                // packageName must not be null, since equals is called on it.
                if (packageName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

}
