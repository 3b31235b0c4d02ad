/*
 * Shows each home page as a tile and handles reordering by drag, deleting a page, choosing the
 * main page and turning the trailing locked placeholder into a real page. bindScreen wires an
 * item's views and listeners. ClickListener sends the delete icon to removePage and other clicks
 * to selectPage, which falls back to refreshLastPage for a locked tile. onItemMove is driven by
 * ScreenTouchCallback and shifts the tile through adjacent swaps in both the list and
 * DragDropDatabase. All of these share the pages list with HomeScreenView, the "MAINHOMEPAGE"
 * preference and the changed flag read through hasChanged. setTouchHelper must be called before a
 * long press can start a drag.
 */
package app.homescreen;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import g.app.gl.home.ErrorSilencer;
import g.app.gl.home.AppPrefs;
import g.app.gl.home.R;
import app.gl.drag.DragDropDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Adapter over the list it was given, shared with HomeScreenView, so both see the same changes.
 * Any change to pages or order sets changed so the caller knows to reload.
 */
class HomeScreenAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    /**
     * Each item's position field is kept equal to its index here by bindScreen, onItemMove and
     * removePage.
     */
    private List<HomeScreenItem> pages;
    /**
     * Used by LongClickListener to start a drag by hand, since ScreenTouchCallback disables the
     * helper's own long-press drag.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Set by moves, removals and refreshLastPage, and never cleared, so it reports whether
     * anything changed during the adapter's whole life.
     */
    private boolean changed = false;
    /**
     * Pixel size computed by HomeScreenView and applied to every tile host in applySize.
     */
    private int itemWidth, itemHeight;

    HomeScreenAdapter(List<HomeScreenItem> items, int width, int height) {
        pages = items;
        itemHeight = height;
        itemWidth = width;
    }

    /**
     * Edits the host's existing layout params in place; they are non-null because the host comes
     * from an inflated layout.
     */
    private void applySize(RelativeLayout layout) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = itemHeight;
        params.width = itemWidth;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindScreen((ScreenHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Implements ItemMoveListener only so ScreenTouchCallback can scale the dragged tile; its
     * onItemMove is not used for reordering.
     */
    class ScreenHolder extends RecyclerView.ViewHolder implements ItemMoveListener {
        private RelativeLayout host;

        ScreenHolder(View view) {
            super(view);
            host = (RelativeLayout) view.findViewById(R.id.home_screen_item_host);
        }

        @Override
        public boolean onItemMove(int fromPos, int toPos) {
            return false;
        }

        @Override
        public void onItemSelected(int pos) {
            // Grows the tile to 110% over 200 ms while it is dragged; onItemClear shrinks it back
            // to 100%.
            AnimatorSet s = new AnimatorSet();
            s.play(ObjectAnimator.ofPropertyValuesHolder(itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f)).setDuration(200));
            s.start();
        }

        @Override
        public void onItemClear(int pos) {
            AnimatorSet s = new AnimatorSet();
            s.play(ObjectAnimator.ofPropertyValuesHolder(itemView, PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f)).setDuration(200));
            s.start();
        }
    }

    /**
     * bindViews runs first because it fills the view fields the later calls use. updateButtons
     * runs before updateBackground so a main tile ends with its delete icon hidden even though it
     * is unlocked. Any exception ends the bind silently and can leave the tile partly set up.
     */
    public void bindScreen(ScreenHolder holder, int index) {
        try {
            HomeScreenItem item = pages.get(index);
            item.bindViews(holder.host, index);
            applySize(holder.host);
            item.updatePreview();
            // Listeners find their item through the view tags that bindViews set, not through the
            // holder position.
            item.getDeleteView().setOnClickListener(new ClickListener());
            item.getPageView().setOnClickListener(new ClickListener());
            item.updateButtons();
            item.getPageView().setOnLongClickListener(new LongClickListener(holder));
            item.updateBackground();
        } catch (Exception ignored) {
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The delete icon removes by the item's stored position. Any other click tries to make
            // it main, and a locked tile is unlocked instead.
            if (v.getId() == R.id.home_screen_item_delete) {
                removePage(((HomeScreenItem) v.getTag()).position);
            } else if (!selectPage((HomeScreenItem) v.getTag()))
                refreshLastPage();
        }
    }

    /**
     * Returns false only for a locked item. An item that is already main returns true with no
     * change. Otherwise it clears the old main at the stored index when that index is still in
     * range (a stored 3 with 3 pages clears nothing) and then stores this item's position.
     */
    private boolean selectPage(HomeScreenItem item) {
        if (!item.isLocked()) {
            if (item.main)
                return true;
            item.setMain(true);
            int pos = AppPrefs.prefs.getInt("MAINHOMEPAGE", 0);
            if (pages.size() > pos)
                pages.get((pos)).setMain(false);
            AppPrefs.prefs.edit().putInt("MAINHOMEPAGE", item.position).apply();
            return true;
        }
        return false;
    }

    private class LongClickListener implements View.OnLongClickListener {

        private ScreenHolder holder;

        LongClickListener(ScreenHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onLongClick(View v) {
            // Locked placeholders cannot be dragged, but the long press is still consumed.
            if (((HomeScreenItem) v.getTag()).isLocked())
                return true;
            touchHelper.startDrag(holder);
            return true;
        }
    }

    /**
     * Refuses a move if either end is locked, which keeps the placeholder last. It moves one step
     * at a time so the database follows the list. For example, 0 to 2 swaps 0 with 1 and then 1
     * with 2, so the item from 0 ends at 2 and the other two each move down one. Positions are set
     * from the loop index before Collections.swap, so item1 and item2 still refer to the pair
     * being swapped.
     */
    @Override
    public boolean onItemMove(int fromPos, int toPos) {
        try {
            HomeScreenItem from = pages.get(fromPos), to = pages.get(toPos);
            if (from.isLocked() || to.isLocked())
                return false;
            changed = true;
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    HomeScreenItem item1 = pages.get(i), item2 = pages.get(i + 1);
                    int page1 = item1.getPageNumber(), page2 = item2.getPageNumber();
                    DragDropDatabase.swapPages(page1, page2);
                    item1.position = i + 1;
                    item2.position = i;
                    Collections.swap(pages, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    HomeScreenItem item1 = pages.get(i), item2 = pages.get(i - 1);
                    int page1 = item1.getPageNumber(), page2 = item2.getPageNumber();
                    DragDropDatabase.swapPages(page1, page2);
                    item1.position = i - 1;
                    item2.position = i;
                    Collections.swap(pages, i, i - 1);
                }
            }
            // One notification covers the whole move, matching the net result of the swaps.
            notifyItemMoved(fromPos, toPos);
            // The main item's index may have shifted, so the preference is rewritten.
            saveMainPage();
            return true;
        } catch (Exception ex) {
            // On failure the move is reported as refused.
            ErrorSilencer.swallow(ex);
            return false;
        }
    }

    @Override
    public void onItemSelected(int pos) {

    }

    public ScreenHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_screen_item, parent, false);
        return new ScreenHolder(view);
    }

    /**
     * Turns the last tile into a real page. setLocked(false) comes before addNewPageIfNeeded
     * because that method returns early while the last tile is locked. The new database page is
     * assumed to be the last id from getPageIds and becomes this tile's page number.
     */
    void refreshLastPage() {
        if (pages.size() <= AppPrefs.maxPages) {

            HomeScreenItem item = pages.get(pages.size() - 1);
            item.setLocked(false);
            item.updateButtons();
            addNewPageIfNeeded();
            item.setBitmap(DragDropDatabase.createPage());
            List<Integer> pageIds = DragDropDatabase.getPageIds();
            item.setPageNumber(pageIds.get(pageIds.size() - 1));
            changed = true;
        }
    }

    /**
     * Adds at most one placeholder: none if the last tile is already locked, and none once the
     * list has reached AppPrefs.maxPages.
     */
    private void addNewPageIfNeeded() {
        if (pages.get(pages.size() - 1).isLocked())
            return;
        if (pages.size() < AppPrefs.maxPages) {
            HomeScreenItem baseItem = new HomeScreenItem();
            baseItem.setLocked(true);
            baseItem.setBitmap(null);
            pages.add(baseItem);
            notifyItemInserted(pages.size() - 1);
        }
    }

    @Override
    public void onItemClear(int pos) {

    }

    boolean hasChanged() {
        return changed;
    }

    /**
     * Stores the position of any item flagged main; if no item is main, the preference stays as it
     * was.
     */
    private void saveMainPage() {
        for (HomeScreenItem item : pages) {
            if (item.main)
                AppPrefs.prefs.edit().putInt("MAINHOMEPAGE", item.position).apply();
        }
    }

    /**
     * Deletes the database page by its page number before the list entry is removed. It may append
     * a placeholder if the list had been full, then shifts later positions down. For example,
     * removing index 1 from A0, B1, C2 leaves A0, C1.
     */
    public void removePage(int position) {
        try {
            changed = true;
            DragDropDatabase.deletePage(pages.get(position).getPageNumber());
            pages.remove(position);
            notifyItemRemoved(position);
            addNewPageIfNeeded();
            for (int i = position; i < pages.size(); i++) {
                pages.get(i).position--;
            }
            saveMainPage();
        } catch (Exception ex) {
            ErrorSilencer.swallow(ex);
        }
    }
}
