package app.gl.drag;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the items of every home page and of the dock, each with its view, and the item that is
 * being dragged.
 */
public class DragController {

	private final SparseArray<List<ItemInfo>> pages = new SparseArray<>();
	private final List<ItemInfo> dock = new ArrayList<>();
	private ItemInfo currentItem;

	private List<ItemInfo> entries(boolean isDock, int page) {
		if (isDock)
			return dock;
		List<ItemInfo> entries = pages.get(page);
		if (entries == null) {
			entries = new ArrayList<>();
			pages.put(page, entries);
		}
		return entries;
	}

	public void addEntry(ItemInfo item, boolean isDock, int page) {
		entries(isDock, page).add(item);
	}

	public void removeEntry(ItemInfo item, boolean isDock, int page) {
		entries(isDock, page).remove(item);
	}

	public void resetEntries(boolean isDock, int page) {
		entries(isDock, page).clear();
	}

	public void setCurrentItem(ItemInfo item) {
		currentItem = item;
	}

	/** True while an item is being dragged. */
	public boolean isActive() {
		return currentItem != null;
	}

	/** Puts every item of the page back in its cell, after the cell size changed. */
	public void layoutPage(int page) {
		for (ItemInfo item : entries(false, page))
			((DragLayout) item.view.getParent()).placeItem(item, false, false);
	}
}
