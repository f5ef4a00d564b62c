/*
 * Opens a cancelable colour picker over the contact settings screen, with round buttons in three
 * columns filled from the contact_colours array. The chosen colour goes to a
 * ContactColourCallback, which holds this listener to reach the fragment's contact.
 */
package unnamed;

import android.preference.Preference;

import com.brasarex.R;

class ChooseThemeClickListener implements Preference.OnPreferenceClickListener {
  final ContactSettingsFragment fragment;

  ChooseThemeClickListener(ContactSettingsFragment contactsettingsfragment) {
    fragment = contactsettingsfragment;
  }

  public boolean onPreferenceClick(Preference preference) {
    ColourPickerDialog colourpickerdialog = new ColourPickerDialog(fragment.getActivity());
    colourpickerdialog.setListener(new ContactColourCallback(this)).setRoundButtons(true).setColumns(3).setColours(R.array.contact_colours)
        .setTitle(fragment.getString(R.string.pref_contact_choose_theme_title)).setCancelable(true);
    colourpickerdialog.show();
    return true;
  }
}
