/*
 * Body transfer encodings a MailMessage records through setContentTransferEncoding.
 */
package unnamed;

public enum ContentTransferEncoding {
	Plain,
	QuotedPrintable,
	Bas64
}
