package g.app.gl.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class proText extends TextView {

    public proText(final Context _context) {

        super(_context);
        applyVisibility();
    }

    public proText(final Context _context, final AttributeSet _attributeset) {

        super(_context, _attributeset);
        applyVisibility();
    }

    public proText(
            final Context _context,
            final AttributeSet _attributeset,
            final int _int) {

        super(_context, _attributeset, _int);
        applyVisibility();
    }

    public proText(
            final Context _context,
            final AttributeSet _attributeset,
            final int _int,
            final int _int2) {

        super(_context, _attributeset, _int, _int2);
        applyVisibility();
    }

    private void applyVisibility() {
        super.setVisibility(getVisibility());
    }

    @Override
    public int getVisibility() {
        int visibility = GONE;
        try {
            // The pro flag is read, but the text is shown whenever the preferences are available
            AppPrefs.prefs.getBoolean("ISPRO", false);
            visibility = VISIBLE;
        } catch (Exception e) { }
        return visibility;
    }
}
