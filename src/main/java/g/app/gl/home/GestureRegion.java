/*
 * Lets the user choose the screen area in which home gestures are detected: a position (top,
 * bottom or fill), a vertical size, a horizontal size and a home-only switch. Each button's tag
 * string is also the stored preference value. Each click handler copies its view's tag into a
 * field, clears the highlight of the other buttons in that group and calls updatePadding.
 * updatePadding turns the choice into padding on the drag view host and then highlights the
 * selected buttons. Settings load on the first layout pass, and onStop commits them and notifies
 * the home only when they differ from what is stored.
 */
package g.app.gl.home;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import g.app.gl.al.custom.MySwitch;

public class GestureRegion extends Activity {
    /**
     * These hold tag strings such as "fill" or "smallVertical". They serve as preference values
     * and as lookup tags for findViewWithTag in refreshView.
     */
    private String position;
    private String verticalSize;
    private String horizontalSize;
    private TextView topButton;
    private TextView bottomButton;
    private TextView fillButton;
    private TextView noneVerticalButton;
    private TextView smallVerticalButton;
    private TextView mediumVerticalButton;
    private TextView largeVerticalButton;
    private TextView noneHorizontalButton;
    private TextView smallHorizontalButton;
    private TextView mediumHorizontalButton;
    private ViewGroup dragViewHost;
    private ViewGroup host;
    /**
     * The visible size of dragViewHost, measured in loadSettings. All padding is computed from it
     * in eighths.
     */
    private int viewHeight, viewWidth;
    private MySwitch homeOnlySwitch;
    private int paddingTop, paddingBottom, paddingLeft, paddingRight;

    /**
     * Only the noneHorizontal button is dimmed and disabled, and its highlight is cleared in both
     * cases. The small and medium horizontal buttons stay usable in every position.
     */
    private void setHorizontalEnabled(boolean enabled) {
        noneHorizontalButton.setBackground(null);
        float alpha;
        if (enabled) alpha = 1f;
        else alpha = 0.5f;
        noneHorizontalButton.setAlpha(alpha);
        noneHorizontalButton.setEnabled(enabled);
    }

