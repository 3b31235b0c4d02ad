/*
 * A TextView whose visibility is computed instead of stored: VISIBLE when the shared AppPrefs
 * preferences can be read, GONE otherwise.
 */
package g.app.gl.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class proText extends TextView {

    public proText(final Context context) {

        super(context);
        applyVisibility();
    }

    public proText(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        applyVisibility();
    }

    public proText(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        applyVisibility();
    }

    public proText(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        applyVisibility();
    }

    /**
     * Each constructor calls this so the base view stores the computed value for layout and
     * drawing.
     */
    private void applyVisibility() {
        super.setVisibility(getVisibility());
    }

    @Override
    public int getVisibility() {
        // Example: when AppPrefs.prefs is null the call throws, which is caught, and GONE is
        // returned.
        int visibility = GONE;
        try {
            // The pro flag is read, but the text is shown whenever the preferences are available
            AppPrefs.prefs.getBoolean("ISPRO", false);
            visibility = VISIBLE;
        } catch (Exception e) { }
        return visibility;
    }
}
