package g.app.gl.home;

import android.content.SharedPreferences;

/**
 * Styles, colours and backgrounds of the light theme (THEME 0) and the dark one (any other value).
 */
public class ThemeUtils {

    private static final int LIGHT_BACKGROUND = 0xFFFAFAFA, DARK_BACKGROUND = 0xFF212121;
    private static final int LIGHT_TEXT = 0xFF212121, DARK_TEXT = 0xFFFFFFFF;

    /**
     * Only 0 is light. Any other stored value is dark, even one outside the expected values.
     */
    private static boolean isLight(int theme) {
        return theme == 0;
    }

    /** Light when the launcher's settings are not loaded (a screen started by the locker service). */
    private static boolean isLight() {
        return AppPrefs.prefs == null || isLight(AppPrefs.prefs.getInt("THEME", 0));
    }

    /**
     * For callers holding their own settings rather than AppPrefs.prefs.
     */
    public static int getThemeResourceFrom(SharedPreferences prefs) {
        return isLight(prefs.getInt("THEME", 0)) ? R.style.AppThemeforPrefW : R.style.AppThemeforPrefB;
    }

    public static int getThemeResource() {
        return isLight() ? R.style.AppThemeforPrefW : R.style.AppThemeforPrefB;
    }

    public static int getThemeAccentColor() {
        return isLight() ? 0xFF1198E6 : 0xFF37474F;
    }

    public static int getCurrentBackgroundColor() {
        return isLight() ? LIGHT_BACKGROUND : DARK_BACKGROUND;
    }

    /**
     * Needs AppPrefs.prefs loaded. Unlike isLight(), this has no fallback to light.
     */
    public static int getCurrentTextColor() {
        return getThemeTextColor(AppPrefs.prefs.getInt("THEME", 0));
    }

    public static int getThemeTextColor(int theme) {
        return isLight(theme) ? LIGHT_TEXT : DARK_TEXT;
    }

    /** The lock screen's background and text colours. */
    public static int[] getDialogColors(int theme) {
        // A new array each call: index 0 is the background, index 1 the text.
        return isLight(theme) ? new int[]{LIGHT_BACKGROUND, LIGHT_TEXT} : new int[]{DARK_BACKGROUND, DARK_TEXT};
    }

    /** Background of a settings panel. */
    public static int getPanelBackground() {
        return isLight() ? R.drawable.panel_light : R.drawable.panel_dark;
    }

    /** Background of a button in a settings panel. */
    public static int getPanelItemBackground() {
        return isLight() ? R.drawable.item_light : R.drawable.item_dark;
    }
}
