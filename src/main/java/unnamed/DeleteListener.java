/*
 * Single-method callback that carries the position of the item to delete.
 */
package unnamed;

public interface DeleteListener {
    void onDeleteClick(int position);
}
