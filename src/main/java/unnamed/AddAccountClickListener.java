/*
 * Gates adding an account on the license. With a paid license the tap launches
 * AccountSetupActivity; otherwise it shows the purchase dialog. In both cases the click is
 * reported as handled.
 */
package unnamed;

import android.preference.Preference;

import com.brasarex.MMApp;
import com.brasarex.activity.AccountSetupActivity;

class AddAccountClickListener implements Preference.OnPreferenceClickListener {
  final GeneralSettingsFragment fragment;

  AddAccountClickListener(GeneralSettingsFragment generalsettingsfragment) {
    fragment = generalsettingsfragment;
  }

  public boolean onPreferenceClick(Preference preference) {
    if (MMApp.instance.hasPaidLicense()) {
      ActivityLauncher.startActivity(fragment.getActivity(), AccountSetupActivity.class);
    } else {
      BillingHelper.showPurchaseDialog(fragment.getActivity());
    }
    return true;
  }
}
