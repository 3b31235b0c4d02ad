/*
 * Lets the user resize a grid item by dragging eight edge and corner handles on an overlay added
 * to the given layout. The overlay's padding frames the item and follows the finger. Each move
 * turns the distance from the down point into whole-cell spans and a new top-left cell, and
 * applies them only when gridHelper.canResizeTo returns true; applying them resizes the item's
 * view and saves it. A down event must come before moves because it records the down point and the
 * padding limits. Release or cancel rebases the starting values and animates the frame onto the
 * cell grid.
 */
package app.resize;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import g.app.gl.home.R;
import app.gl.drag.DragController;
import app.gl.drag.ItemInfo;
import app.gl.drag.DragDropDatabase;

public class WidgetResizer implements View.OnTouchListener {
    /**
     * Span and cell at the start of the current gesture; every move counts cells from these, and
     * they change only on release or cancel.
     */
    private int startSpanX, startSpanY;
    private int startCellX, startCellY;
    /**
     * Span and top-left cell currently applied to the item; they change only after canResizeTo
     * accepts them.
     */
    private int spanX, spanY;
    private int cellX, cellY;

    private int parentHeight, parentWidth;
    private int cellWidth, cellHeight;
    /**
     * Padding of the overlay from each side of the layout, in pixels, so that the frame encloses
     * the item; during a drag it tracks the finger rather than the cells.
     */
    private int left, top, right, bottom;

    /**
     * Candidate column and row for a left or top edge drag, written by computeLeftSpan and
     * computeTopSpan and read by the resize methods; they are reset to the applied cell whenever
     * that edge returns -1.
     */
    private int tempCol, tempRow;
    private float downRawY, downRawX;

    private int maxRows, maxCols, offsetY;
    private View resizeView;

    private ViewGroup contentView;

    private ItemInfo dragItem;
    private DragController gridHelper;
    private RelativeLayout layout;
    private Context context;

    private int handlePadding;
    /**
     * Largest padding the dragged edges may reach, set on each down event from the opposite edge's
     * padding.
     */
    private int maxHorizontal, maxVertical;

    /**
     * The layout is expected to have its size already, because setupHandles reads it once to
     * compute the right and bottom padding.
     */
    public WidgetResizer(Context context, RelativeLayout layout, ItemInfo info, DragController gridHelper, int cellWidth, int cellHeight, int rows, int cols, int offsetY) {
        init(context, info, gridHelper, layout, cellWidth, cellHeight, rows, cols, offsetY);
        setupHandles();
    }

    @SuppressWarnings({"SuspiciousNameCombination", "ObjectAllocationInLoop"})
    private void resizeBottomRight(MotionEvent e) {
        int newSpanX = computeSpanX(e), newSpanY = computeSpanY(e);

        // When only one axis changed, the other keeps its applied span, so one canResizeTo call
        // checks the combined size.
        if (newSpanX == -1 && newSpanY == -1) {
            return;
        }

        if (newSpanX == -1) {
            newSpanX = spanX;
        }

        if (newSpanY == -1) {
            newSpanY = spanY;
        }

        if (gridHelper.canResizeTo(cellX, cellY, newSpanX, newSpanY)) {
            spanY = newSpanY;
            spanX = newSpanX;
            applyLayout();
        }
    }

    private void applyPadding() {
        // Each side is pushed outward by handlePadding, so the handle frame straddles the item's
        // edge.
        resizeView.setPadding(left - handlePadding, top - handlePadding, right - handlePadding, bottom - handlePadding);
    }

    @SuppressWarnings("ObjectAllocationInLoop")
    private void resizeRight(MotionEvent e) {
        int newSpanX = computeSpanX(e);

        if (newSpanX == -1) {
            return;
        }

        if (gridHelper.canResizeTo(cellX, cellY, newSpanX, spanY)) {
            spanX = newSpanX;
            applyLayout();
        }
    }

