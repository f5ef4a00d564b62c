/*
 * Applies a picked colour to the contact held by ContactSettingsFragment, reached through the
 * ChooseThemeClickListener it was built with. It stores the colour index as the contact's theme.
 * When the contact has no address book entry, it also stores a generated avatar image. It then
 * queues a contact refresh and closes the settings activity with result code 20. Cancelling the
 * picker does nothing.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Log;

import com.brasarex.MMApp;
import com.brasarex.R;
import com.brasarex.service.ContactsService;

class ContactColourCallback implements ColourPickerListener {
  final ChooseThemeClickListener clickListener;

  ContactColourCallback(ChooseThemeClickListener choosethemeclicklistener) {
    clickListener = choosethemeclicklistener;
  }

  @Override
  public void onCancelled() {
  }

  @Override
  public void onColourSelected(int i, int j) {
    if (clickListener.fragment.contact.getAddressBookId() == 0L) {
      // no address book entry: store a generated avatar in the chosen colour
      TypedArray typedarray = clickListener.fragment.getResources().obtainTypedArray(R.array.contact_colours);
      // The avatar is generated from the contact's email and name, in the colour at position i of
      // the array.
      Bitmap bitmap = MMApp.instance.getAvatarGenerator().generate(new EmailAddress(clickListener.fragment.contact.getEmail(), clickListener.fragment.contact.getContactName()), typedarray.getColor(i, R.color.primary));
      // If avatar generation or its byte encoding yields null, no theme is written on this branch.
      // The refresh and finish below still run.
      if(bitmap != null)
      {
        byte abyte2[] = BitmapUtils.toBytes(bitmap);
        if(abyte2 != null)
        {
          if(AppConfig.DEBUG)
            Log.d("Brasarex", (new StringBuilder("Calculated fallback for non-existant contact: ")).append(clickListener.fragment.contact.getEmail()).toString());
          MMApp.instance.getService(ContactDao.class).setTheme(clickListener.fragment.contact.getTypedId().longValue(), i, abyte2);
        }
      }
      // Recycled after both null checks, so the array is released whichever way they went.
      typedarray.recycle();
    } else {
      // Contacts linked to the address book get only the colour index; the image argument is null.
      MMApp.instance.getService(ContactDao.class).setTheme(clickListener.fragment.contact.getTypedId().longValue(), i, null);
    }
    ContactsService.queueContactRefresh(clickListener.fragment.contact.getTypedId());
    // Closing right after the write means the settings screen never stays open once a colour is
    // chosen.
    clickListener.fragment.getActivity().setResult(20);
    clickListener.fragment.getActivity().finish();
  }
}
