/*
 * Holds the state of one page tile: its database page number, list position, preview bitmap, and
 * locked and main flags. It also holds the views of the host it is currently bound to. bindViews
 * attaches it to a host and tags each view with the item so listeners can find it. The update
 * methods then redraw those views from the flags.
 */
package app.homescreen;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import g.app.gl.home.R;

public class HomeScreenItem {

    View itemView;
    ImageView pageView, deleteView, newView;
    /**
     * Database page id passed to DragDropDatabase; separate from the tile's position in the list.
     */
    int pageNumber;
    Bitmap bitmap = null;
    boolean locked = false;
    /**
     * Index in the adapter's list, used for the "MAINHOMEPAGE" preference and for removal.
     */
    int position;
    private final int backgroundColor = 0x30FFFFFF;
    public boolean main = false;

    public HomeScreenItem() {
    }

    /**
     * A main tile hides its delete icon. For a non-main locked tile, the delete icon is left as
     * updateButtons set it.
     */
    void updateBackground() {
        if (main) {
            getPageView().setBackgroundResource(R.drawable.home_page_bk);
            getDeleteView().setVisibility(View.GONE);
        } else {
            getPageView().setBackgroundColor(backgroundColor);
            if (locked)
                return;
            getDeleteView().setVisibility(View.VISIBLE);
        }
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Must run before any update method or view getter, since the view fields stay null until
     * then.
     */
    void bindViews(View view, int position) {
        this.position = position;
        itemView = view;
        pageView = (ImageView) itemView.findViewById(R.id.home_screen_item_page);
        deleteView = (ImageView) itemView.findViewById(R.id.home_screen_item_delete);
        newView = (ImageView) itemView.findViewById(R.id.home_screen_item_new);

        itemView.setTag(this);
        pageView.setTag(this);
        deleteView.setTag(this);
        newView.setTag(this);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Redraws right away, so the item must already be bound to views.
     */
    public void setMain(boolean main) {
        this.main = main;
        updateBackground();
    }

    boolean isLocked() {
        return locked;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    void updatePreview() {
        if (bitmap == null) {
            pageView.setImageDrawable(null);
        } else
            pageView.setImageBitmap(bitmap);
    }

    void updateButtons() {
        if (isLocked()) {
            newView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.GONE);
        } else {
            newView.setVisibility(View.GONE);
            deleteView.setVisibility(View.VISIBLE);
        }
    }

    ImageView getPageView() {
        return pageView;
    }

    ImageView getDeleteView() {
        return deleteView;
    }

}
