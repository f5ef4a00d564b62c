package unnamed;

/**
 * What a fetch loads: flags, envelope headers, the MIME structure or the whole message.
 */
public enum FetchItem {
    FLAGS, ENVELOPE, STRUCTURE, BODY_SANE
}
