package g.app.gl.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings list, opened from the home menu and by the action "g.app.gl.al.SettingsActivity".
 * Each entry is a label and what a tap on it opens.
 */
public class SettingsActivity extends Activity {

    /** The categories icon packs answer to, as IconEdit lists them. */
    private static final String[] ICON_PACK_CATEGORIES = {"com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme", "org.adw.launcher.THEMES"};

    /**
     * labels and targets are parallel: entry i of one belongs with entry i of the other. Only
     * add() appends, and it keeps them in step.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<Runnable> targets = new ArrayList<>();

    /** The entries, in their order: one line each. */
    private void addEntries() {
        // The order here is the order on screen. The click position indexes targets, so moving a
        // line moves its label and target together.
        add(R.string.home_ges, section("home_gest"));
        add(R.string.home_drawer, section("home_drawer"));
        add(R.string.swipe, section("swipe"));
        add(R.string.dock, section("dock"));
        add(R.string.folder, section("folder"));
        add(R.string.look_and_feel, section("look_feel"));
        add(R.string.app_drawer, section("app_drawer"));
        add(R.string.drawer_look, screen(AppDrawerBackground.class));
        add(R.string.dock_look, screen(DockBackground.class));
        add(R.string.icon_pack, this::chooseIconPack);
        add(R.string.app_locker, screen(LockActivity.class));
        add(R.string.security, screen(password.class));
        add(R.string.help, screen(HelpHelper.class));
        add(R.string.about, screen(About.class));
        add(R.string.gesture_region, screen(GestureRegion.class));
        // Both pictures open WallpaperSet. Only the "which" extra tells them apart.
        add(R.string.owner_picture, () -> startActivity(new Intent(this, WallpaperSet.class).putExtra("which", "OWNER")));
        add(R.string.guest_picture, () -> startActivity(new Intent(this, WallpaperSet.class).putExtra("which", "GUEST")));
        add(R.string.hided_app_menu, screen(Hidden.class));
    }

    private void add(int label, Runnable target) {
        labels.add(getString(label));
        targets.add(target);
    }

    /** Opens GLsettings on one section. */
    private Runnable section(String which) {
        // The section name travels in the "which" extra.
        return () -> startActivity(new Intent(this, GLsettings.class).putExtra("which", which));
    }

    private Runnable screen(Class<? extends Activity> activity) {
        return () -> startActivity(new Intent(this, activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings are loaded when this screen starts without the home. The icon pack choice
        // writes through AppPrefs.prefs.
        if (AppPrefs.prefs == null)
            AppPrefs.load(this);
        // This must come before super.onCreate for the theme to apply to the window.
        setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        addEntries();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> targets.get(position).run());
        setContentView(list);
    }

    /**
     * Lists "Default" and the installed icon packs; a choice is stored and the home lists its apps
     * again, with a new IconPackLoader when a pack is on.
     */
    private void chooseIconPack() {
        PackageManager pm = getPackageManager();
        final Map<String, String> packs = new LinkedHashMap<>();
        // The app's own package stands for "Default" and stays first, so choice 0 means no pack.
        packs.put("g.app.gl.al", "Default");
        for (String category : ICON_PACK_CATEGORIES)
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0))
                packs.put(info.activityInfo.packageName, info.loadLabel(pm).toString());
        // The keys and values of a LinkedHashMap iterate in the same order, so `which` indexes
        // both lists.
        final List<String> packages = new ArrayList<>(packs.keySet());
        new AlertDialog.Builder(this).setTitle(R.string.icon_pack)
                .setItems(packs.values().toArray(new String[0]), (dialog, which) -> {
                    String pkg = packages.get(which);
                    // ICONPACK is true for every choice but the first.
                    AppPrefs.prefs.edit().putBoolean("ICONPACK", which > 0).putString("ICONPACKPACKAGE", pkg)
                            .putString("ICONPACKPACKAGELABEL", packs.get(pkg)).apply();
                    // With no home running, the choice is only stored.
                    if (AppPrefs.home != null)
                        AppPrefs.home.reloadApps();
                }).show();
    }
}
