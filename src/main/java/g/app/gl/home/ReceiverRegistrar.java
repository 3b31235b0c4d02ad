/*
 * Registers four receivers held in AppPrefs on the Application context, each with its own filter:
 * screen on, badge-count actions, package added, changed or fully removed, and external apps
 * becoming available or unavailable. The static registered flag makes registerAll do this only
 * once per process.
 */
package g.app.gl.home;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

// registers the app's broadcast receivers once
public class ReceiverRegistrar {
	
	/**
	 * Set only after all four registrations have run.
	 */
	static boolean registered;
	
	static void registerAll(Application app) {
		if (!registered) {
			registerScreenOn(app);
			registerBadgeCount(app);
			registerPackageEvents(app);
			registerExternalApps(app);
			registered = true;
		}
	}
	
	private static void registerScreenOn(Application app) {
		IntentFilter filterScreen = new IntentFilter();
		filterScreen.addAction(Intent.ACTION_SCREEN_ON);
		app.registerReceiver(AppPrefs.screenOnReceiver, filterScreen);
	}
	
	private static void registerBadgeCount(Application app) {
		IntentFilter filterBadgeCount = new IntentFilter();
		filterBadgeCount.addAction("g.app.gl.al.NOTIFICATION_COUNT");
		filterBadgeCount.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
		filterBadgeCount.addAction("android.intent.action.BADGE_COUNT_UPDATE");
		app.registerReceiver(AppPrefs.badgeReceiver, filterBadgeCount);
	}
	
	private static void registerPackageEvents(Application app) {
		IntentFilter filterPackage = new IntentFilter();
		filterPackage.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		filterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
		filterPackage.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, and a filter without this data scheme would not
		// match them.
		filterPackage.addDataScheme("package");
		app.registerReceiver(AppPrefs.packageReceiver, filterPackage);
	}
	
	private static void registerExternalApps(Application app) {
		IntentFilter filterExternalApps = new IntentFilter();
		filterExternalApps.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filterExternalApps.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		app.registerReceiver(AppPrefs.externalAppsReceiver, filterExternalApps);
	}
}
