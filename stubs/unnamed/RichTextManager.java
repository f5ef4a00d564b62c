package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.onegravity.rteditor.RTEditText;

/**
 * Stand-in for Android-RTEditor's RTManager (not served): joins a RichTextToolbar to the RTEditText it
 * formats and shows the toolbar for a rich text editor. The editor keeps its own styled text across
 * recreation, so no further state is saved.
 */
public class RichTextManager {

    ViewGroup toolbarContainer;
    RichTextToolbar toolbar;

    public RichTextManager(RichTextApi api, Bundle savedInstanceState) {
    }

    public void registerToolbar(ViewGroup toolbarContainer, RichTextToolbar toolbar) {
        this.toolbarContainer = toolbarContainer;
        this.toolbar = toolbar;
    }

    public void registerEditor(RTEditText editor, boolean richText) {
        if (toolbar != null) {
            toolbar.editor = editor;
            toolbarContainer.setVisibility(richText ? View.VISIBLE : View.GONE);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy(boolean isSaved) {
        if (toolbar != null) {
            toolbar.editor = null;
        }
        toolbar = null;
        toolbarContainer = null;
    }
}
