/*
 * Names the positions a sliding panel can be in, including hidden and mid-drag.
 */
package unnamed;

public enum PanelState {
  EXPANDED,
  COLLAPSED,
  ANCHORED,
  HIDDEN,
  DRAGGING,
}
