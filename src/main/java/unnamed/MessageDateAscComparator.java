/*
 * Orders messages oldest first by display time, preferring internal date over header date.
 */
package unnamed;

import java.util.Comparator;

class MessageDateAscComparator implements Comparator<MailMessage> {
	@Override
	public int compare(MailMessage lhs, MailMessage rhs) {
		return Long.valueOf(lhs.getDisplayTime()).compareTo(rhs.getDisplayTime());
	}
}