    private void resizeLeft(MotionEvent e) {
        // The right edge stays in place, so span and column change together; the column comes from
        // tempCol as set by computeLeftSpan.
        int newSpanX = computeLeftSpan(e);
        if (newSpanX == -1) {
            tempCol = cellX;
            return;
        }

        if (gridHelper.canResizeTo(tempCol, cellY, newSpanX, spanY)) {
            spanX = newSpanX;
            cellX = tempCol;
            applyLayout();
        }
    }

    @SuppressWarnings({"SuspiciousNameCombination", "ObjectAllocationInLoop"})
    private void resizeTopRight(MotionEvent e) {
        int newSpanX = computeSpanX(e), newSpanY = computeTopSpan(e);
        if (newSpanX == -1 && newSpanY == -1) {
            tempRow = cellY;
            return;
        }

        if (newSpanX == -1) {
            newSpanX = spanX;
        }

        // An unchanged height must also keep the applied row, because computeTopSpan sets tempRow
        // before its bounds checks and may leave a rejected row there.
        if (newSpanY == -1) {
            tempRow = cellY;
            newSpanY = spanY;
        }

        if (gridHelper.canResizeTo(cellX, tempRow, newSpanX, newSpanY)) {
            spanY = newSpanY;
            spanX = newSpanX;
            cellY = tempRow;
            applyLayout();
        }
    }

