/*
 * Callbacks for drag reordering: move, drag start, drag end.
 */
package app.homescreen;

public interface ItemMoveListener {

    boolean onItemMove(int fromPos, int toPos);

    void onItemSelected(int pos);

    void onItemClear(int pos);
}
