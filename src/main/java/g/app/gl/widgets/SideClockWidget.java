package g.app.gl.widgets;

import android.view.Gravity;

/**
 * The app's own 4x2 clock widget: the time and the date at the side.
 */
public class SideClockWidget extends CenterClockWidget {

    public SideClockWidget() {
        // This uses the same layout as the centred widget; only the gravity differs.
        gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }
}
