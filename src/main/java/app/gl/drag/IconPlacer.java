/*
 * Decides where an item dragged into a one-row dock may land, and moves aside the items its span
 * would cover. Callers load settings, start a drag with the dragged item, then report the column
 * being dragged over through setDragColumn or tryDropAt; addItem, removeItem and clearItems keep
 * the entry list in step. Overlap is tested on inclusive cell rectangles built from column, row
 * and span. Covered items each get a new column from a search outward from their own cell. The
 * PlacementCallback is asked for room, told the drop target and handed the items to place.
 */
package app.gl.drag;

import android.graphics.Rect;

import g.app.gl.home.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class IconPlacer {

	/**
	 * Left column of the drag span; startDrag and clearDragX set it to -1 so that any real column
	 * counts as a change in setDragColumn.
	 */
	private int dragX;
	/**
	 * Row of the drag span; startDrag sets it to 0 and nothing else changes it, so the span always
	 * starts in the top row.
	 */
	private int dragY;
	/**
	 * Dock column count from preferences; dockCount - spanX is the last column an item may start
	 * in.
	 */
	private int dockCount;
	private PlacementCallback callback;
	/**
	 * Dock entries, which may include the dragged item; every overlap test walks this list.
	 */
	private List<DockLayout.ItemEntry> items = new ArrayList<>();
	/**
	 * Stays 0 until loadSettings sets it to 1.
	 */
	private int maxRows;
	/**
	 * Span of the dragged item in cells; tryDropAt may replace the width.
	 */
	private int itemWidth;
	private int itemHeight;
	/**
	 * Set by startDrag; most overlap tests skip its id, and they read it, so it must be set before
	 * setDragColumn or tryDropAt.
	 */
	private ItemInfo draggedItem;
	private boolean dockEnabled = true;

	IconPlacer(PlacementCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns true when no listed item, the dragged one included, covers the spanX by spanY cells
	 * at (newX, newY); it stops at the first overlap.
	 */
	private boolean isFreeOfItems(int newX, int newY, int spanX, int spanY) {
		boolean free = true;
		Rect newDims = new Rect();
		newDims.left = newX;
		newDims.top = newY;
		newDims.right = newX + spanX - 1;
		newDims.bottom = newY + spanY - 1;
		for (DockLayout.ItemEntry itemE : items) {
			Rect occupied = new Rect();
			occupied.left = itemE.item.column;
			occupied.top = itemE.item.row;
			occupied.right = occupied.left + itemE.item.spanX - 1;
			occupied.bottom = occupied.top + itemE.item.spanY - 1;
			if (intersects(occupied, newDims)) {
				free = false;
				break;
			}
		}
		return free;
	}

	/**
	 * Returns false when the drag span, itemWidth by itemHeight at (newX, newY), overlaps the item
	 * rectangle at (itemX, itemY). For example, a width-2 span at column 1 covers columns 1 and 2,
	 * so an item at column 2 is not free.
	 */
	private boolean isPositionFree(int newX, int newY, int itemX, int itemY,
			int spanXCurrent, int spanYCurrent) {
		Rect newR = new Rect();
		Rect existingR = new Rect();
		newR.left = newX;
		newR.top = newY;
		newR.right = newX + itemWidth - 1;
		newR.bottom = newY + itemHeight - 1;
		existingR.left = itemX;
		existingR.top = itemY;
		existingR.right = itemX + spanXCurrent - 1;
		existingR.bottom = itemY + spanYCurrent - 1;
		if (intersects(newR, existingR)) {
			return false;
		}
		return true;
	}

	/**
	 * Same test as isPositionFree, but with an explicit size for the first rectangle, and it
	 * returns true on overlap.
	 */
	private boolean rectsOverlap(int newx, int newy, int neww, int newh,
			int itemX, int itemY, int spanXCurrent, int spanYCurrent) {

		Rect newR = new Rect();
		Rect existingR = new Rect();
		newR.left = newx;
		newR.top = newy;
		newR.right = newx + neww - 1;
		newR.bottom = newy + newh - 1;
		existingR.left = itemX;
		existingR.top = itemY;
		existingR.right = itemX + spanXCurrent - 1;
		existingR.bottom = itemY + spanYCurrent - 1;
		if (intersects(newR, existingR)) {
			return true;
		}
		return false;
	}

	/**
	 * Two inclusive ranges meet when an end of one lies inside the other, for columns and for rows
	 * alike. The first branch handles newR's column edges inside existingR, and the second handles
	 * existingR's edges inside newR. Example: columns 1..2 and 2..3 share column 2 and intersect,
	 * while 1..1 and 2..3 do not.
	 */
	private boolean intersects(Rect newR, Rect existingR) {
		if (newR.left >= existingR.left && newR.left <= existingR.right
				|| newR.right >= existingR.left
				&& newR.right <= existingR.right) {
			if (newR.top >= existingR.top && newR.top <= existingR.bottom
					|| newR.bottom >= existingR.top
					&& newR.bottom <= existingR.bottom
					|| existingR.top >= newR.top
					&& existingR.top <= newR.bottom) {
				return true;
			}

			else if (existingR.bottom >= newR.top
					&& existingR.bottom <= newR.bottom) {
				return true;
			}
		}

		else if (existingR.left >= newR.left
				&& existingR.left <= newR.right
				|| existingR.right >= newR.left
				&& existingR.right <= newR.right) {
			if (existingR.top >= newR.top && existingR.top <= newR.bottom
					|| existingR.bottom >= newR.top
					&& existingR.bottom <= newR.bottom
					|| newR.top >= existingR.top
					&& newR.top <= existingR.bottom) {
				return true;
			}

			else if (newR.bottom >= existingR.top
					&& newR.bottom <= existingR.bottom) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Inclusive at both ends; a negative max, as with a span wider than the dock, rejects every
	 * value.
	 */
	private boolean isWithinRange(int value, int max) {

		return ((value >= 0 && value <= max));

	}

	/**
	 * Tries to make room for a span at (x, y) by moving the items it covers. An item whose class
	 * name starts with "!" (or any item, when the dragged one is marked that way) is collected to
	 * be moved. Any other overlapped item, including a folder, is handed to setDropTarget and the
	 * shift fails at once. When the callback reports no free space, setDropTarget(null) is called and
	 * the item is still collected.
	 */
	private boolean tryShiftItems(int x, int y, int spanX, int spanY) {
		List<ItemInfo> intersectingItems = new ArrayList<>();
		Rect newR = new Rect();
		newR.left = x;
		newR.top = y;
		newR.right = x + spanX - 1;
		newR.bottom = y + spanY - 1;
		for (DockLayout.ItemEntry itemE : items) {
			// The dragged item never blocks its own span.
			if (draggedItem.id == itemE.item.id) {
				continue;
			}
			Rect existingR = new Rect();
			existingR.left = itemE.item.column;
			existingR.top = itemE.item.row;
			existingR.right = existingR.left + itemE.item.spanX - 1;
			existingR.bottom = existingR.top + itemE.item.spanY - 1;
			if (intersects(existingR, newR)) {
				if (callback.hasFreeSpace()) {
					if (draggedItem.className.startsWith("!")
							|| itemE.item.className.startsWith("!")) {
						intersectingItems.add(itemE.item);
						continue;
					}
					if (itemE.item.className.equals("g.glauncher.folder")) {
						for (ItemInfo item : intersectingItems) {
							item.originalColumn = item.column;
							item.originalRow = item.row;
						}
						callback.setDropTarget(itemE.item);
						return false;
					}
					// Items starting with "!" were collected above, so every item reaching here
					// becomes the drop target and the shift stops.
					if (!itemE.item.className.startsWith("!")) {
						for (ItemInfo item : intersectingItems) {
							item.originalColumn = item.column;
							item.originalRow = item.row;
						}
						callback.setDropTarget(itemE.item);
						return false;
					}
				} else {
					callback.setDropTarget(null);
				}
				intersectingItems.add(itemE.item);
			}
		}

		// While spots are found, originalColumn holds each proposed column. isSpaceFreeFor
		// therefore treats items moved earlier in this loop as holding their proposed cell, and
		// later items avoid it.
		int count = 0;
		for (ItemInfo movedItem : intersectingItems) {
			int[] spot = findFreeSpot(movedItem);
			if (spot == null) {
				continue;
			}
			movedItem.originalColumn = spot[0];
			count++;
		}
		// Every collected item needs a spot, and canPlaceAt is asked only then. With an empty
		// list, as when only the dragged item's own entry blocked the span, the callback alone
		// decides.
		if (count == intersectingItems.size() && callback.canPlaceAt(dragX)) {
			for (ItemInfo movedItem : intersectingItems) {
				{
					// The proposed column moves to lastColumn, and originalColumn goes back to the
					// current column, before the callback gets the item.
					movedItem.lastColumn = movedItem.originalColumn;
					movedItem.originalColumn = movedItem.column;
					callback.placeItem(movedItem);
				}
			}
			return true;
		} else {
			// On failure the proposals are dropped, so no item keeps a proposed column in
			// originalColumn.
			for (ItemInfo movedItem : intersectingItems) {
				movedItem.originalColumn = movedItem.column;
			}

			return false;
		}
	}

	/**
	 * Checks whether the item fits at (x, y), treating both the old and the proposed cells of
	 * moved items as taken.
	 */
	private boolean isSpaceFreeFor(int x, int y, ItemInfo item) {
		Rect newR = new Rect();
		newR.left = x;
		newR.top = y;
		newR.right = x + item.spanX - 1;
		newR.bottom = y + item.spanY - 1;

		for (DockLayout.ItemEntry itemE : items) {

			// An item never blocks itself.
			if (item.id == itemE.item.id) {
				continue;
			}

			// An item that has been moved still blocks the cell it came from
			if (itemE.item.column != itemE.item.originalColumn
					|| itemE.item.row != itemE.item.originalRow) {

				if (rectsOverlap(x, y, item.spanX, item.spanY,
						itemE.item.originalColumn, itemE.item.originalRow,
						itemE.item.spanX, itemE.item.spanY)) {
					return false;
				}
			}

			Rect existingR = new Rect();
			// A displaced item blocks its last cell only while the drag span covers its current
			// cell, matching the choice below.
			if (isDisplaced(itemE.item)) {
				if (rectsOverlap(x, y, item.spanX, item.spanY,
						itemE.item.lastColumn, itemE.item.lastRow,
						itemE.item.spanX, itemE.item.spanY)) {
					if (!isPositionFree(dragX, dragY, itemE.item.column,
							itemE.item.row, itemE.item.spanX, itemE.item.spanY)) {
						return false;
					}
				}
			}
			// If the drag span covers the item's current cell, the item is counted at lastColumn,
			// lastRow instead of where it is now.
			if (!isPositionFree(dragX, dragY, itemE.item.column, itemE.item.row,
					itemE.item.spanX, itemE.item.spanY)) {
				existingR.left = itemE.item.lastColumn;
				existingR.top = itemE.item.lastRow;

			} else {
				existingR.left = itemE.item.column;
				existingR.top = itemE.item.row;
			}

			existingR.right = existingR.left + itemE.item.spanX - 1;
			existingR.bottom = existingR.top + itemE.item.spanY - 1;
			if (intersects(existingR, newR)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the item's cell differs from its last recorded cell.
	 */
	private boolean isDisplaced(ItemInfo item) {
		return (item.column != item.lastColumn || item.row != item.lastRow);
	}

	/**
	 * Lists cells in growing rings around the item's cell, keeping only cells where the item still
	 * fits. For each ring, column offsets 0..off are tried to the right and then to the left, each
	 * with row offsets +k and then -k. Example: a 1-wide item at column 2 of a 5-column, 1-row
	 * dock has max column 4 and max row 0. Ring 1 yields (2,0), (3,0), (1,0), and ring 2 yields
	 * (2,0), (3,0), (1,0), (4,0), (0,0).
	 */
	private List<Integer[]> getCandidatePositions(ItemInfo itm) {
		List<Integer[]> positions = new ArrayList<Integer[]>();
		int dragColumn = itm.column;
		final int dragRow = itm.row;

		final int maxColumns = dockCount - itm.spanX;
		final int maxRows = this.maxRows - itm.spanY;

		final int maxOffset = Math.max(Math.max(dragColumn, maxColumns),
				Math.max(dragRow, maxRows));
		for (int off = 1; off <= maxOffset; off++) {
			for (int z = 0; z <= off; z++) {
				if (isWithinRange((dragColumn + z), maxColumns)) {
					for (int k = 0; k <= off; k++) {
						if (isWithinRange((dragRow + k), maxRows)) {
							Integer[] cell = { dragColumn + z, dragRow + k };
							if (!positions.contains(cell)) {
								positions.add(cell);
							}
						}
						if (k != 0) {
							if (isWithinRange((dragRow - k), maxRows)) {
								Integer[] cell = { dragColumn + z, dragRow - k };
								if (!positions.contains(cell)) {
									positions.add(cell);
								}
							}
						}
					}
				}

				if (z != 0) {
					if (isWithinRange((dragColumn - z), maxColumns)) {
						for (int k = 0; k <= off; k++) {
							if (isWithinRange((dragRow + k), maxRows)) {
								Integer[] cell = { dragColumn - z, dragRow + k };
								if (!positions.contains(cell)) {
									positions.add(cell);
								}
							}
							if (k != 0) {
								if (isWithinRange((dragRow - k), maxRows)) {
									Integer[] cell = { dragColumn - z, dragRow - k };
									if (!positions.contains(cell)) {
										positions.add(cell);
									}

								}
							}
						}
					}
				}
			}
		}
		Integer[] ownCell = { dragColumn, dragRow };
		positions.remove(ownCell);
		Integer[] dragCell = { dragX, dragY };
		positions.remove(dragCell);
		return positions;
	}

	/**
	 * Like isFreeOfItems, but it skips the dragged item and uses the current span size.
	 */
	private boolean isDraggedPositionFree(int newX, int newY) {
		boolean free = true;
		Rect newR = new Rect();
		newR.left = newX;
		newR.top = newY;
		newR.right = newX + itemWidth - 1;
		newR.bottom = newY + itemHeight - 1;
		for (DockLayout.ItemEntry itemE : items) {
			if (draggedItem.id == itemE.item.id) {
				continue;
			}
			Rect existingR = new Rect();
			existingR.left = itemE.item.column;
			existingR.top = itemE.item.row;
			existingR.right = existingR.left + itemE.item.spanX - 1;
			existingR.bottom = existingR.top + itemE.item.spanY - 1;
			if (intersects(existingR, newR)) {
				free = false;
				break;
			}
		}
		return free;
	}

	/**
	 * Returns {column, row} for the item, or null when nothing fits. The item's last cell is
	 * preferred if the drag span leaves it clear. Candidates are then tried only in row 0.
	 */
	private int[] findFreeSpot(ItemInfo item) {
		final int spanX = item.spanX;
		final int spanY = item.spanY;
		if (isDisplaced(item)) {
			if (isPositionFree(dragX, dragY, item.lastColumn,
					item.lastRow, spanX, spanY)) {
				return new int[] { item.lastColumn, item.lastRow };
			}
		}
		// A candidate must lie outside the drag span and clear of other items' current, old and
		// proposed cells.
		for (Integer[] cell : getCandidatePositions(item)) {
			if (isPositionFree(dragX, dragY, cell[0], 0, spanX, spanY)
					&& isSpaceFreeFor(cell[0], 0, item)) {
				return new int[] { cell[0], 0 };
			}
		}
		return null;
	}

	/**
	 * Dock columns default to 5 and the dock defaults to on. This must run before setDragColumn,
	 * which rejects every item while maxRows is 0.
	 */
	public void loadSettings() {

		dockCount = AppPrefs.prefs.getInt("DOCKITEMSNO", 5);
		dockEnabled = AppPrefs.prefs.getBoolean("DOCK", true);
		maxRows = 1;
	}

	/**
	 * Skipped when the dock is off, the column is unchanged or the dragged item is taller than the
	 * dock.
	 */
	public void setDragColumn(int _dragX) {
		if (!dockEnabled || dragX == _dragX) {
			return;
		}
		if (itemHeight > maxRows) {
			return;
		}
		dragX = _dragX;
		// No item covers the span, the dragged one included: the drop target is cleared and only
		// the callback is asked about this column.
		if (isFreeOfItems(dragX, dragY, itemWidth, itemHeight)) {
			callback.setDropTarget(null);
			callback.canPlaceAt(dragX);
		} else {
			// The span may be blocked only by the dragged item's own entry; then nothing is
			// collected and canPlaceAt decides. The result is not used.
			tryShiftItems(dragX, dragY, itemWidth, itemHeight);
		}
	}

	/**
	 * Removing first keeps the same entry from being listed twice and puts it at the end.
	 */
	public void addItem(final DockLayout.ItemEntry itemEntry) {
		items.remove(itemEntry);
		items.add(itemEntry);
	}

	/**
	 * Must run before setDragColumn or tryDropAt. A dragX of -1 makes the first setDragColumn call
	 * always count as a move.
	 */
	public void startDrag(ItemInfo itemDragged) {
		dragX = -1;
		dragY = 0;
		itemWidth = itemDragged.spanX;
		itemHeight = itemDragged.spanY;

		draggedItem = itemDragged;
	}

	/**
	 * Returns whether the drop can go ahead: the callback decides directly when no other item is
	 * covered, otherwise the covered items must be shifted. Unlike setDragColumn, it skips the
	 * dock and height checks and takes a new width.
	 */
	public boolean tryDropAt(int _width, int _dragX) {
		itemWidth = _width;
		dragX = _dragX;

		if (isDraggedPositionFree(dragX, dragY)) {
			return callback.canPlaceAt(dragX);
		} else {
			return tryShiftItems(dragX, dragY, itemWidth, itemHeight);
		}
	}

	/**
	 * Drops every entry by swapping in a new list.
	 */
	public void clearItems() {
		items = null;
		items = new ArrayList<>();
	}

	public void removeItem(final DockLayout.ItemEntry itemEntry) {
		items.remove(itemEntry);
	}

	/**
	 * Lets the next setDragColumn call run even for the previous column.
	 */
	public void clearDragX() {
		dragX = -1;
	}

	/**
	 * Hooks to the dock: canPlaceAt approves a column, and placeItem receives each shifted item.
	 * setDropTarget names the covered item, or null. When hasFreeSpace is true, a covered item
	 * without "!" becomes the drop target; when it is false, every covered item is collected for
	 * moving.
	 */
	public interface PlacementCallback {

		boolean canPlaceAt(int column);

		void placeItem(ItemInfo itm);

		void setDropTarget(ItemInfo itm);

		boolean hasFreeSpace();
	}
}
