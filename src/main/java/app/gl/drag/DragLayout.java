/*
 * Lays out one home-screen page as a RelativeLayout grid and fills it from the drag_drop_table
 * SQLite rows whose pageid equals the view's tag. Call setup first: it stores the DragController
 * and DragCallback, reads the page id, opens the database, then runs loadSettings, loadAnimations
 * and loadItems in that order. Each row is sent by className to a folder, widget, shortcut or app
 * binder. The binder builds a view placed by margins of column times cellWidth and row times
 * cellHeight, tags it with its ItemInfo and registers it with the controller under pageIndex.
 * Touch, click and long-click listeners forward to the callback, and placeItem moves views to
 * their lastColumn and lastRow while dragging.
 */
package app.gl.drag;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import g.app.gl.home.AppPrefs;
import g.app.gl.home.ContactEntry;
import g.app.gl.home.DragDropIconCache;
import g.app.gl.home.HomeActivity;
import g.app.gl.home.R;
import g.app.gl.home.WidgetHostView;

public class DragLayout extends RelativeLayout {

	private PackageManager packageManager;
	private int columnCount;
	private int iconSize;
	private int rowCount;
	private int textSize;
	private int textColor;
	private int cellWidth;
	private int cellHeight;
	private Animation touchAnim;
	private Animation dropAnim;
	private Context context;
	private DragController controller;
	private DragCallback callback;
	/**
	 * pageIndex is the constructor's position and keys every controller call; pageId is the
	 * constructor's id, read back from the tag in setup, and filters database rows.
	 */
	private int pageIndex, pageId;
	private int paddingPx;
	private SQLiteDatabase db;
	/**
	 * One LayoutParams object is shared by every icon holder on the page. It is sized from the
	 * first item inflated and cleared in loadItems, so a new iconSize takes effect on the next
	 * load.
	 */
	private ViewGroup.LayoutParams iconParams = null;

	public DragLayout(Context context, int id, int position) {
		super(context);
		this.context = context;
		this.setTag(id);
		pageIndex = position;
		// 5 dp in pixels, for example 10 px at density 2; togglePadding uses it as the widget
		// padding.
		paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
	}

