package app.gl.drag;

import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import g.app.gl.home.AppPrefs;

/**
 * Keeps the items of every home page and of the dock, each with its view, and moves the item that
 * is being dragged: it shows the cell under the finger, moves dock items out of the way through
 * the IconPlacer, and commits or puts back the item on release.
 */
public class DragController implements IconPlacer.PlacementCallback {

	/** Where a drag ends: on a home page, in the dock, or on the remove target. */
	public static final int PAGE = 0, DOCK = 1, REMOVE = 2;

	/**
	 * Keyed by page id. A page's list is created the first time it is asked for.
	 */
	private final SparseArray<List<ItemInfo>> pages = new SparseArray<>();
	private final List<ItemInfo> dock = new ArrayList<>();
	private final IconPlacer placer = new IconPlacer(this);
	/**
	 * Dock items the IconPlacer moved during this drag. Each one is either committed or put back
	 * when the drag ends.
	 */
	private final List<ItemInfo> shifted = new ArrayList<>();
	private final DragCallback callback;
	private ItemInfo currentItem, dropTarget, resizeItem;
	private ViewGroup target;
	private boolean canDrop;
	private int dockColumn, resizePage;

	public DragController(DragCallback callback) {
		this.callback = callback;
	}

	/**
	 * Never returns null: an unknown page gets an empty list, which also adds the page to pages.
	 */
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
		// Every item on the page must have a view whose parent is a DragLayout.
		for (ItemInfo item : entries(false, page))
			((DragLayout) item.view.getParent()).placeItem(item, false, false);
	}

	/** The item of the list that covers the cell, other than the dragged one. */
	private ItemInfo itemAt(List<ItemInfo> items, int column, int row) {
		// Skips the dragged item by reference and by id, so another object with the same id is
		// skipped too. currentItem must not be null.
		for (ItemInfo item : items)
			if (item != currentItem && item.id != currentItem.id && overlaps(item, column, row, 1, 1))
				return item;
		return null;
	}

	/**
	 * Half-open spans: an item at column 1 with spanX 2 covers columns 1 and 2 but not 3.
	 */
	private static boolean overlaps(ItemInfo item, int column, int row, int spanX, int spanY) {
		return column < item.column + item.spanX && item.column < column + spanX && row < item.row + item.spanY
				&& item.row < row + spanY;
	}

	/** True when the span lies inside the page's grid and no item of the list but the given one covers it. */
	private boolean fits(List<ItemInfo> items, ItemInfo except, int column, int row, int spanX, int spanY) {
		// The grid size is read from the settings on each call, 4 by 5 by default. A span at
		// column 3 with spanX 2 ends at 5 > 4 and is rejected.
		if (column < 0 || row < 0 || column + spanX > AppPrefs.prefs.getInt("HOMECOLUMNNO", 4)
				|| row + spanY > AppPrefs.prefs.getInt("HOMEROWNO", 5))
			return false;
		for (ItemInfo item : items)
			if (item != except && item.id != except.id && overlaps(item, column, row, spanX, spanY))
				return false;
		return true;
	}

	/** The first cell, row by row, where the item fits on the page; null when there is no room. */
	public int[] findFreeCell(int page, ItemInfo item) {
		// Scans row by row, so the topmost, then leftmost, free cell wins.
		for (int row = 0; row < AppPrefs.prefs.getInt("HOMEROWNO", 5); row++)
			for (int column = 0; column < AppPrefs.prefs.getInt("HOMECOLUMNNO", 4); column++)
				if (fits(entries(false, page), item, column, row, item.spanX, item.spanY))
					return new int[]{column, row};
		return null;
	}

	/** The widget that canResizeTo and snapOverlapping work on next. */
	public void startResize(ItemInfo item) {
		resizeItem = item;
		for (int i = 0; i < pages.size(); i++)
			if (pages.valueAt(i).contains(item))
				resizePage = pages.keyAt(i);
	}

	/** Accepts the bounds when they lie inside the grid and every item they cover has another place. */
	public boolean canResizeTo(int column, int row, int spanX, int spanY) {
		ItemInfo item = resizeItem;
		int[] old = {item.column, item.row, item.spanX, item.spanY};
		// Against an empty list, fits only checks the grid bounds. Overlaps are judged below.
		boolean accepted = fits(new ArrayList<ItemInfo>(), item, column, row, spanX, spanY);
		// The widget takes the candidate bounds for a moment so findFreeCell sees them. The old
		// bounds are put back before returning.
		item.column = column;
		item.row = row;
		item.spanX = spanX;
		item.spanY = spanY;
		for (ItemInfo other : entries(false, resizePage))
			if (other != item && overlaps(other, column, row, spanX, spanY))
				accepted &= findFreeCell(resizePage, other) != null;
		item.column = old[0];
		item.row = old[1];
		item.spanX = old[2];
		item.spanY = old[3];
		return accepted;
	}

	/** Moves the items the resized widget now covers to free cells, and saves them. */
	public void snapOverlapping() {
		for (ItemInfo other : entries(false, resizePage))
			if (other != resizeItem && overlaps(other, resizeItem.column, resizeItem.row, resizeItem.spanX, resizeItem.spanY)) {
				// Relies on canResizeTo having accepted the current bounds; otherwise cell can be
				// null.
				int[] cell = findFreeCell(resizePage, other);
				// lastColumn and lastRow follow the new cell so a later drag starts from it.
				other.column = other.lastColumn = cell[0];
				other.row = other.lastRow = cell[1];
				((DragLayout) other.view.getParent()).placeItem(other, true, false);
				DragDropDatabase.updateItem(other);
			}
	}

	/** True when the dragged item has no view in the layout under the finger: a drop binds it there anew. */
	private boolean isElsewhere() {
		// A null view means the item has no view yet.
		return currentItem.view == null || currentItem.view.getParent() != target;
	}

	/** An app or a shortcut dropped on an app, a shortcut or a folder goes into a folder with it. */
	private boolean joinsFolder(ItemInfo target) {
		// Class names starting with "!" never join a folder or take one, and a folder is never put
		// into another folder.
		return target != null && !currentItem.className.startsWith("!") && !currentItem.className.equals("g.glauncher.folder")
				&& !target.className.startsWith("!");
	}

	/**
	 * The finger is at x, y inside a page (with its index in the pager) or inside the dock's
	 * items: shows where the item would go.
	 */
	public void dragOver(ViewGroup layout, int pageIndex, int x, int y) {
		if (layout instanceof DragDropLayout) {
			// The dock column is x over the cell width: x 150 with width 70 is column 2.
			int column = x / AppPrefs.prefs.getInt("DOCKTXTWIDTH", 70);
			// On entering the dock, the placer is loaded with the current dock items. dockColumn
			// is reset so the first position always reaches setDragColumn.
			if (target != layout) {
				placer.loadSettings();
				placer.clearItems();
				for (ItemInfo item : dock) {
					DockLayout.ItemEntry entry = new DockLayout.ItemEntry();
					entry.item = item;
					placer.addItem(entry);
				}
				placer.startDrag(currentItem);
				dockColumn = -1;
			}
			target = layout;
			int position = callback.findPosition(column, joinsFolder(itemAt(dock, column, 0)));
			// The placer hears only about column changes. canDrop stays false until it calls back
			// canPlaceAt or setDropTarget.
			if (position != dockColumn) {
				dockColumn = position;
				canDrop = false;
				placer.setDragColumn(position);
			}
			return;
		}
		// Leaving the dock puts back the dock items that were moved aside.
		putBackShifted();
		target = layout;
		int column = x / AppPrefs.prefs.getInt("HOMETXTWIDTH", 70);
		// Row height is image plus text, 50 + 20 = 70 by default, so y 150 is row 2.
		int row = y / (AppPrefs.prefs.getInt("HOMEIMGHEIGHT", 50) + AppPrefs.prefs.getInt("HOMETXTHEIGHT", 20));
		List<ItemInfo> items = entries(false, pageIndex);
		dropTarget = itemAt(items, column, row);
		// Joining a folder wins over taking a free cell.
		canDrop = joinsFolder(dropTarget);
		if (!canDrop) {
			dropTarget = null;
			canDrop = fits(items, currentItem, column, row, currentItem.spanX, currentItem.spanY);
			if (canDrop) {
				currentItem.lastColumn = column;
				currentItem.lastRow = row;
				// The view moves live only in its own layout; elsewhere the callback shows the
				// item.
				if (currentItem.view != null && currentItem.view.getParent() == layout)
					((DragLayout) layout).placeItem(currentItem, true, true);
			}
		}
		callback.onItemMoved(currentItem, true, canDrop, isElsewhere());
	}

	/** Dock items moved out of the way go back to their cells when the finger leaves the dock. */
	private void putBackShifted() {
		for (ItemInfo item : shifted) {
			item.lastColumn = item.column;
			item.lastRow = item.row;
			((DragDropLayout) item.view.getParent()).moveItem(item, true, false);
		}
		shifted.clear();
	}

	@Override
	public boolean canPlaceAt(int column) {
		dropTarget = null;
		canDrop = true;
		currentItem.lastColumn = column;
		// Dock items always sit in row 0.
		currentItem.lastRow = 0;
		if (currentItem.view != null && currentItem.view.getParent() == target)
			((DragDropLayout) target).moveItem(currentItem, true, true);
		callback.onItemMoved(currentItem, true, true, isElsewhere());
		return true;
	}

	@Override
	public void placeItem(ItemInfo item) {
		// Each moved item is listed once, however often the placer moves it.
		if (!shifted.contains(item))
			shifted.add(item);
		((DragDropLayout) item.view.getParent()).moveItem(item, true, false);
		callback.onItemMoved(item, false, true, false);
	}

	/** The item under the finger that the dragged one would join; null when there is none. */
	@Override
	public void setDropTarget(ItemInfo item) {
		dropTarget = item;
		canDrop = joinsFolder(item);
		if (item != null)
			callback.onItemMoved(currentItem, true, canDrop, isElsewhere());
	}

	@Override
	public boolean hasFreeSpace() {
		int free = 0;
		for (int slot = 0; slot < AppPrefs.prefs.getInt("DOCKITEMSNO", 5); slot++)
			if (callback.isSlotFree(slot))
				free++;
		// A widget with spanX 2 needs two free slots.
		return free >= currentItem.spanX;
	}

	/**
	 * Ends the drag: on the remove target (remove), into a folder, in the cell last shown, or,
	 * where the item cannot go, back where it was.
	 */
	public void drop(boolean remove) {
		ItemInfo item = currentItem;
		int type = target instanceof DragDropLayout ? DOCK : PAGE;
		if (remove) {
			putBackShifted();
			callback.onDragEnd(false, item, false, REMOVE);
		} else if (canDrop && dropTarget != null) {
			putBackShifted();
			callback.onItemDropped(item, dropTarget, type);
			callback.onDragEnd(false, item, false, type);
		} else if (canDrop) {
			// Dock items only move sideways, so only their column is committed.
			for (ItemInfo moved : shifted) {
				moved.column = moved.lastColumn;
				DragDropDatabase.updateItem(moved);
			}
			boolean rebindView = isElsewhere();
			// The target's tag must be an Integer page id; the dock's items use -1.
			item.pageId = (Integer) target.getTag();
			item.column = item.lastColumn;
			item.row = item.lastRow;
			// Id 0 marks an item not yet stored; addItem gives it an id.
			if (item.id == 0)
				DragDropDatabase.addItem(item);
			else
				DragDropDatabase.updateItem(item);
			callback.onDragEnd(false, item, rebindView, type);
			if (!shifted.isEmpty())
				callback.onLayoutChanged();
		} else {
			putBackShifted();
			item.lastColumn = item.column;
			item.lastRow = item.row;
			// The parent decides how to put the view back: as a page item or as a dock item.
			if (item.view != null && item.view.getParent() instanceof DragLayout)
				((DragLayout) item.view.getParent()).placeItem(item, true, false);
			else if (item.view != null)
				((DragDropLayout) item.view.getParent()).moveItem(item, true, false);
			callback.onDragEnd(true, item, false, type);
		}
		shifted.clear();
		// Cleared so isActive is false until the next drag starts.
		currentItem = dropTarget = null;
		target = null;
		canDrop = false;
	}
}
