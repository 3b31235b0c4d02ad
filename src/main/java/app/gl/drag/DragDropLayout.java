/*
 * Builds a single-row grid of saved home items for one page from the drag_drop_table rows whose
 * pageid equals this view's tag. init stores the drag controller and callback, reads the page id
 * from the tag, then runs openDatabase, loadDimensions, loadAnimations and loadItems in that
 * order. Each row goes by its class name to the folder, widget, shortcut or app builder. Each
 * builder resolves an icon and an intent, drops rows it cannot build, places the view by margins
 * of whole cells and registers it with the DragController under the page id. Item listeners pass
 * clicks and drags to the DragCallback.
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

public class DragDropLayout extends RelativeLayout {
	private Context context;
	private SQLiteDatabase database;
	private int pageId;
	private Animation touchAnimation, dragAnimation;
	private int maxColumns, maxRows, cellWidth, cellHeight, iconSize, labelTextSize,
				labelColor, widgetPadding;
	private PackageManager packageManager;
	private DragController controller;
	private DragCallback listener;
	/**
	 * One LayoutParams object shared by every icon holder; loadItems clears it so the first item
	 * inflated afterwards captures it and sizes it to the current iconSize.
	 */
	private ViewGroup.LayoutParams iconParams=null;
	
	public DragDropLayout(Context con) {
		super(con);
		context=con;
		// The page id defaults to -1; init casts the tag to Integer, so the real page id must be
		// set as the tag before init is called.
		setTag(-1);
		// 5dp in pixels, the padding toggleWidgetPadding turns on; at density 2 this is 10 pixels.
		widgetPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
	}
	
	/**
	 * Returns null when the bytes do not decode or decoding throws; a null array throws at
	 * b.length, is caught and also gives null, and callers treat null as a failed icon.
	 */
	private Drawable decodeIcon(byte[] b){
		Drawable icon;
		 try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			if(bitmap==null) return null;
			icon=new BitmapDrawable(context.getResources(),bitmap);
		} catch (Exception e) {
			return null;
		}
		return icon;
	}
	
	/**
	 * Places the item by absolute margins of whole cells: with cellWidth 70, column 2 gives
	 * leftMargin 140.
	 */
	private void addItemView(ItemInfo item,String label){
		View iconView=LayoutInflater.from(context).inflate(R.layout.list_item,null,false);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
    	params.topMargin=cellHeight*item.row;
    	params.leftMargin=cellWidth*item.column;
    	addView(iconView, params);
    	
    	View iconHolder=iconView.findViewById(R.id.item_app_icon_count_holder);
		if(iconParams==null) {
			iconParams=iconHolder.getLayoutParams();
			iconParams.height=iconSize;
			iconParams.width=iconSize;
		}
		iconHolder.setLayoutParams(iconParams);
		
		((ImageView)iconHolder.findViewById(R.id.item_app_icon)).setImageDrawable(item.icon);
    	TextView labelView=(TextView)iconView.findViewById(R.id.item_app_label);
    	labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelTextSize);
    	labelView.setTextColor(labelColor);
    	labelView.setText(label);
    	
    	// The tag carries the ItemInfo back to the listeners, removeView and the controller.
    	iconView.setTag(item);
    	iconView.setOnTouchListener(new ItemTouchListener());
		iconView.setOnClickListener(new ItemClickListener());
		iconView.setOnLongClickListener(new ItemLongClickListener());
		item.view=iconView;
    	controller.addEntry(item, true, pageId);
	}
	
	/**
	 * Applies the icon pack only when the ICONPACK setting is on and a pack is loaded; the package
	 * goes in number and the class in source, and the current icon is kept if the pack returns
	 * none.
	 */
	private void loadIconPackIcon(ItemInfo item,boolean hidden){
		if(!AppPrefs.prefs.getBoolean("ICONPACK", false)) return;
		if(AppPrefs.iconPack==null) return;
		ContactEntry entry=new ContactEntry();
		entry.iconAlt=item.icon;
		entry.hidden=hidden;
		entry.number=item.packageName;
		entry.source=item.className;
	    AppPrefs.iconPack.applyIcon(entry, false);
	    if(entry.icon!=null) item.icon=entry.icon;
	}
	
	/**
	 * Each frame moves the margins a fraction of the way from the old to the new position, e.g.
	 * old left 0, new 140 at time 0.5 gives 70. At the end the drag animation restarts only if
	 * dragging is still active and the margins reached the target.
	 */
	private void animateMove(final boolean playDrag, final View v,final RelativeLayout.LayoutParams params,final int oldLeft,final int oldTop,final int newLeft,final int newTop){
		final int deltaX=newLeft-oldLeft, deltaY=newTop-oldTop;
		Animation animation=new Animation(){
	        @Override  
	        protected void applyTransformation(float interpolatedTime, Transformation t) {  
	    		params.topMargin=oldTop+(int)(deltaY*interpolatedTime);
	    		params.leftMargin=oldLeft+(int)(deltaX*interpolatedTime);
	    		v.setLayoutParams(params);
	        }
	    };
	    animation.setDuration(200);
	    animation.setAnimationListener(new Animation.AnimationListener(){
	    	@Override
			public void onAnimationEnd(Animation animation) {
	    		if(playDrag)
	    			if(controller.isActive() && params.leftMargin==newLeft && params.topMargin==newTop) v.startAnimation(dragAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationStart(Animation animation) {

			}
	    });
	    v.startAnimation(animation);
	}
	
	/**
	 * The dock has one row; cell height is icon size plus label height, 50 + 20 = 70 with the
	 * defaults.
	 */
	private void loadDimensions(){
		maxRows=1;
		maxColumns=AppPrefs.prefs.getInt("DOCKITEMSNO", 5);
	    iconSize=AppPrefs.prefs.getInt("DOCKIMGHEIGHT", 50);
	    labelTextSize=AppPrefs.prefs.getInt("DOCKTXTSIZE", 10);
	    labelColor=AppPrefs.prefs.getInt("DOCKTXTCLR", Color.WHITE);
	    cellWidth=AppPrefs.prefs.getInt("DOCKTXTWIDTH", 70);
	    cellHeight=iconSize+AppPrefs.prefs.getInt("DOCKTXTHEIGHT", 20);
	}
	
	private void openDatabase(){
		database=context.openOrCreateDatabase("ViewDB",Context.MODE_PRIVATE,null);
		// loadItems reads columns by position, so the column order of this table must stay as
		// written.
		database.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
		loadDimensions();
		loadAnimations();
	}
	
	/**
	 * Also reloads the items, which is why reload calls this after clearing the views.
	 */
	private void loadAnimations(){
		touchAnimation=AnimationUtils.loadAnimation(context,R.anim.touch_anim);
		dragAnimation=AnimationUtils.loadAnimation(context,R.anim.draged_anim);
		loadItems();
	}
	
	private void loadItems(){
		Cursor cursor=database.rawQuery("SELECT * FROM drag_drop_table WHERE pageid="+pageId, null);
		if(cursor.getCount()<1) {
			cursor.close();
			return;
		}
		// Cleared so the first item re-sizes the shared params, since reload may have changed
		// iconSize.
		iconParams=null;
		while(cursor.moveToNext()){
			ItemInfo item=new ItemInfo();
			
			item.id=cursor.getInt(0);
			item.pageId=cursor.getInt(1);
			item.column=cursor.getInt(2);
			item.row=cursor.getInt(3);
			// The last and original positions start at the stored cell, giving moveItem a valid
			// target before any drag.
			item.lastColumn=item.column;
			item.lastRow=item.row;
			item.originalColumn=item.column;
			item.originalRow=item.row;
			// Rows outside the current grid are skipped but left in the table, e.g. column 5 when
			// DOCKITEMSNO is 5.
			if(item.column>=maxColumns || item.row>=maxRows) continue;
			item.spanX=cursor.getInt(4);
			item.spanY=cursor.getInt(5);
			item.packageName=cursor.getString(6);
			item.className=cursor.getString(7);
			item.label=cursor.getString(8);
			item.customIconBytes=cursor.getBlob(9);
			item.iconBytes=cursor.getBlob(10);
			item.intentUri=cursor.getString(11);
			
			// class name prefix "!" marks a widget, "+" a shortcut intent
			if(item.className.equals("g.glauncher.folder")){
				addFolderItem(item);
			}
			else if(item.className.startsWith("!")){
				item.widgetId=cursor.getInt(12);
				addWidgetItem(item);
			}
			else if(item.className.startsWith("+")){
				addIntentItem(item);
			}
			else addAppItem(item);
		}
		cursor.close();
		// Drops the package manager cached by addAppItem while loading, so the next load fetches
		// it again.
		packageManager=null;
	}
	
	
	/**
	 * Skips the row without deleting it when HomeActivity has no matching entry. The icon comes
	 * from the custom bytes first, then from the entry's alternate icon with the icon pack when
	 * the package is customized and the class matches, else from the entry icon.
	 */
	private void addAppItem(ItemInfo item){
		ContactEntry entry=HomeActivity.findMatchingItem(item.packageName, item.className);
		if(entry==null) return;
		
		if(item.customIconBytes!=null && item.customIconBytes.length>0) {
			item.icon=decodeIcon(item.customIconBytes);
		}
		else if(DragDropDatabase.isCustomized(item.packageName) && item.className.equals(entry.source)){
			item.icon=entry.iconAlt;
			loadIconPackIcon(item,entry.hidden);
		}
		else item.icon=entry.icon;
		
		String finalLabel=item.label;
		// A null label or "[!]" means the entry's own label is shown.
		if(finalLabel==null || finalLabel.equals("[!]")) finalLabel=entry.label;
		
		if(item.className.equals("g.glauncher.folder")) ; //no need to verify
		else {
			if(packageManager==null)
				packageManager=context.getPackageManager();
			// A package with no launch intent has its row discarded from the table.
			Intent intent=packageManager.getLaunchIntentForPackage(item.packageName);
			if(intent==null) {
				DragDropDatabase.discardItem(item);
				return;
			}
			
			// The launch intent is pointed at the stored class, not at the package's default
			// activity.
			intent.setComponent(new ComponentName(item.packageName,item.className));
			item.intent=intent;
		}
		
		addItemView(item, finalLabel);
	}
	
	/**
	 * A custom icon that fails to decode or a folder icon the cache cannot give both leave the
	 * icon null, and the row is then discarded.
	 */
	private void addFolderItem(ItemInfo item){
		if(item.customIconBytes!=null && item.customIconBytes.length>0) {
			item.icon=decodeIcon(item.customIconBytes);
		}
		else {
			DragDropIconCache foldersCache=new DragDropIconCache();
			item.icon=foldersCache.getFolderIcon(item.packageName, getContext()).icon;
		}
		
		if(item.icon==null){
			DragDropDatabase.discardItem(item);
			return;
		}

		addItemView(item, item.label);
	}
	
	/**
	 * Rows whose icon cannot be decoded or whose stored URI cannot be parsed are discarded.
	 */
	private void addIntentItem(ItemInfo item){
		if(item.customIconBytes!=null && item.customIconBytes.length>0) {
			item.icon=decodeIcon(item.customIconBytes);
		}
		else item.icon=decodeIcon(item.iconBytes);
		
		if(item.icon==null) {
			DragDropDatabase.discardItem(item);
			return;
		}
		
		try{
			item.intent=Intent.parseUri(item.intentUri,0);
		}catch(Exception e){
			DragDropDatabase.discardItem(item);
			return;
		}
		
		addItemView(item, item.label);
	}
	
	private void addWidgetItem(ItemInfo item){
		// Trims the span to fit the grid and saves it: column 3 with spanX 3 and 5 columns becomes
		// spanX 2.
		if(item.column+item.spanX>maxColumns) {
			item.spanX=maxColumns-item.column;
			DragDropDatabase.updateItem(item);
		}
		
		boolean hidden=HomeActivity.isHiddenPackage(item.packageName);
		// A widget of a hidden app is shown as a placeholder that can only
		// be long-pressed, unless the home is locked or the HIDEDSHOWWIDGET setting is on; in
		// those cases the real widget is created.
		if(hidden && !AppPrefs.isOwner && !AppPrefs.prefs.getBoolean("HIDEDSHOWWIDGET", false)){
			View widgetHolder=LayoutInflater.from(context).inflate(R.layout.widget_hided,null,false);
			widgetHolder.findViewById(R.id.widget_hided_img).setVisibility(VISIBLE);
			int w=cellWidth*item.spanX;
			int h=cellHeight*item.spanY;
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(w,h);
			params.topMargin=cellHeight*item.row;
			params.leftMargin=cellWidth*item.column;
			addView(widgetHolder, params);
			item.view=widgetHolder;
			widgetHolder.setTag(item);
			widgetHolder.setOnLongClickListener(new ItemLongClickListener(true));
			controller.addEntry(item, true, pageId);
			return;
		}

		AppWidgetManager widgetManager=AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo appWidgetInfo=widgetManager.getAppWidgetInfo(item.widgetId);
		
		WidgetHostView hostView=(WidgetHostView)AppPrefs.widgetHost.createView(context, item.widgetId, appWidgetInfo);
		hostView.setAppWidget(item.widgetId, appWidgetInfo);
		hostView.setPadding(0,0,0,0);
		
		int w=cellWidth*item.spanX;
		int h=cellHeight*item.spanY;
		hostView.setMinimumHeight(h);
		hostView.setMinimumWidth(w);
		// Minimum and maximum sizes are equal, so the provider gets the exact cell area, in dp.
		// Example: cellWidth 70, spanX 2 gives 140 pixels, 70dp at density 2.
		float density=getResources().getDisplayMetrics().density;
		// Minimum and maximum sizes are the same value.
		hostView.updateAppWidgetSize(null, (int)(w/density), (int)(h/density), (int)(w/density), (int)(h/density));
		hostView.setLayoutParams(new ViewGroup.LayoutParams(w, h));
		
		// The WidgetHost container takes the gestures; its padding is restored from the per-widget
		// setting that toggleWidgetPadding saves.
		WidgetHost container=(WidgetHost)LayoutInflater.from(context).inflate(R.layout.widgets,null,false);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(w,h);
		
		params.topMargin=cellHeight*item.row;
		params.leftMargin=cellWidth*item.column;
		addView(container, params);
		container.addView(hostView);
		int widgetPadding=AppPrefs.prefs.getInt("WIDGETPADDING"+item.widgetId, 0);
		container.setPadding(widgetPadding, widgetPadding, widgetPadding, widgetPadding);
		container.setTag(item);
		
		if(appWidgetInfo==null) container.setOnClickListener(new WidgetClickListener());
		container.setOnLongClickListener(new ItemLongClickListener());
		item.view=container;
		controller.addEntry(item, true, pageId);
	}
	
	/**
	 * Clearing the views also resets the controller entries for this page before the items are
	 * loaded again.
	 */
	public void reload(){
		 loadDimensions();
		 removeAllViews();
		 loadAnimations();
	}
	
	/**
	 * Must run after the page id tag is set, and before any method that uses the controller or the
	 * database.
	 */
	public void init(DragController controller,DragCallback listener){
		this.controller=controller;
		this.listener=listener;
		pageId=(Integer)getTag();
		openDatabase();
	}
	
	/**
	 * Unregisters the item and removes its view but keeps the table row, so refreshItem can
	 * rebuild it.
	 */
	public void removeItem(ItemInfo item){
		controller.removeEntry(item, true, pageId);
		super.removeView(item.view);
	}
	
	/**
	 * The target is the cell in lastColumn and lastRow.
	 */
	public void moveItem(ItemInfo item,boolean animate,boolean playDrag){
		int newLeft=cellWidth*item.lastColumn;
		int newTop=cellHeight*item.lastRow;
		View v=item.view;
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)v.getLayoutParams();
		
		if(animate){ animateMove(playDrag, v, params, params.leftMargin, params.topMargin, newLeft, newTop); return; }
		
		// Stops a running move so its frames do not overwrite the margins set here.
		v.clearAnimation();
		params.topMargin=newTop;
		params.leftMargin=newLeft;
		v.setLayoutParams(params);
	}
	
	public void refreshItem(ItemInfo item){
		removeItem(item);
		reloadItem(item);
	}
	
	/**
	 * Unlike removeItem, this also deletes the item's row from the table.
	 */
	public void deleteItem(ItemInfo item){
		DragDropDatabase.discardItem(item);
		controller.removeEntry(item, true, pageId);
		super.removeView(item.view);
	}
	
	/**
	 * Switches between no padding and widgetPadding, and saves the value under the widget id so
	 * addWidgetItem restores it.
	 */
	public void toggleWidgetPadding(ItemInfo item){
		WidgetHost host=(WidgetHost)item.view;
		int padding;
		if(host.getPaddingTop()==0) padding=widgetPadding;
		else padding=0;
		host.setPadding(padding, padding, padding, padding);
		AppPrefs.prefs.edit().putInt("WIDGETPADDING"+item.widgetId, padding).apply();
	}
	
	/**
	 * Uses the same class-name order as loadItems; the app branch releases the package manager
	 * here because this call does not go through the load loop.
	 */
	public void reloadItem(ItemInfo item){
		if(item.className.equals("g.glauncher.folder"))
			addFolderItem(item);
		else if(item.className.startsWith("!"))
			addWidgetItem(item);
		else if(item.className.startsWith("+"))
			addIntentItem(item);
		else {
			addAppItem(item);
			packageManager=null;
		}
	}
	
	/**
	 * Frees the widget id at the host and removes its padding setting before deleting the item.
	 */
	public void removeWidget(ItemInfo item){
		if(item==null) return;
		AppPrefs.widgetHost.deleteAppWidgetId(item.widgetId);
		AppPrefs.prefs.edit().remove("WIDGETPADDING"+item.widgetId).apply();
		deleteItem(item);
		super.removeView(item.view);
	}
	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reopens the database that onDetachedFromWindow closed.
		if(database!=null && !database.isOpen())
			database=context.openOrCreateDatabase("ViewDB",Context.MODE_PRIVATE,null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		database.close();
	}
	
	/**
	 * Also resets the controller's entries for this page, so the views and the controller stay in
	 * step.
	 */
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		controller.resetEntries(true, pageId);
	}
	
	/**
	 * Removing a view through this method deletes its item from the table; views without an
	 * ItemInfo tag are ignored.
	 */
	@Override
	public void removeView(View view) {
		ItemInfo info=(ItemInfo)view.getTag();
		if(info==null) return;
		deleteItem(info);
	}
	
	private class ItemTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			v.startAnimation(touchAnimation);
			// Returning false lets the click and long-click listeners still fire.
			return false;
		}	
	}
	
	private class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ItemInfo item=(ItemInfo)v.getTag();
			listener.onHomeItemClick(item);
		}
	}
	
	private class ItemLongClickListener implements View.OnLongClickListener {
		/**
		 * True for hidden-app widget placeholders and passed on to onItemDragStart.
		 */
		private boolean hidden=false;
		
		ItemLongClickListener() { hidden=false; }
		ItemLongClickListener(boolean hidden){ this.hidden=hidden; }
		
		@Override
		public boolean onLongClick(View v){
			ItemInfo item=(ItemInfo)v.getTag();
			controller.setCurrentItem(item);
			listener.onItemDragStart(v,hidden);
			return true;
		}
	}
	
	private class WidgetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ItemInfo item=(ItemInfo)v.getTag();
			listener.onWidgetClick(item);
		}
	}
}
