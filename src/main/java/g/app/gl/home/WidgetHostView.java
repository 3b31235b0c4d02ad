/*
 * Widget view that inflates R.layout.widget_error, using the context given at construction,
 * whenever the platform asks for an error view for its widget; setAppWidget passes its arguments
 * on unchanged.
 */
package g.app.gl.home;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.View;

public class WidgetHostView extends AppWidgetHostView {

    private Context context;

    public WidgetHostView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View getErrorView() {
        return inflate(context, R.layout.widget_error, null);
    }

    @Override
    public void setAppWidget (int appWidgetId, AppWidgetProviderInfo appWidget) {
        super.setAppWidget(appWidgetId, appWidget);
    }

}
