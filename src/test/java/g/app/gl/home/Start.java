package g.app.gl.home;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one activity the way Android does, with a few launchable apps installed, then writes a
 * picture of its window to target/start/SimpleName.png and prints the texts it shows.
 * -Dstart.activity=class picks the activity, -Dstart.extras=key=value,... adds String extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Each entry is a package, its launcher activity and its label. Tests look up apps by these
     * values, for example "Mail".
     */
    static final String[][] APPS = {
            {"com.example.mail", "com.example.mail.Inbox", "Mail"},
            {"com.example.camera", "com.example.camera.Shoot", "Camera"},
            {"com.example.notes", "com.example.notes.Notes", "Notes"},
    };

    /** Before a test: the apps installed, the settings and databases opened, the receivers not yet registered. */
    static Application prepare() {
        // Apps are installed before the preferences and databases load.
        installApps();
        AppPrefs.load(RuntimeEnvironment.getApplication());
        // The flag is static. Clearing it makes the next home register its receivers with this
        // application.
        ReceiverRegistrar.registered = false;
        return RuntimeEnvironment.getApplication();
    }

    /** Installs each app with a MAIN/LAUNCHER activity, as the launcher's input. */
    static void installApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String[] app : APPS) {
            ComponentName component = new ComponentName(app[0], app[1]);
            // An already present activity is returned as it is, so calling this twice adds no
            // second entry.
            ActivityInfo activity = pm.addActivityIfNotPresent(component);
            activity.nonLocalizedLabel = app[2];
            activity.exported = true;
            // The label is set on both the activity and its application, so either source shows
            // the name.
            activity.applicationInfo.nonLocalizedLabel = app[2];
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The settings and databases are opened as the launcher opens them, so that any screen can start.
        prepare();
        // Without a property, the home is started.
        String name = System.getProperty("start.activity", "g.app.gl.home.HomeActivity");
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        String extras = System.getProperty("start.extras", "");
        // Pairs are split on ",". The key is the text before the first "=" and the value is the
        // rest, so a value may hold "=" but not ",". With "which=swipe", the extra is which =
        // "swipe".
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            // This skips empty pieces, pieces without "=", and pieces whose key is empty.
            if (eq > 0)
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out again at 1080 x 1920 pixels, whatever the device
        // qualifiers are.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File dir = new File("target/start");
        dir.mkdirs();
        File out = new File(dir, type.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + name + ", picture: " + out.getAbsolutePath());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees print nothing, even if their children are visible.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
