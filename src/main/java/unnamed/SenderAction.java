/*
 * Three sender action constants, ARCHIVE, MUTE and BLOCK, without fields.
 */
package unnamed;

public enum SenderAction {
	ARCHIVE,
	MUTE,
	BLOCK
}
