/*
 * Navigation and shared state the setup activity offers its fragments, which cast their context to
 * this type in onAttach.
 */
package unnamed;

import android.support.v4.app.Fragment;

public interface SetupHost {

    Account2 getAccount();
    void advance();
    void goBack();
    void navigateTo(ConnectionSettings settings);
    void replaceFragment(Fragment fragment);
    void setNextEnabled(boolean enabled);
    void setNavigationEnabled(boolean enabled);
    void closeSetup();
    void finishSetup();

}
