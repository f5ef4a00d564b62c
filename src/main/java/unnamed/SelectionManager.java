/*
 * Tracks a multi-item selection tied to an action mode. The first toggle creates the list and
 * starts the mode through the host. Later toggles add or remove the item and notify the host, and
 * removing the last item finishes the mode. selectedItems exists only while the mode is active, so
 * setItems and clearSelection must be called only then.
 */
package unnamed;

import android.view.ActionMode;

import java.util.ArrayList;
import java.util.List;

public final class SelectionManager<T extends Entity> {
	
	SelectionHost<T> host;
    List<T> selectedItems;
    ActionMode.Callback callback = new SelectionActionModeCallback(this);
    ActionMode actionMode;
	
	public SelectionManager(SelectionHost<T> host) {
		this.host = host;
	}

	public boolean isActive() {
		
		return (this.actionMode != null);
	}
	
	public boolean isSelected(T item) {
		
		if (this.isActive()) {
			return this.selectedItems.contains(item);
		} else {
			return false;
		}
	}
	
	public void invalidateActionMode() {
		
		if (this.isActive()) {
			this.actionMode.invalidate();
		}
	}
	
	public void setItems(List<T> items) {
		
		this.selectedItems.clear();
		this.selectedItems.addAll(items);
	}
	
	public void clearSelection() {
		
		this.selectedItems.clear();
	}
	
	public void toggleSelection(T item) {

		if (!this.isActive()) {

			// Enable action mode
			selectedItems = new ArrayList<T>();
			selectedItems.add(item);

			// If the host returns null, actionMode stays null, isActive stays false and the next
			// toggle starts over.
			actionMode = host.startActionMode(callback);
			this.host.updateActionMode(actionMode, selectedItems);

		} else {

			// remove uses equals, so an item equal to a selected one deselects it.
			if (selectedItems.remove(item)) {
				
				if (selectedItems.size() == 0) {
					// finish triggers the callback's onDestroyActionMode, which clears the list
					// and reports the mode inactive.
					actionMode.finish();
				} else {
					this.host.updateActionMode(actionMode, selectedItems);
				}

			} else {
				selectedItems.add(item);
				this.host.updateActionMode(actionMode, selectedItems);
			}

		}
	}
}
