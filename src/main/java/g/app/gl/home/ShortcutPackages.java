/*
 * Returns the package name of each activity that answers ACTION_CREATE_SHORTCUT, one entry per
 * activity, so a package with several such activities appears more than once.
 */
package g.app.gl.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ShortcutPackages {

	public static List<String> listShortcutPackages(PackageManager pm) {
		
		final List<String> packages = new ArrayList<>();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		
		if (activities != null) {
			for (ResolveInfo r : activities) {
				packages.add(r.activityInfo.packageName);
			}
		}
		
		return packages;
		
	}

}
