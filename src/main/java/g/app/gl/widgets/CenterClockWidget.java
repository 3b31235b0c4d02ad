package g.app.gl.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.Gravity;
import android.widget.RemoteViews;

import g.app.gl.home.R;

/**
 * The app's own 2x2 clock widget: the time and the date, centred.
 */
public class CenterClockWidget extends AppWidgetProvider {

    /**
     * Subclasses set this in their constructor. Each broadcast gets a new provider instance, so
     * the value holds for every update.
     */
    int gravity = Gravity.CENTER;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        // One RemoteViews serves every id, with setGravity(int) called by name on the clock_widget
        // view.
        views.setInt(R.id.clock_widget, "setGravity", gravity);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
