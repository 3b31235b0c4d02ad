/*
 * Shows the app's about screen under a themed action bar, applies the panel background to its two
 * sections each time it starts, and handles three actions: up navigation, which finishes the
 * activity, opening an OpenSourceDialog, and viewing the privacy policy in an external app.
 */
package g.app.gl.home;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class About extends Activity {

    private void setupActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            // The view is inflated without a parent; the action bar attaches it through
            // setCustomView below, after the standard title and home icon are switched off and the
            // up arrow is kept.
            @SuppressWarnings("ConstantConditions") View customView = getLayoutInflater().inflate(R.layout.titleview, null);
            ((TextView) customView.findViewById(R.id.title)).setText(getTitle());
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(false);
            bar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeAccentColor()));
            bar.setCustomView(customView);
        }
    }

    /**
     * The link opens in its own document, kept out of the history. The catch covers the case where
     * no app can handle the link, and shows a toast instead.
     */
    private void privacyPolicy() {
        String url = "https://policy.example/";
        Uri urii = Uri.parse(url);
        Intent in = new Intent(Intent.ACTION_VIEW, urii);
        // MULTIPLE_TASK alongside NEW_DOCUMENT makes each launch open a new task instead of
        // reusing an earlier one.
        int flg = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        in.addFlags(flg);
        try {
            startActivity(in);
        } catch (Exception e) {
            Toast.makeText(About.this, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so that the inflated layout
        // uses the chosen theme's attributes.
        setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setupActionBar arrives as android.R.id.home, and finishing
        // returns to whichever activity opened this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not only at creation, so both panels pick up the value
        // ThemeUtils returns at that moment.
        int aboutBackground = ThemeUtils.getPanelBackground();
        findViewById(R.id.about_1).setBackgroundResource(aboutBackground);
        findViewById(R.id.about_2).setBackgroundResource(aboutBackground);
    }

    /**
     * The View argument is ignored, and the dialog instance is not stored.
     */
    public void openSource(View view) {
        new OpenSourceDialog(this);
    }

    /**
     * This public overload with a View argument only forwards to the private method.
     */
    public void privacyPolicy(View view) {
        privacyPolicy();
    }
}
