/*
 * Callback interface with one method that receives a selected position as an int.
 */
package unnamed;

public interface IndexListener {
    void onIndexSelected(int position);
}
