package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Callbacks a screen supplies to SelectionManager, with T as the selected item type. The list
 * passed in is the manager's live list, which it clears when the mode ends.
 */
public interface SelectionHost<T> {

	/**
	 * Return ActionMode menu item resource
	 * 
	 */
	public int getMenuResource();
	
	/**
	 * Update ActionMode menu before it is shown
	 * 
	 */
	public boolean updateMenu(Menu menu, int selectedCount);
	
	/**
	 * Called when action mode ends; true if items were selected
	 * 
	 */
	public void setActionModeActive(boolean active);
	
	/**
	 * Init action mode
	 * 
	 */
	public ActionMode startActionMode(ActionMode.Callback callback);

	/**
	 * Something changed in the list of selected items
	 * 
	 * @param actionMode	Active action mode
	 * @param items			List of selected items
	 * 
	 */	
	public void updateActionMode(ActionMode actionMode, List<T> items);
	
	/**
	 * Called when an ActionBar menu item has been clicked
	 * 
	 * @param items	List of selected items
	 * @param item	Clicked MenuItem
	 * 
	 */
	public boolean onMenuItemClicked(List<T> items, MenuItem item);
}
