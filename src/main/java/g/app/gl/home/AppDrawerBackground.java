/*
 * Lets the user choose the app drawer colour, the app label colour and a wallpaper dim level, and
 * previews them on a mock drawer drawn over the live wallpaper. The values are stored in
 * AppPrefs.prefs under DRAWERCLR, APPSCOLR and BACKALPHAWALL. refreshViews rebuilds the preview
 * from those prefs, and each picker writes its pref before reapplying it. colorChanged records
 * whether the drawer colour or the dim level changed, and onDestroy asks AppPrefs.home to refresh
 * only in that case. From KitKat on, the window has a translucent status bar, and the content is
 * pushed down by the status bar height.
 */
package g.app.gl.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import g.app.gl.al.clrpicker.ColorPickerDialog;
import g.app.gl.al.clrpicker.ColorWheelDialog;

public class AppDrawerBackground extends Activity implements ColorPickerDialog.ColorPickListener {

    /**
     * This flag is static, so every instance shares it. onCreate sets it to true, and onStart
     * clears it after the first refresh, so the preview is rebuilt once per creation rather than
     * on each restart.
     */
    private static boolean firstLaunch = true;
    /**
     * Only a new drawer colour or a changed dim level sets this, and onDestroy reads it.
     */
    private boolean colorChanged = false;
    /**
     * The dim dialog is kept here so that onDestroy can cancel it.
     */
    private AlertDialog dialog;
    /**
     * This holds black with the alpha used at the last applyOverlayAlpha call, and the dismiss
     * listener compares that alpha with the saved pref.
     */
    private int overlayColor;
    private double dimPercent;
    private ImageView appsListImage;
    private TextView wallpaperLabel;
    /**
     * This is true when the THEME pref is 0, and it selects the light dialog theme.
     */
    private boolean lightTheme;

    private void notifyThemeChanged() {
        // Changes to the label colour made through optionClr never set colorChanged, so they alone
        // do not trigger a home refresh.
        if (colorChanged)
            AppPrefs.home.refresh();
    }