	/**
	 * Returns null when the bytes do not form a bitmap or decoding throws, including for a null
	 * array, so callers only have to test the result for null.
	 */
	private Drawable decodeIcon(byte[] iconBytes) {
		try {
			Bitmap b = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			if (b == null) return null;
			return new BitmapDrawable(context.getResources(), b);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Inflates an icon cell at the item's grid position; with cellWidth 70 and cellHeight 70, row
	 * 2 and column 1 give topMargin 140 and leftMargin 70. Links the view and the ItemInfo both
	 * ways, then registers the item with the controller.
	 */
	private void addItemView(final ItemInfo itemInfo, String title) {
		final View view = LayoutInflater.from(this.context).inflate(R.layout.list_item, null, false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
		params.topMargin = cellHeight * itemInfo.row;
		params.leftMargin = cellWidth * itemInfo.column;

		addView(view, params);

		View iconHolder = view.findViewById(R.id.item_app_icon_count_holder);

		if (iconParams == null) {
			iconParams = iconHolder.getLayoutParams();
			iconParams.height = iconSize;
			iconParams.width = iconSize;
		}
		iconHolder.setLayoutParams(iconParams);

		ImageView icon = (ImageView)iconHolder.findViewById(R.id.item_app_icon);
		icon.setImageDrawable(itemInfo.icon);

		TextView text = (TextView)view.findViewById(R.id.item_app_label);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text.setTextColor(textColor);
		text.setText(title);

		view.setTag(itemInfo);

		view.setOnTouchListener(new ItemTouchListener());
		view.setOnClickListener(new ItemClickListener());
		view.setOnLongClickListener(new LongClickListener());
		itemInfo.view = view;
		controller.addEntry(itemInfo, false, pageIndex);
	}

	/**
	 * Runs only when the ICONPACK preference is on and a pack is loaded. It passes the item
	 * through a temporary ContactEntry and keeps the current icon if the pack supplies none.
	 */
	private void applyIconPack(ItemInfo itemInfo, boolean isHidden) {
		if (!AppPrefs.prefs.getBoolean("ICONPACK", false)) return;
		if (AppPrefs.iconPack == null) return;
		ContactEntry temp = new ContactEntry();
		temp.iconAlt = itemInfo.icon;
		temp.hidden = isHidden;
		temp.number = itemInfo.packageName;
		temp.source = itemInfo.className;
		AppPrefs.iconPack.applyIcon(temp, false);
		if (temp.icon != null) itemInfo.icon = temp.icon;
	}

	/**
	 * Moves the margins linearly from the old to the new position over 200 ms. For example, with
	 * oldLeft 0 and left 140, leftMargin is 70 halfway through.
	 */
	private void animateMove(final boolean finished, final View view, final RelativeLayout.LayoutParams params, final int oldLeft, final int oldTop, final int left, final int top) {
		final int deltaX = left - oldLeft;
		final int deltaY = top - oldTop;

		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(float time, Transformation transformation) {
				params.topMargin = oldTop + (int) (deltaY * time);
				params.leftMargin = oldLeft + (int) (deltaX * time);
				view.setLayoutParams(params);
			}
		};

		animation.setDuration(200);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The drop animation plays only for the current item, while a drag is still
				// active, and only if the margins ended exactly at this call's target.
				if (finished) {
					if (controller.isActive() && params.leftMargin == left && params.topMargin == top)
						view.startAnimation(DragLayout.this.dropAnim);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		view.startAnimation(animation);
	}

	/**
	 * Reads grid and text settings with their defaults; a cell is cellWidth wide and icon plus
	 * text height tall, for example 50 + 20 = 70 px.
	 */
	private void loadSettings() {
		rowCount = AppPrefs.prefs.getInt("HOMEROWNO", 5);
		columnCount = AppPrefs.prefs.getInt("HOMECOLUMNNO", 4);
		iconSize = AppPrefs.prefs.getInt("HOMEIMGHEIGHT", 50);
		textSize = AppPrefs.prefs.getInt("HOMETXTSIZE", 10);
		textColor = AppPrefs.prefs.getInt("HOMETXTCLR", Color.WHITE);
		cellWidth = AppPrefs.prefs.getInt("HOMETXTWIDTH", 70);
		cellHeight = iconSize + AppPrefs.prefs.getInt("HOMETXTHEIGHT", 20);

	}

	/**
	 * Creates the table if it is missing, then chains into settings, animations and items. Items
	 * need columnCount, rowCount and the cell sizes already loaded.
	 */
	private void openDatabase() {
		db = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");

		loadSettings();
		loadAnimations();
	}

	/**
	 * Also triggers loadItems, which is how reload rebuilds the page's views.
	 */
	private void loadAnimations() {
		touchAnim = AnimationUtils.loadAnimation(this.context, R.anim.touch_anim);
		dropAnim = AnimationUtils.loadAnimation(this.context, R.anim.draged_anim);
		loadItems();
	}

	/**
	 * Columns are read by index in CREATE TABLE order. Rows that fall outside the current grid are
	 * skipped but stay in the database. The last and original positions start at the stored cell.
	 * packageManager is cached only for the length of one load.
	 */
	private void loadItems() {
		Cursor cursor = db.rawQuery("SELECT * FROM drag_drop_table WHERE pageid=" + pageId, null);
		if (cursor.getCount() < 1) {
			cursor.close();
			return;
		}
		iconParams = null;
		while (cursor.moveToNext()) {
			ItemInfo info = new ItemInfo();
			info.id = cursor.getInt(0);
			info.pageId = cursor.getInt(1);
			info.column = cursor.getInt(2);
			info.row = cursor.getInt(3);
			if (info.column >= columnCount || info.row >= rowCount) continue;
			info.lastColumn = info.column;
			info.lastRow = info.row;
			info.originalColumn = info.column;
			info.originalRow = info.row;
			info.spanX = cursor.getInt(4);
			info.spanY = cursor.getInt(5);
			info.packageName = cursor.getString(6);
			info.className = cursor.getString(7);
			info.label = cursor.getString(8);
			info.customIconBytes = cursor.getBlob(9);
			info.iconBytes = cursor.getBlob(10);
			info.intentUri = cursor.getString(11);
			// className prefix "!" marks a widget, "+" a shortcut
			if (info.className.equals("g.glauncher.folder"))
				bindFolder(info);
			else if (info.className.startsWith("!")) {
				info.widgetId = cursor.getInt(12);
				bindWidget(info);
			}
			else if (info.className.startsWith("+"))
				bindShortcut(info);
			else
				bindApp(info);
		}
		cursor.close();
		packageManager = null;
	}

	/**
	 * A custom icon takes priority over the cached folder icon. If neither gives an icon, the row
	 * is deleted from the database and no view is added.
	 */
	private void bindFolder(ItemInfo info) {
		if (info.customIconBytes != null && info.customIconBytes.length > 0)
			info.icon = decodeIcon(info.customIconBytes);
		else {
			info.icon = (new DragDropIconCache()).getFolderIcon(info.packageName, getContext()).icon;
		}
		if (info.icon == null) {
			DragDropDatabase.discardItem(info);
			return;
		}
		addItemView(info, info.label);
	}

	/**
	 * Needs a matching entry from HomeActivity; with none, it returns without adding a view or
	 * deleting the row. Icon order is custom bytes first, then the entry's alternate icon plus the
	 * icon pack when the package is customized and the class matches, then the default icon.
	 */
	private void bindApp(ItemInfo info) {
		ContactEntry defaultEntry = HomeActivity.findMatchingItem(info.packageName, info.className);
		if (defaultEntry == null) return;
		String label = info.label;
		if (info.customIconBytes != null && info.customIconBytes.length > 0)
			info.icon = decodeIcon(info.customIconBytes);
		else if (DragDropDatabase.isCustomized(info.packageName) && info.className.equals(defaultEntry.source)) {
			info.icon = defaultEntry.iconAlt;
			applyIconPack(info, defaultEntry.hidden);
		}
		else
			info.icon = defaultEntry.icon;
		// A null label or the marker "[!]" falls back to the entry's label.
		if (info.label == null || info.label.equals("[!]"))
			label = defaultEntry.label;
		if (packageManager == null)
			packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(info.packageName);
		// A package with no launch intent has its row discarded; otherwise the intent is pointed
		// at the stored class.
		if (intent == null) {
			DragDropDatabase.discardItem(info);
			return;
		}
		intent.setComponent(new ComponentName(info.packageName, info.className));
		info.intent = intent;
		addItemView(info, label);
	}

	/**
	 * Custom bytes take priority over the stored icon bytes. An undecodable icon or an intent URI
	 * that cannot be parsed discards the row.
	 */
	private void bindShortcut(ItemInfo info) {
		if (info.customIconBytes != null && info.customIconBytes.length > 0)
			info.icon = decodeIcon(info.customIconBytes);
		else
			info.icon = decodeIcon(info.iconBytes);
		if (info.icon == null) {
			DragDropDatabase.discardItem(info);
			return;
		}
		try {
			info.intent = Intent.parseUri(info.intentUri, 0);
		}
		catch (Exception ex) {
			DragDropDatabase.discardItem(info);
			return;
		}
		addItemView(info, info.label);
	}

	/**
	 * First clips the span to the grid and saves the clipped size; with 4 columns, column 3 and
	 * spanX 2, spanX becomes 1. Both branches register the item with the controller at the end.
	 */
	private void bindWidget(ItemInfo info) {
		boolean isUpdated = false;
		if (info.column + info.spanX > columnCount) {
			isUpdated = true;
			info.spanX = columnCount - info.column;
		}
		if (info.row + info.spanY > rowCount) {
			isUpdated = true;
			info.spanY = rowCount - info.row;
		}
		if (isUpdated) DragDropDatabase.updateItem(info);
		// Shows a placeholder for a hidden package unless the user is the owner or the
		// HIDEDSHOWWIDGET preference is on. The placeholder has no click listener, and its long
		// click starts a drag with showHidden set.
		if (HomeActivity.isHiddenPackage(info.packageName) && !AppPrefs.isOwner && !AppPrefs.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
			View pinnedView = LayoutInflater.from(this.context).inflate(R.layout.widget_hided, null, false);
			pinnedView.findViewById(R.id.widget_hided_img).setVisibility(View.VISIBLE);
			int widgetWidth = cellWidth * info.spanX;
			int widgetHeight = cellHeight * info.spanY;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
			params.topMargin = cellHeight * info.row;
			params.leftMargin = cellWidth * info.column;

			addView(pinnedView, params);
			info.view = pinnedView;
			pinnedView.setTag(info);
			pinnedView.setOnLongClickListener(new LongClickListener(true));
		}
		else {
			AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(this.context).getAppWidgetInfo(info.widgetId);
			WidgetHostView widgetView = (WidgetHostView) AppPrefs.widgetHost.createView(this.context, info.widgetId, widgetInfo);
			widgetView.setAppWidget(info.widgetId, widgetInfo);
			widgetView.setPadding(0, 0, 0, 0);
			int widthCell = cellWidth * info.spanX;
			int heightCell = cellHeight * info.spanY;
			widgetView.setMinimumHeight(heightCell);
			widgetView.setMinimumWidth(widthCell);
			// Min and max size are both the exact cell area, in dp, so the widget gets a fixed size.
			float density = getResources().getDisplayMetrics().density;
			widgetView.updateAppWidgetSize(null, (int) (widthCell / density), (int) (heightCell / density), (int) (widthCell / density), (int) (heightCell / density));
			widgetView.setLayoutParams(new RelativeLayout.LayoutParams(widthCell, heightCell));
			// The widget view is wrapped in a WidgetHost container that takes the grid margins and
			// the saved padding for that widget id.
			final WidgetHost host = (WidgetHost)LayoutInflater.from(this.context).inflate(R.layout.widgets, null, false);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthCell, heightCell);
			params.topMargin = cellHeight * info.row;
			params.leftMargin = cellWidth * info.column;
			addView(host, params);
			host.addView(widgetView);
			int padding = AppPrefs.prefs.getInt("WIDGETPADDING" + info.widgetId, 0);
			host.setPadding(padding, padding, padding, padding);
			info.view = host;
			host.setTag(info);
			// A click listener is attached only when the widget id has no provider info.
			if (widgetInfo == null) {
				host.setOnClickListener(new WidgetClickListener());
			}
			host.setOnLongClickListener(new LongClickListener());
		}
		controller.addEntry(info, false, pageIndex);
	}

	/**
	 * removeAllViews also resets the controller's entries for this page, so items are registered
	 * again as they are reloaded.
	 */
	public void reload() {
		loadSettings();
		this.removeAllViews();
		loadAnimations();
	}

	/**
	 * Must run before any other public method, because controller, callback and db are null until
	 * then.
	 */
	public void setup(DragController controller, DragCallback callback) {
		this.controller = controller;
		this.callback = callback;
		this.pageId = (Integer) this.getTag();
		openDatabase();
	}

	/**
	 * Removes the view and the controller entry but keeps the database row; moveItem then rebinds
	 * the item at its current fields.
	 */
	public void removeItem(ItemInfo info) {
		controller.removeEntry(info, false, pageIndex);
		super.removeView(info.view);
	}

	/**
	 * Computes the target cell from lastColumn and lastRow. The animated path starts from the
	 * current margins. The direct path clears any running animation first, so the animation cannot
	 * overwrite the new margins.
	 */
	public void placeItem(ItemInfo info, boolean animate, boolean isCurrent) {
		int left = cellWidth * info.lastColumn;
		int top = cellHeight * info.lastRow;
		View itemView = info.view;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.getLayoutParams();

		if (animate) animateMove(isCurrent, itemView, params, params.leftMargin, params.topMargin, left, top);
		else {
			itemView.clearAnimation();
			params.topMargin = top;
			params.leftMargin = left;
			itemView.setLayoutParams(params);
		}
	}

	/**
	 * Rereads settings and lets the controller lay out the page again without rebuilding the
	 * views.
	 */
	public void refresh() {
		loadSettings();
		controller.layoutPage(pageIndex);
	}

	public void moveItem(ItemInfo info) {
		removeItem(info);
		rebindItem(info);
	}

	/**
	 * Unlike removeItem, this also deletes the item's database row.
	 */
	public void deleteItem(ItemInfo info) {
		DragDropDatabase.discardItem(info);
		controller.removeEntry(info, false, pageIndex);
		super.removeView(info.view);
	}

	/**
	 * Uses the same dispatch as loadItems. Widgets keep the widgetId already on the ItemInfo, and
	 * the package manager cached by bindApp is dropped afterwards.
	 */
	public void rebindItem(ItemInfo info) {
		if (info.className.equals("g.glauncher.folder"))
			bindFolder(info);
		else if (info.className.startsWith("!"))
			bindWidget(info);
		else if (info.className.startsWith("+"))
			bindShortcut(info);
		else {
			bindApp(info);
			packageManager = null;
		}
	}

	/**
	 * Switches between no padding and paddingPx, judged by the top padding, and saves the choice
	 * under the widget's id so bindWidget restores it.
	 */
	public void togglePadding(ItemInfo info) {
		ViewGroup host = (ViewGroup) info.view;
		int padding = host.getPaddingTop() == 0 ? paddingPx : 0;
		host.setPadding(padding, padding, padding, padding);
		AppPrefs.prefs.edit().putInt("WIDGETPADDING" + info.widgetId, padding).apply();
	}

	/**
	 * Frees the widget id in the host and drops its padding preference before deleting the item.
	 */
	public void removeWidget(ItemInfo info) {
		if (info == null) return;
		AppPrefs.widgetHost.deleteAppWidgetId(info.widgetId);
		AppPrefs.prefs.edit().remove("WIDGETPADDING" + info.widgetId).apply();
		deleteItem(info);
		super.removeView(info.view);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reopens only a database that setup opened and a detach closed.
		if (db != null && !db.isOpen())
			db = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		db.close();
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		controller.resetEntries(false, pageIndex);
	}

	@Override
	public void removeView(View view) {
		ItemInfo tag = (ItemInfo) view.getTag();
		if (tag == null) return;
		deleteItem(tag);
	}

	private class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			ItemInfo itemInfo = (ItemInfo) view.getTag();
			callback.onHomeItemClick(itemInfo);
		}
	}

	private class ItemTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				view.startAnimation(touchAnim);
			// Returning false leaves the event unconsumed, so click and long-click still fire
			// after the touch animation starts.
			return false;
		}
	}

	private class WidgetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			callback.onWidgetClick((ItemInfo) view.getTag());
		}
	}

	/**
	 * showHidden is true only for hidden-widget placeholders. onLongClick marks the item as the
	 * controller's current item before telling the callback, and returns true to consume the
	 * event.
	 */
	private class LongClickListener implements View.OnLongClickListener {

		private boolean showHidden = false;
		LongClickListener() {
			showHidden = false;
		}

		LongClickListener(boolean showHidden) {
			this.showHidden = showHidden;
		}

		@Override
		public boolean onLongClick(View view) {
			controller.setCurrentItem((ItemInfo)view.getTag());
			callback.onItemDragStart(view, showHidden);
			return true;
		}
	}
}
