/*
 * Widget host that makes the platform build every hosted widget view as a WidgetHostView.
 * onCreateView forwards to createHostView, which ignores the widget id and provider info, while
 * allocateAppWidgetId only delegates to the platform host.
 */
package g.app.gl.home;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetHost extends AppWidgetHost {

    WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    protected WidgetHostView createHostView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new WidgetHostView(context);
    }

    @Override
    public int allocateAppWidgetId() {
        return super.allocateAppWidgetId();
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return createHostView(context, appWidgetId, appWidget);
    }
}
