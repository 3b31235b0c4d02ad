package g.app.gl.home;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackLoaderTest {

    private static final String PACK = "com.example.pack";
    private static final String APPFILTER = "<resources><iconback img1=\"back\"/><scale factor=\"0.5\"/>"
            + "<item component=\"ComponentInfo{com.example.mail/com.example.mail.Inbox}\" drawable=\"mail\"/></resources>";
    /**
     * Ids for the pack's resource names. 2 and 3 are tied to drawables in installPack.
     */
    private static final Map<String, Integer> IDS = Map.of("appfilter", 1, "back", 2, "mail", 3);

    /** The pack's resources: its appfilter and the ids of its drawables. */
    private static Resources packResources(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Any other name or package gives 0, which Resources treats as not found.
                return PACK.equals(pkg) && IDS.containsKey(name) ? IDS.get(name) : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader(APPFILTER));
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{XmlResourceParser.class},
                            (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /** The pack: a theme activity, its appfilter mapping Mail to a green icon, and a red iconback. */
    static void installPack(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName icons = new ComponentName(PACK, PACK + ".Icons");
        pm.addActivityIfNotPresent(icons);
        IntentFilter theme = new IntentFilter(Intent.ACTION_MAIN);
        // Registered with MAIN and the theme category as the pack's entry activity.
        theme.addCategory("org.adw.launcher.THEMES");
        pm.addIntentFilterForActivity(icons, theme);
        // Robolectric hands these Resources out for the pack's package, so the overridden
        // getIdentifier and getXml are the ones used.
        ShadowPackageManager.resources.put(PACK, packResources(app.getResources()));
        // Ids 2 and 3 are "back" and "mail" in IDS. The iconback draws red and Mail's mapped icon
        // green.
        pm.addDrawableResolution(PACK, 2, new ColorDrawable(Color.RED));
        pm.addDrawableResolution(PACK, 3, new ColorDrawable(Color.GREEN));
    }

    static int pixel(ContactEntry entry, int x, int y) {
        Bitmap bitmap = ((BitmapDrawable) entry.icon).getBitmap();
        // Alpha is forced to full so that only the colour is compared with the opaque Color
        // constants.
        return bitmap.getPixel(x, y) | 0xFF000000;
    }

    private static ContactEntry entry(String pkg, String cls) {
        ContactEntry entry = new ContactEntry();
        entry.number = pkg;
        entry.source = cls;
        // Blue marks the app's own icon, in both icon fields.
        entry.iconAlt = entry.icon = new ColorDrawable(Color.BLUE);
        return entry;
    }

    @Test
    public void mapsAnAppThroughTheAppfilterAndComposesAnUnmappedOne() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.load(app);
        installPack(app);
        AppPrefs.prefs.edit().putString("ICONPACKPACKAGE", PACK).apply();
        AppPrefs.iconSize = 40;
        ContactEntry mail = entry("com.example.mail", "com.example.mail.Inbox");
        ContactEntry notes = entry("com.example.notes", "com.example.notes.Notes");
        AppPrefs.visibleItems = new ArrayList<>(List.of(mail, notes));
        AppPrefs.hiddenItems = new ArrayList<>();

        // Constructing the loader themes the entries' icons; the asserts follow straight after it.
        AppPrefs.iconPack = new IconPackLoader(app);

        // Mail is in the appfilter, so its icon is the pack's green drawable.
        assertEquals(Color.GREEN, pixel(mail, 1, 1));
        // Notes is not in the appfilter. Scale 0.5 of the 40 px size makes its own blue icon 20 px
        // across, drawn over the red iconback. The corner (1,1) shows the back and the centre
        // (20,20) the app icon.
        assertEquals(Color.RED, pixel(notes, 1, 1));
        assertEquals(Color.BLUE, pixel(notes, 20, 20));
    }
}
