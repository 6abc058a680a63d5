package bralanix.runtime;

/**
 * Receives charges for units of work against a caller-selected budget.
 */
@FunctionalInterface
public interface WorkCheckpoint {
    /** Charges this many abstract work units. */
    void spend(long work);

    /** Charges one abstract work unit. */
    default void pass() {
        // An implementation that overrides only spend gets per-step charging through this.
        spend(1);
    }

    /** A checkpoint that charges nothing. */
    WorkCheckpoint NONE = amount -> {};
}
