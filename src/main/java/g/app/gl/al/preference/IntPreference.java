package g.app.gl.al.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference for a number: its entry values are integers, it persists the chosen one as an
 * int (the settings are read with getInt) and hands it to change listeners as an Integer.
 */
public class IntPreference extends ListPreference {

    public IntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        // Entry values must parse as ints, or parseInt throws.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The stored int goes back to ListPreference as a string so it can match an entry value. A
        // null default reads as 0.
        return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // newValue must be the entry's String; listeners get the Integer.
        return super.callChangeListener(Integer.valueOf((String) newValue));
    }
}