    /**
     * Uses the same defaults as loadSettings, so a preference that was never written compares
     * equal to the value shown.
     */
    private boolean hasUnsavedChanges() {
        return (!(AppPrefs.prefs.getString("HOMEGESPOSITION", "fill").equals(position))
                || !(AppPrefs.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical").equals(verticalSize))
                || !(AppPrefs.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal").equals(horizontalSize))
                || !(AppPrefs.prefs.getBoolean("HOMEGESONMAINHONLY", false) == homeOnlySwitch.isChecked()));
    }

    /**
     * commit writes synchronously, so the values are stored before onStop notifies the home.
     */
    private void saveSettings() {
        AppPrefs.prefs
                .edit()
                .putString("HOMEGESPOSITION", position)
                .putString("HOMEGESVERTICALSIZE", verticalSize)
                .putString("HOMEGESHORIZONTALSIZE",
                        horizontalSize)
                .putBoolean("HOMEGESONMAINHONLY",
                        homeOnlySwitch.isChecked())
                .commit();
    }

    /**
     * Unlike the horizontal version, this dims the whole vertical panel and disables all four of
     * its buttons. It is used for top and bottom, where updatePadding ignores verticalSize.
     */
    private void setVerticalEnabled(boolean enabled) {
        findViewById(R.id.control_vertical_size).setEnabled(enabled);
        float alpha;
        if (enabled) alpha = 1;
        else alpha = 0.5f;
        findViewById(R.id.control_vertical_size).setAlpha(alpha);
        noneVerticalButton.setEnabled(enabled);
        smallVerticalButton.setEnabled(enabled);
        mediumVerticalButton.setEnabled(enabled);
        largeVerticalButton.setEnabled(enabled);
    }

    /**
     * Called from the first global layout callback, so the host already has a size on screen. The
     * button fields stay null until this runs, and the click handlers rely on them.
     */
    private void loadSettings() {
        Rect r = new Rect();
        dragViewHost.getGlobalVisibleRect(r);
        viewHeight = r.height();
        viewWidth = r.width();
        position = AppPrefs.prefs.getString("HOMEGESPOSITION", "fill");
        verticalSize = AppPrefs.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical");
        horizontalSize = AppPrefs.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal");
        topButton = (TextView) host.findViewWithTag("top");
        bottomButton = (TextView) host.findViewWithTag("bottom");
        fillButton = (TextView) host.findViewWithTag("fill");
        noneVerticalButton = (TextView) host.findViewWithTag("noneVertical");
        smallVerticalButton = (TextView) host.findViewWithTag("smallVertical");
        mediumVerticalButton = (TextView) host.findViewWithTag("mediumVertical");
        largeVerticalButton = (TextView) host.findViewWithTag("largeVertical");
        noneHorizontalButton = (TextView) host.findViewWithTag("noneHorizontal");
        smallHorizontalButton = (TextView) host.findViewWithTag("smallHorizontal");
        mediumHorizontalButton = (TextView) host.findViewWithTag("mediumHorizontal");
        homeOnlySwitch = (MySwitch) findViewById(R.id.gesture_on_home_only);
        homeOnlySwitch.setChecked(AppPrefs.prefs.getBoolean("HOMEGESONMAINHONLY", false));
        // Non-fill positions disable the vertical panel. Fill disables only the horizontal "none"
        // choice.
        if (!(position.equals("fill"))) {
            setVerticalEnabled(false);
        } else {
            setHorizontalEnabled(false);
        }
        updatePadding();
    }

    // Pads the drag view host so that only the selected gesture region stays uncovered
    private void updatePadding() {
        // Example: a width of 800 gives 100 on each side for small and 200 for the default branch,
        // which covers mediumHorizontal and any other value.
        switch (horizontalSize) {
            case "noneHorizontal":
                paddingLeft = paddingRight = 0;
                break;
            case "smallHorizontal":
                paddingLeft = paddingRight = viewWidth / 8;
                break;
            default:
                paddingLeft = paddingRight = viewWidth / 8 * 2;
                break;
        }
        // Top and bottom pad the opposite half, so a height of 1600 gives 800. Fill uses
        // verticalSize: with 1600 that is 0, 200, 400 or 600 on both edges. The division happens
        // before the multiply, so 1605 also yields 200, 400 and 600.
        switch (position) {
            case "top":
                paddingTop = 0;
                paddingBottom = viewHeight / 2;
                break;
            case "bottom":
                paddingTop = viewHeight / 2;
                paddingBottom = 0;
                break;
            default:
                switch (verticalSize) {
                    case "noneVertical":
                        paddingTop = paddingBottom = 0;
                        break;
                    case "smallVertical":
                        paddingTop = paddingBottom = viewHeight / 8;
                        break;
                    case "mediumVertical":
                        paddingTop = paddingBottom = viewHeight / 8 * 2;
                        break;
                    default:
                        paddingTop = paddingBottom = viewHeight / 8 * 3;
                        break;
                }
                break;
        }
        refreshView();
    }

    /**
     * Only adds the highlight to the three selected tags. Removing the highlight from the others
     * is done by the click handlers before they call updatePadding.
     */
    private void refreshView() {
        host.findViewWithTag(verticalSize).setBackgroundResource(
                R.drawable.checker_alternate);
        host.findViewWithTag(horizontalSize).setBackgroundResource(
                R.drawable.checker_alternate);
        host.findViewWithTag(position).setBackgroundResource(
                R.drawable.checker_alternate);
        dragViewHost.setPadding(paddingLeft, paddingTop, paddingRight,
                paddingBottom);
    }

    /**
     * Bottom allows the horizontal "none" choice again and disables the vertical panel, because
     * the vertical size no longer affects padding.
     */
    public void bottomPosition(View view) {
        position = (String) view.getTag();
        topButton.setBackground(null);
        fillButton.setBackground(null);
        setHorizontalEnabled(true);
        setVerticalEnabled(false);
        updatePadding();
    }

    public void fillPosition(View view) {
        position = (String) view.getTag();
        bottomButton.setBackground(null);
        topButton.setBackground(null);
        setVerticalEnabled(true);
        setHorizontalEnabled(false);
        // Fill does not allow "none" horizontally, so that choice becomes small. Its highlight was
        // already cleared by setHorizontalEnabled(false).
        if (horizontalSize.equals("noneHorizontal"))
            horizontalSize = "smallHorizontal";
        updatePadding();
    }

    /**
     * Only flips the switch. The value is saved in onStop together with the rest.
     */
    public void gestureOnHomeOnly(View view) {
        homeOnlySwitch.setChecked(!homeOnlySwitch.isChecked());
    }

    /**
     * Each size handler follows the same steps: store the tag, clear the other buttons in the
     * group, then let updatePadding highlight the chosen one and resize the region.
     */
    public void largeVertical(View view) {
        verticalSize = (String) view.getTag();
        smallVerticalButton.setBackground(null);
        mediumVerticalButton.setBackground(null);
        noneVerticalButton.setBackground(null);
        updatePadding();
    }

    public void mediumHorizontal(View view) {
        horizontalSize = (String) view.getTag();
        smallHorizontalButton.setBackground(null);
        noneHorizontalButton.setBackground(null);
        updatePadding();
    }

    public void mediumVertical(View view) {
        verticalSize = (String) view.getTag();
        smallVerticalButton.setBackground(null);
        noneVerticalButton.setBackground(null);
        largeVerticalButton.setBackground(null);
        updatePadding();
    }

    public void noneHorizontal(View view) {
        horizontalSize = (String) view.getTag();
        smallHorizontalButton.setBackground(null);
        mediumHorizontalButton.setBackground(null);
        updatePadding();
    }

    public void noneVertical(View view) {
        verticalSize = (String) view.getTag();
        smallVerticalButton.setBackground(null);
        mediumVerticalButton.setBackground(null);
        largeVerticalButton.setBackground(null);
        updatePadding();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(ThemeUtils.getThemeResource());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gesture_region);
        dragViewHost = (ViewGroup) findViewById(R.id.drag_view_host);
        host = (ViewGroup) findViewById(R.id.host);

        findViewById(R.id.control_position).setBackgroundResource(ThemeUtils.getPanelBackground());
        findViewById(R.id.control_vertical_size).setBackgroundResource(ThemeUtils.getPanelBackground());
        findViewById(R.id.control_horizontal_size).setBackgroundResource(ThemeUtils.getPanelBackground());

        // Runs loadSettings on the first layout pass only and then unregisters. Otherwise every
        // later layout would reload the stored values over the user's unsaved choices.
        dragViewHost.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        loadSettings();
                        dragViewHost.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Override
    protected void onStop() {
        // Saving and the home notification happen only when a value differs from the stored one,
        // and both run before super.onStop.
        if (hasUnsavedChanges()) {
            saveSettings();
            AppPrefs.home.onGestureRegionChanged();
        }
        super.onStop();
    }

    public void smallHorizontal(View view) {
        horizontalSize = (String) view.getTag();
        mediumHorizontalButton.setBackground(null);
        noneHorizontalButton.setBackground(null);
        updatePadding();
    }

    public void smallVertical(View view) {
        verticalSize = (String) view.getTag();
        noneVerticalButton.setBackground(null);
        mediumVerticalButton.setBackground(null);
        largeVerticalButton.setBackground(null);
        updatePadding();
    }

    /**
     * Mirrors bottomPosition with the uncovered half at the top.
     */
    public void topPosition(View view) {
        position = (String) view.getTag();
        bottomButton.setBackground(null);
        fillButton.setBackground(null);
        setHorizontalEnabled(true);
        setVerticalEnabled(false);
        updatePadding();
    }
}
