package net.zenvanor.fallingstars.config;

/**
 * How entries are selected from a pool (stars of a spawn, rewards of a star).
 */
public enum SelectionMethod {
    /** Every entry rolls its own chance (percent). */
    ROLL_EACH,
    /** One entry is picked, its chance used as weight. */
    PICK_ONE
}
