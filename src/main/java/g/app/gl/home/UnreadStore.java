package g.app.gl.home;

/**
 * Unread counts of apps and folders, kept in the settings so they survive a restart.
 */
public class UnreadStore {

    /**
     * Each id gets its own key, so "mail" is kept under "UNREAD_mail". A missing key reads as 0.
     */
    private static final String KEY = "UNREAD_";

    public static int getUnreadCount(String id) {
        return AppPrefs.prefs.getInt(KEY + id, 0);
    }

    public static void setUnreadCount(String id, int count) {
        AppPrefs.prefs.edit().putInt(KEY + id, count).apply();
    }

    public static void removeBadge(String id) {
        AppPrefs.prefs.edit().remove(KEY + id).apply();
    }
}