    private void applyAppsColor(int color) {
        findViewById(R.id.chgoptionclrimgview).setBackgroundColor(color);
        ((TextView) findViewById(R.id.apps_picker)).setTextColor(color);
        ((ImageView) findViewById(R.id.option)).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void setupAlphaSeekBar(View dialogView) {
        wallpaperLabel = (TextView) dialogView.findViewById(R.id.txt_wall);
        SeekBar alphaSeekBar = (SeekBar) dialogView.findViewById(R.id.wall_seekbar);
        // A maximum of 255 makes the progress equal to the overlay's alpha byte.
        alphaSeekBar.setMax(255);
        int savedAlpha = AppPrefs.prefs.getInt("BACKALPHAWALL", 50);
        dimPercent = savedAlpha;
        // Dividing as a double avoids integer truncation to zero. With the default of 50,
        // 50/255*100 is 19.6, which shows as 19%.
        dimPercent = (dimPercent / 255d) * 100d;
        int percent = (int) dimPercent;
        alphaSeekBar.setProgress(savedAlpha);
        wallpaperLabel.setText(getString(R.string.dim_wallpaper) + " " + percent + "%");
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dimPercent = progress;
                dimPercent = (dimPercent / 255d) * 100d;
                int percent = (int) dimPercent;
                wallpaperLabel.setText(getString(R.string.dim_wallpaper) + " " + percent + "%");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pref is written only when the thumb is released, not during a drag, and the
                // preview updates only when the dialog is dismissed.
                AppPrefs.prefs.edit().putInt("BACKALPHAWALL", seekBar.getProgress()).apply();
            }
        });
    }

    private int getSavedStatusHeight() {
        // A saved STATUSHEIGHT takes precedence over the height the system reports.
        return AppPrefs.prefs.getInt("STATUSHEIGHT", getSystemStatusHeight());
    }

    private int getSystemStatusHeight() {
        Resources resources = getResources();
        // This reads the platform dimen by name. If it is missing, the fallback is 24 dp on M and
        // later or 25 dp before that, rounded up: at density 2.625 on M, 24*2.625 = 63 px.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
    }

    private void applyStatusBarInset() {
        // The translucent status flag is added only from KitKat on, so only then must the pager be
        // moved down and status_bar_aug be sized to fill the strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) findViewById(R.id.pager_host).getLayoutParams();
            param.setMargins(0, getSavedStatusHeight(), 0, 0);
            findViewById(R.id.pager_host).setLayoutParams(param);

            param = (RelativeLayout.LayoutParams) findViewById(R.id.status_bar_aug).getLayoutParams();
            param.height = getSavedStatusHeight();
            findViewById(R.id.status_bar_aug).setLayoutParams(param);
        }
    }

    private void updateStatusBarColor() {
        // With ISINVISNAV set (the default), the strip becomes a faint translucent black scrim
        // only for a drawer colour with alpha above 100 and a channel sum above 720. Opaque white
        // (765) shows it, while a light grey of 200,200,200 (600) hides it. Otherwise the strip
        // takes STATUSBARCLR.
        if (AppPrefs.prefs.getBoolean("ISINVISNAV", true)) {
            int drawerColor = AppPrefs.prefs.getInt("DRAWERCLR", Color.WHITE);
            if (Color.alpha(drawerColor) > 100) {
                int channelSum = Color.red(drawerColor) + Color.green(drawerColor) + Color.blue(drawerColor);
                if (channelSum > 720) {
                    findViewById(R.id.status_bar_aug).setVisibility(View.VISIBLE);
                    findViewById(R.id.status_bar_aug).setBackgroundColor(0x20000000);
                } else {
                    findViewById(R.id.status_bar_aug).setVisibility(View.INVISIBLE);
                }
            } else {
                findViewById(R.id.status_bar_aug).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.status_bar_aug).setBackgroundColor(AppPrefs.prefs.getInt("STATUSBARCLR", Color.BLACK));
        }
    }

    private void refreshViews() {
        // bindViews must come first because applyOverlayAlpha uses the appsListImage it caches.
        bindViews();
        applyAppsColorSafely();
        updateStatusBarColor();
    }

    private void openDrawerColorPicker() {
        int defaultColor = AppPrefs.prefs.getInt("DRAWERCLR", Color.WHITE);
        new ColorPickerDialog(this, defaultColor, this).show();
    }

    private void bindViews() {
        appsListImage = (ImageView) findViewById(R.id.activity_apps_listImageView);
        findViewById(R.id.chgtxtclrimgview).setBackgroundColor(AppPrefs.prefs.getInt("DRAWERCLR", Color.WHITE));
    }

    private void applyOverlayAlpha() {
        // The dim is a black background with the saved alpha, and the drawer colour is drawn as
        // the image on top of it. A saved value of 50 gives argb(50,0,0,0).
        overlayColor = Color.argb(AppPrefs.prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0);
        appsListImage.setBackgroundColor(overlayColor);
        appsListImage.setImageDrawable(new ColorDrawable(AppPrefs.prefs.getInt("DRAWERCLR", Color.WHITE)));
    }

    private void applyAppsColorSafely() {
        // An exception is ignored, and if applyOverlayAlpha throws, the label colour is not
        // applied on that call.
        try {
            applyOverlayAlpha();
            applyAppsColor(AppPrefs.prefs.getInt("APPSCOLR", Color.BLACK));
        } catch (Exception e) {
        }
    }

    private void optionClr() {
        int currentColor = AppPrefs.prefs.getInt("APPSCOLR", Color.BLACK);
        ColorWheelDialog colorWheelDialog = new ColorWheelDialog(this, currentColor, new ColorWheelDialog.OnNoAlphaColourPickedListener() {
            @Override
            public void onColourPicked(ColorWheelDialog colorWheelDialog, int color) {
                // The picked label colour is saved and previewed at once, without setting
                // colorChanged.
                AppPrefs.prefs.edit().putInt("APPSCOLR", color).apply();
                applyAppsColor(color);
            }
        });
        colorWheelDialog.show();
    }

    @Override
    public void onColorPicked(@SuppressWarnings("unused") ColorPickerDialog dialog, int color) {
        // Choosing the colour that is already saved returns early, so nothing is marked as
        // changed.
        if (AppPrefs.prefs.getInt("DRAWERCLR", Color.WHITE) == color)
            return;
        colorChanged = true;
        AppPrefs.prefs.edit().putInt("DRAWERCLR", color).apply();
        findViewById(R.id.chgtxtclrimgview).setBackgroundColor(color);
        // Keep the app label colour readable against the new drawer colour
        if (Color.alpha(color) > 100) {
            int channelSum = Color.red(color) + Color.green(color) + Color.blue(color);
            int appsColor = AppPrefs.prefs.getInt("APPSCOLR", Color.BLACK);
            // For a dark drawer (channel sum below 385), near-black labels (below 45) turn white.
            // For a light drawer, near-white labels (above 720) turn black. For example, a drawer
            // of 20,20,60 (100) with black labels (0) switches the labels to white. A drawer with
            // alpha of 100 or less leaves the labels as they are.
            if (channelSum < 385) {
                int appsChannelSum = Color.red(appsColor) + Color.green(appsColor) + Color.blue(appsColor);
                if (appsChannelSum < 45) {
                    AppPrefs.prefs.edit().putInt("APPSCOLR", Color.WHITE).apply();
                }
            } else {
                int appsChannelSum = Color.red(appsColor) + Color.green(appsColor) + Color.blue(appsColor);
                if (appsChannelSum > 720) {
                    AppPrefs.prefs.edit().putInt("APPSCOLR", Color.BLACK).apply();
                }
            }
        }
        // APPSCOLR is read again here, so any label adjustment made above shows in the preview.
        applyAppsColorSafely();
        updateStatusBarColor();
    }

    public void gridbackground(View view) {
        openDrawerColorPicker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The THEME pref is read before setTheme so that the dim dialog can later match the light
        // or dark theme.
        lightTheme = AppPrefs.prefs.getInt("THEME", 0) == 0;
        setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Showing the wallpaper behind a transparent window background lets the dim overlay be
        // judged against the real wallpaper.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.drawer_backgrnd);
        findViewById(R.id.ctrl_host).setBackgroundColor(ThemeUtils.getCurrentBackgroundColor());
        applyStatusBarInset();
        // Setting this flag again here makes the first onStart after each creation rebuild the
        // preview.
        firstLaunch = true;
    }

    @Override
    protected void onDestroy() {
        notifyThemeChanged();
        // The dim dialog is cancelled so that it is not left attached to a finishing activity.
        if (dialog != null)
            dialog.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Later onStart calls, such as a return from another screen, skip the rebuild.
        if (firstLaunch) {
            refreshViews();
        }
        firstLaunch = false;
    }

    public void optionClr(View view) {
        optionClr();
    }

    public void transparency(View view) {
        final int theme = lightTheme ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.transparent_blur, null, false);

        builder.setView(dialogView);
        builder.setNegativeButton(getString(R.string.alert_dia_name_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        dialog = builder.create();

        // The seek bar is wired up after the dialog is created but before it is shown.
        setupAlphaSeekBar(dialogView);
        dialog.show();
        // Both the OK button, which cancels the dialog, and the back key lead to this listener.
        // For example, if the overlay was built with alpha 50 and the thumb was released at 120,
        // the saved 120 differs from 50, so the change is marked and the overlay is redrawn.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                int savedAlpha = AppPrefs.prefs.getInt("BACKALPHAWALL", 50);
                if (savedAlpha == Color.alpha(overlayColor))
                    return;
                colorChanged = true;
                applyOverlayAlpha();
            }
        });
    }
}
