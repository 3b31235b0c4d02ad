package app.gl.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import g.app.gl.home.AppPrefs;

/**
 * The dock: holds the dock's items and draws the background that the DOCKBK settings describe.
 */
public class DockLayout extends RelativeLayout {

	/** A dock item as the IconPlacer keeps it. */
	public static class ItemEntry {
		public ItemInfo item;
	}

	private final GradientDrawable background = new GradientDrawable();
	private int marginLeft, marginTop, marginRight, marginBottom;
	/** Off, the background stops above the navigation bar, which the dock reaches down behind. */
	private boolean behindNavBar;
	private DragDropLayout items;

	public DockLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default, and the background would never be drawn without this.
		setWillNotDraw(false);
	}

	/** Loads the dock's items (page id -1), which sit above the navigation bar that the dock reaches down behind. */
	public void load(DragController controller, DragCallback callback) {
		items = new DragDropLayout(getContext());
		// The dock reaches down behind the navigation bar. The bottom padding keeps the items
		// above that bar: DOCKHEIGHT 100 and NAVHEIGHT 48 give a height of 148 px with the items
		// in the top 100.
		getLayoutParams().height = AppPrefs.prefs.getInt("DOCKHEIGHT", 0) + AppPrefs.prefs.getInt("NAVHEIGHT", 0);
		setPadding(0, 0, 0, AppPrefs.prefs.getInt("NAVHEIGHT", 0));
		addView(items, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		items.init(controller, callback);
		updateDock(false);
	}

	/**
	 * Reads the DOCKBK settings again and redraws the background; with reloadItems the items are
	 * loaded again too.
	 */
	public void updateDock(boolean reloadItems) {
		int radiusLT = AppPrefs.prefs.getInt("DOCKBKlefttop", 0), radiusRT = AppPrefs.prefs.getInt("DOCKBKrighttop", 0);
		int radiusRB = AppPrefs.prefs.getInt("DOCKBKrightbottom", 0), radiusLB = AppPrefs.prefs.getInt("DOCKBKleftbottom", 0);
		// GradientDrawable takes an x and a y radius per corner, in the order top-left, top-right,
		// bottom-right, bottom-left.
		background.setCornerRadii(new float[]{radiusLT, radiusLT, radiusRT, radiusRT, radiusRB, radiusRB, radiusLB, radiusLB});
		background.setColor(AppPrefs.prefs.getInt("DOCKBKbkclr", 0x10FFFFFF));
		background.setStroke(AppPrefs.prefs.getInt("DOCKBKstrokesize", 0), AppPrefs.prefs.getInt("DOCKBKstrokeclr", 0x10FFFFFF));
		// Each margin that is on is 5 dp, for example 10 px at density 2.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		marginLeft = AppPrefs.prefs.getBoolean("DOCKBKmleft", false) ? margin : 0;
		marginTop = AppPrefs.prefs.getBoolean("DOCKBKmtop", false) ? margin : 0;
		marginRight = AppPrefs.prefs.getBoolean("DOCKBKmright", false) ? margin : 0;
		marginBottom = AppPrefs.prefs.getBoolean("DOCKBKmbottom", false) ? margin : 0;
		behindNavBar = AppPrefs.prefs.getBoolean("DOCKBKdrawnavbar", true);
		// load must have run first, since items is set only there.
		if (reloadItems)
			items.reload();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With behindNavBar off, the bottom padding (the navigation bar height) is cut from the
		// background.
		background.setBounds(marginLeft, marginTop, getWidth() - marginRight, getHeight() - marginBottom - (behindNavBar ? 0 : getPaddingBottom()));
		background.draw(canvas);
	}
}