    private void setupHandles() {
        // Inflated without a parent, so it gets explicit match-parent params that make the overlay
        // cover the layout and its padding measure from the layout's edges.
        resizeView = LayoutInflater.from(context).inflate(R.layout.widget_resize, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(resizeView, params);
        parentHeight = layout.getHeight();
        parentWidth = layout.getWidth();

        // Example: cellWidth 100, column 2 and span 3 in a 1000 px wide layout give left 200 and
        // right 1000 - 200 - 300 = 500; only the top adds offsetY.
        left = cellWidth * dragItem.column;
        top = cellHeight * dragItem.row + offsetY;
        right = parentWidth - left - cellWidth * startSpanX;
        bottom = parentHeight - top - cellHeight * startSpanY;
        applyPadding();

        // These tags are also the strings onTouch switches on, so both must match the inflated
        // layout.
        resizeView.findViewWithTag("left").setOnTouchListener(this);
        resizeView.findViewWithTag("top").setOnTouchListener(this);
        resizeView.findViewWithTag("right").setOnTouchListener(this);
        resizeView.findViewWithTag("bottom").setOnTouchListener(this);

        resizeView.findViewWithTag("leftTop").setOnTouchListener(this);
        resizeView.findViewWithTag("leftBottom").setOnTouchListener(this);
        resizeView.findViewWithTag("rightTop").setOnTouchListener(this);
        resizeView.findViewWithTag("rightBottom").setOnTouchListener(this);

        // The grid helper is told which item is resized before any touch calls
        // canResizeTo.
        gridHelper.startResize(dragItem);
    }

    private void resizeBottom(MotionEvent e) {
        int newSpanY = computeSpanY(e);
        if (newSpanY == -1) {
            return;
        }
        if (gridHelper.canResizeTo(cellX, cellY, spanX, newSpanY)) {
            spanY = newSpanY;
            applyLayout();
        }
    }

    private void applyLayout() {
        // Sizes the item's container and its first child to whole cells, e.g. span 3 by 2 with 100
        // px cells gives 300 by 200, and places it by margins from the cell coordinates.
        int width = spanX*cellWidth;
        int height = spanY*cellHeight;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = cellX * cellWidth;
        params.topMargin = cellY * cellHeight;
        contentView.setLayoutParams(params);

        contentView.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // This runs on every move that changes the size, so each accepted step is persisted at
        // once and overlapping items are snapped then, not only on release.
        saveToItem();
        gridHelper.snapOverlapping();
    }

    @SuppressWarnings("ObjectAllocationInLoop")
    private void animateToGrid() {
        // Targets are the cell-aligned padding for the applied span and cell; each side is
        // interpolated from where the finger left it, e.g. a left padding of 230 snapping to 200
        // passes 215 halfway.
        final int startLeft = left, startTop = top, startRight = right, startBottom = bottom;
        left = cellWidth * cellX;
        top = cellHeight * cellY + offsetY;
        right = parentWidth - left - cellWidth * spanX;
        bottom = parentHeight - top - cellHeight * spanY;

        final int deltaLeft = left - startLeft;
        final int deltaTop = top - startTop;
        final int deltaRight = right - startRight;
        final int deltaBottom = bottom - startBottom;

        Animation resizeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Writes the shared padding fields on each frame; at interpolated time 1 each side
                // lands on its grid value.
                left = startLeft + (int) (deltaLeft * interpolatedTime);
                top = startTop + (int) (deltaTop * interpolatedTime);
                right = startRight + (int) (deltaRight * interpolatedTime);
                bottom = startBottom + (int) (deltaBottom * interpolatedTime);
                applyPadding();
            }
        };
        resizeAnimation.setDuration(200);
        resizeView.startAnimation(resizeAnimation);
    }

    private void resizeTop(MotionEvent e) {
        // The bottom edge stays in place, so height and row change together, as in resizeLeft.
        int newSpanY = computeTopSpan(e);

        if (newSpanY == -1) {
            tempRow = cellY;
            return;
        }

        if (gridHelper.canResizeTo(cellX, tempRow, spanX, newSpanY)) {
            spanY = newSpanY;
            cellY = tempRow;
            applyLayout();
        }
    }

    private void saveToItem() {
        // The current, last and original positions are all set to the applied cell before the item
        // is written to the database.
        dragItem.spanX = spanX;
        dragItem.spanY = spanY;
        dragItem.column = cellX;
        dragItem.row = cellY;

        dragItem.lastColumn = cellX;
        dragItem.lastRow = cellY;
        dragItem.originalColumn = cellX;
        dragItem.originalRow = cellY;

        DragDropDatabase.updateItem(dragItem);
    }

    private void resizeTopLeft(MotionEvent e) {
        int newSpanY = computeTopSpan(e), newSpanX = computeLeftSpan(e);

        if (newSpanY == -1 && newSpanX == -1) {
            tempRow = cellY;
            tempCol = cellX;
            return;
        }

        // Whichever axis is unchanged falls back to its applied cell as well as its span, because
        // the compute method may have left a candidate that failed its bounds check.
        if (newSpanX == -1) {
            tempCol = cellX;
            newSpanX = spanX;
        }

        if (newSpanY == -1) {
            tempRow = cellY;
            newSpanY = spanY;
        }

        if (gridHelper.canResizeTo(tempCol, tempRow, newSpanX, newSpanY)) {
            spanY = newSpanY;
            cellY = tempRow;
            spanX = newSpanX;
            cellX = tempCol;
            applyLayout();
        }
    }

    private void resizeBottomLeft(MotionEvent e) {
        int newSpanX = computeLeftSpan(e), newSpanY = computeSpanY(e);

        if (newSpanX == -1 && newSpanY == -1) {
            tempCol = cellX;
            return;
        }

        // Same fallback as in resizeTopLeft for the column; the row never moves when dragging the
        // bottom.
        if (newSpanX == -1) {
            tempCol = cellX;
            newSpanX = spanX;
        }

        if (newSpanY == -1) {
            newSpanY = spanY;
        }

        if (gridHelper.canResizeTo(tempCol, cellY, newSpanX, newSpanY)) {
            spanX = newSpanX;
            cellX = tempCol;
            spanY = newSpanY;
            applyLayout();
        }
    }

    // Returns the new span, or -1 when it is out of bounds or unchanged.
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private int computeSpanX(MotionEvent e) {
        // e.getX() is the touch offset inside the handle, so the right padding shrinks as the
        // finger moves right; past maxHorizontal it is clamped and the move is ignored.
        right = (int) (right - e.getX());
        if (right > maxHorizontal) {
            right = maxHorizontal;
            return -1;
        }
        int newSpanX;
        float delta = downRawX - e.getRawX();
        // Cells are rounded from the total distance since the down point, not the last move:
        // cellWidth 100, downRawX 500 and rawX 640 give delta -140 and one cell, so start span 2
        // becomes 3, while rawX 660 gives two cells and span 4.
        int cells = Math.abs(Math.round(delta/cellWidth));
        applyPadding();
        if (delta < 0) {
            newSpanX = startSpanX + cells;
        } else {
            newSpanX = startSpanX - cells;
        }
        // Span is kept at least 1 and cut so the item ends within the columns, e.g. cellX 3 with 5
        // columns allows at most span 2.
        if (newSpanX <= 0) {
            newSpanX = 1;
        }
        if (cellX+newSpanX > maxCols) {
            newSpanX = maxCols - cellX;
        }
        if (newSpanX == spanX) {
            return -1;
        }
        return newSpanX;
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private int computeSpanY(MotionEvent e) {
        int newSpanY;
        // Same rounding on the vertical axis; a downward move gives a negative delta and a larger
        // span.
        float delta = downRawY - e.getRawY();
        int cells = Math.abs(Math.round(delta/cellHeight));
        bottom = (int) (bottom - e.getY());
        if (bottom > maxVertical){
            bottom = maxVertical;
            return -1;
        }
        applyPadding();
        if (delta < 0) {
            newSpanY = startSpanY + cells;
        } else {
            newSpanY = startSpanY - cells;
        }
        if (newSpanY <= 0) {
            newSpanY = 1;
        }

        if (cellY+newSpanY > maxRows) {
            newSpanY = maxRows - cellY;
        }

        if (newSpanY == spanY) {
            return -1;
        }
        return newSpanY;
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private int computeLeftSpan(MotionEvent e) {
        // Adding the touch offset makes the left padding grow as the finger moves right.
        left = (int) (left + e.getX());
        if (left > maxHorizontal) {
            left = maxHorizontal;
            return -1;
        }
        int newSpanX;
        float delta = downRawX - e.getRawX();
        int cells = Math.abs(Math.round(delta/cellWidth));
        applyPadding();
        // Moving right shrinks the span and shifts the column right by the same count, which keeps
        // the right edge in place.
        if (delta < 0) {
            newSpanX = startSpanX - cells;
            tempCol = startCellX + cells;
        } else {
            newSpanX = startSpanX + cells;
            tempCol = startCellX - cells;
        }
        if (newSpanX <= 0) {
            newSpanX = 1;
        }
        // A column before zero is folded back into the span: start column 3, span 2 and four cells
        // leftward give span 6 at column -1, which becomes span 5 at column 0.
        if (tempCol < 0) {
            newSpanX += tempCol;
            tempCol = 0;
        }
        // Unlike computeSpanX, running past the last column rejects the move instead of clamping
        // it.
        if (tempCol + newSpanX > maxCols) {
            return -1;
        }
        // Counts as unchanged only when both span and column equal the applied ones.
        if (spanX == newSpanX && cellX == tempCol) {
            return -1;
        }
        return newSpanX;
    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    private int computeTopSpan(MotionEvent e) {
        // Mirrors computeLeftSpan on rows, with tempRow in place of tempCol.
        top = (int) (top + e.getY());
        if (top > maxVertical) {
            top = maxVertical;
            return -1;
        }
        int newSpanY;
        float delta = downRawY - e.getRawY();
        int cells = Math.abs(Math.round(delta/cellHeight));
        applyPadding();
        if (delta < 0) {
            newSpanY = startSpanY - cells;
            tempRow = startCellY + cells;
        } else {
            newSpanY = startSpanY + cells;
            tempRow = startCellY - cells;
        }
        if (newSpanY <= 0) {
            newSpanY = 1;
        }

        if (tempRow < 0) {
            newSpanY += tempRow;
            tempRow = 0;
        }

        if (tempRow + newSpanY > maxRows) {
            return -1;
        }

        if (spanY == newSpanY && cellY == tempRow) {
            return -1;
        }
        return newSpanY;
    }

    private void init(Context context, ItemInfo info, DragController gridHelper, RelativeLayout layout, int cellWidth, int cellHeight, int rows, int cols, int offsetY) {
        this.context = context;
        dragItem = info;

        contentView = (ViewGroup) info.view;
        startSpanY = spanY = info.spanY;
        startSpanX = spanX = info.spanX;
        startCellY = cellY = info.row;
        startCellX = cellX = info.column;

        this.gridHelper = gridHelper;
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        this.layout = layout;
        maxRows = rows;
        maxCols = cols;
        this.offsetY = offsetY;

        // 15 density-independent pixels converted with the display density, e.g. 45 px at a
        // density of 3.
        handlePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.context.getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_MOVE falls through to the resize dispatch below; actions not listed return
        // false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Starting values are rebased on release or cancel, so the next drag measures from
                // the current size and not the first one.
                startSpanX = spanX;
                startSpanY = spanY;
                startCellX = cellX;
                startCellY = cellY;

                // These already match what saveToItem last persisted; nothing is written to the
                // database here.
                dragItem.spanY = spanY;
                dragItem.spanX = spanX;
                dragItem.column = cellX;
                dragItem.row = cellY;
                animateToGrid();
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                downRawY = event.getRawY();
                downRawX = event.getRawX();

                // Each limit leaves the frame at least one cell side wide or tall: with a 1000 px
                // layout, right padding 600 and cells 100 by 120, a left drag may grow the left
                // padding to 300.
                int minCellSide = Math.min(cellHeight, cellWidth);
                switch ((String) v.getTag()) {
                    case "left":
                        maxHorizontal = parentWidth - right - minCellSide;
                        break;
                    case "top":
                        maxVertical = parentHeight - bottom - minCellSide;
                        break;
                    case "right":
                        maxHorizontal = parentWidth - left - minCellSide;
                        break;
                    case "bottom":
                        maxVertical = parentHeight - top - minCellSide;
                        break;
                    case "leftTop":
                        maxHorizontal = parentWidth - right - minCellSide;
                        maxVertical = parentHeight - bottom - minCellSide;
                        break;
                    case "leftBottom":
                        maxHorizontal = parentWidth - right - minCellSide;
                        maxVertical = parentHeight - top - minCellSide;
                        break;
                    case "rightTop":
                        maxHorizontal = parentWidth - left - minCellSide;
                        maxVertical = parentHeight - bottom - minCellSide;
                        break;
                    case "rightBottom":
                        maxHorizontal = parentWidth - left - minCellSide;
                        maxVertical = parentHeight - top - minCellSide;
                        break;
                }
                // Returning true for the down event keeps the later move and up events coming to
                // this handle.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                break;
            default: return false;
        }
        // Each tag selects its edge or corner routine; a tag not listed still consumes the event.
        switch ((String) v.getTag()) {
            case "left":
                resizeLeft(event);
                return true;
            case "top":
                resizeTop(event);
                return true;
            case "right":
                resizeRight(event);
                return true;
            case "bottom":
                resizeBottom(event);
                return true;
            case "leftTop":
                resizeTopLeft(event);
                return true;
            case "leftBottom":
                resizeBottomLeft(event);
                return true;
            case "rightTop":
                resizeTopRight(event);
                return true;
            case "rightBottom":
                resizeBottomRight(event);
                return true;
        }
        return true;
    }
}
