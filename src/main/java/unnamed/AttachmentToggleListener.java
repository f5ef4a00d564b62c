/*
 * Expands or collapses the compose screen's attachment list on each click, using the attachment
 * info wrapper's Boolean tag as the open flag and swapping the arrow icon to match.
 */
package unnamed;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import android.view.View;

import com.brasarex.R;

class AttachmentToggleListener implements View.OnClickListener {
	
	final ComposeFragment fragment;
	
	AttachmentToggleListener(ComposeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		// The tag starts as false in onCreateView, and addAttachmentView and removeAttachment also
		// set it, so clicks stay in step with those changes.
		if (fragment.attachmentInfoWrapper.getTag().equals(false)) {
			fragment.attachmentInfoWrapper.setTag(true);
			fragment.attachmentToggle.setImageDrawable(new IconicsDrawable(fragment.getActivity(), GoogleMaterial.Icon.gmd_expand_less).colorRes(R.color.divider_color).sizeDp(16));
			fragment.attachmentHolder.setVisibility(View.VISIBLE);
		} 
		else {
			fragment.attachmentInfoWrapper.setTag(false);
			fragment.attachmentToggle.setImageDrawable(new IconicsDrawable(fragment.getActivity(), GoogleMaterial.Icon.gmd_expand_more).colorRes(R.color.divider_color).sizeDp(16));
			fragment.attachmentHolder.setVisibility(View.GONE);
		}
	}
	
}
