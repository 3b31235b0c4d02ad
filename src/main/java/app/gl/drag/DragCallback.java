/*
 * Declares the events a drag-and-drop home page reports to its host: drag start, item moves and
 * drops, drag end, clicks on items and widgets, slot queries and layout changes.
 */
package app.gl.drag;

import android.view.View;

public interface DragCallback {
    void onItemDragStart(View view, boolean showHidden);
    void onItemMoved(ItemInfo itemInfo, boolean isCurrent, boolean canDrop, boolean rebindView);
    boolean isSlotFree(int slotNumber);
	void onItemDropped(ItemInfo itemInfo, ItemInfo dropTarget, int type);
    void onDragEnd(boolean canceled, ItemInfo itemInfo, boolean rebindView, int type);
    void onLayoutChanged();
    void onHomeItemClick(ItemInfo item);
    void onWidgetClick(ItemInfo item);
    int findPosition(int column, boolean isFolderAddition);
}
