/*
 * Lists the package name of each installed widget provider, one entry per provider, so a package
 * with several widgets appears several times. If querying the widget manager throws, or no
 * providers exist, the result is an empty, modifiable list.
 */
package g.app.gl.home;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WidgetPackages {

    public static List<String> getWidgetPackages(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        List<String> packages = new ArrayList<String>();
        List<AppWidgetProviderInfo> widgets;

        // get widgets
        try {
            widgets = widgetManager.getInstalledProviders();
        } catch (Exception e) {
            return packages;
        }
        if (widgets.size() < 1)
            return packages;

        // collect provider packages
        for (AppWidgetProviderInfo info : widgets) {
            String provider = info.provider.getPackageName();
            packages.add(provider);
        }
        return packages;
    }

}
