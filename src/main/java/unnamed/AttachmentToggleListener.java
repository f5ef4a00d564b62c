package unnamed;

import android.view.View;

import com.brasarex.R;

/**
 * Shared by the toggle button and the info wrapper. The wrapper's Boolean tag is the expanded
 * state, and only the attachment list's visibility changes.
 */
class AttachmentToggleListener implements View.OnClickListener {
	
	final ComposeFragment fragment;
	
	AttachmentToggleListener(ComposeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {
		if (fragment.attachmentInfoWrapper.getTag().equals(false)) {
			fragment.attachmentInfoWrapper.setTag(true);
			fragment.attachmentToggle.setImageDrawable(new IconDrawable(fragment.getActivity(), MaterialIcon.gmd_expand_less).withColorRes(R.color.divider_color).withSizeDp(16));
			fragment.attachmentHolder.setVisibility(View.VISIBLE);
		} 
		else {
			fragment.attachmentInfoWrapper.setTag(false);
			fragment.attachmentToggle.setImageDrawable(new IconDrawable(fragment.getActivity(), MaterialIcon.gmd_expand_more).withColorRes(R.color.divider_color).withSizeDp(16));
			fragment.attachmentHolder.setVisibility(View.GONE);
		}
	}
	
}
