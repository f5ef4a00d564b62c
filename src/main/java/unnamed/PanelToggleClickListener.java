/*
 * Click handler that toggles a sliding-up panel and does nothing while the panel is disabled. A
 * panel that is neither expanded nor anchored opens to its anchor point, not fully, and any other
 * state collapses it.
 */
package unnamed;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class PanelToggleClickListener implements View.OnClickListener {

    final SlidingUpPanelLayout panel;
    
    public PanelToggleClickListener(SlidingUpPanelLayout panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        if (panel.isEnabled()) {
            if (!panel.isPanelExpanded() && !panel.isPanelAnchored()) {
                panel.expandPanel(panel.getAnchorPoint());
            } else {
                panel.collapsePanel();
            }
        }
    }
}
