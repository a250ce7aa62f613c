/*
 * Receives one callback per tab, sent only when a user tap selects that tab.
 */
package welretix;

public interface TabSelectionListener {
  void onGreyTabSelected();
  void onRedTabSelected();
  void onAllTabSelected();
  void onGreenTabSelected();
}
