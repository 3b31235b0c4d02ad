/*
 * Mutable record for one home-screen item: its stored cell and span, the original and last cells
 * used while dragging, its launch data, its icon bytes and decoded icon, and the view bound to it.
 */
package app.gl.drag;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ItemInfo {

	public int id = 0;
	public int pageId;
	/**
	 * Stays -1 unless a widget row or its binder sets it.
	 */
	public int widgetId = -1;
	public String label;
	public int column;
	public int row;
	public int spanX;
	public int spanY;
	public int originalColumn = 0;
	public int originalRow = 0;
	public int lastColumn;
	public int lastRow;
	public Drawable icon;
	public View view;
	public String packageName;
	public String className;
	public Intent intent;
	private ItemInfo parent = null;
	public String intentUri = "";
	public byte[] iconBytes = null;
	public byte[] customIconBytes = null;

	public void setParent(ItemInfo itemInfo) {
		parent = itemInfo;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public ItemInfo getParent() {
		return parent;
	}
}
