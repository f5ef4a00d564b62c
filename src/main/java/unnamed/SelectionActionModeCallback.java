/*
 * Connects the ActionMode lifecycle to SelectionManager. It inflates the host's menu and updates
 * it with the selected count, and passes item clicks to the host along with the selected list.
 * When the mode ends it resets the manager's fields, which makes isActive report false.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

class SelectionActionModeCallback implements ActionMode.Callback {

	final SelectionManager selection;
	
	SelectionActionModeCallback(SelectionManager selection) {
		this.selection = selection;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		return this.selection.host.updateMenu(menu, selection.selectedItems.size());
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

		int size = this.selection.selectedItems.size();

		this.selection.selectedItems.clear();
		// Nulling actionMode is what makes SelectionManager.isActive false, and a null list makes
		// the next toggle build a fresh one.
		this.selection.selectedItems = null;
		this.selection.actionMode = null;

		// size is read before the clear. When the mode ends because the last item was deselected,
		// size is 0 and the host gets false.
		this.selection.host.setActionModeActive((size > 0));
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		mode.setTitleOptionalHint(true);
		mode.setTitle(null);

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(this.selection.host.getMenuResource(), menu);

		this.selection.host.updateMenu(menu, selection.selectedItems.size());

		return true;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		boolean handled = false;

		// Guards against a click arriving after onDestroyActionMode has nulled the list.
		if (this.selection.host != null && this.selection.selectedItems != null) {

			final boolean result = this.selection.host.onMenuItemClicked(this.selection.selectedItems, item);

			if (result) {
				// A handled click ends the mode, which runs onDestroyActionMode and clears the
				// selection.
				this.selection.actionMode.finish();
			}

			handled = result;
		}
		
		return handled;
	}

}
