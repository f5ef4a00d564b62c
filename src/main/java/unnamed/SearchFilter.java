/*
 * Twenty-one search filter constants, declaring no fields or methods of their own.
 */
package unnamed;

public enum SearchFilter {
	MESSAGES,
	THREADS,
	DRAFT,
	FLAGGED,
	UNREAD,
	UNREPLIED,
	FORWARDED,
	IMPORTANT,
	TO_ME,
	CC_ME,
	BCC_ME,
	BY_ME,
	ATT_ANY,
	ATT_WORD,
	ATT_EXCEL,
	ATT_PPT,
	ATT_PDF,
	ATT_IMG,
	ATT_VID,
	ATT_AUD,
	ATT_ZIP
}
