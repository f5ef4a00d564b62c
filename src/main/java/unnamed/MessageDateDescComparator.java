/*
 * Orders messages newest first by swapping the operands of the display-time comparison.
 */
package unnamed;

import java.util.Comparator;

class MessageDateDescComparator implements Comparator<MailMessage> {
	@Override
	public int compare(MailMessage lhs, MailMessage rhs) {
		return Long.valueOf(rhs.getDisplayTime()).compareTo(lhs.getDisplayTime());
	}
}
