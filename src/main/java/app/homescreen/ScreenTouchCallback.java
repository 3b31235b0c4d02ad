/*
 * Connects ItemTouchHelper drag events to an ItemMoveListener. It allows drag in four directions,
 * no swipe and no long-press start, because HomeScreenAdapter starts drags itself. onMove forwards
 * to the listener, whose result tells the helper whether the move happened. Drag start and end are
 * forwarded to the holder when it implements ItemMoveListener, which is how ScreenHolder scales
 * the dragged tile.
 */
package app.homescreen;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ScreenTouchCallback  extends ItemTouchHelper.Callback {

    private final ItemMoveListener moveListener;

     ScreenTouchCallback(ItemMoveListener moveListener){
        this.moveListener = moveListener;
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed up, down, start and end; the swipe flags are 0.
        int verticalDrag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int horizontalDrag = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(verticalDrag | horizontalDrag, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        //disable item long press handle
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A false result, such as when a locked tile is involved, leaves the items in place.
        return moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a non-idle state, such as drag start, triggers onItemSelected; on idle the helper
        // passes no holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof ItemMoveListener)
                ((ItemMoveListener) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // After the helper restores the view, the holder is told the drag ended so it can scale
        // back.
        super.clearView(recyclerView, viewHolder);
        if(viewHolder instanceof ItemMoveListener)
            ((ItemMoveListener) viewHolder).onItemClear(viewHolder.getAdapterPosition());
    }
}
