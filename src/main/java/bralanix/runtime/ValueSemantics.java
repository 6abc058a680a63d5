package bralanix.runtime;

import org.jspecify.annotations.Nullable;

/** Values that define their own structural equality and hashing. */
public interface ValueSemantics {

    /**
     * Compares by value with no budget.
     */
    default boolean valueEquals(@Nullable Object expected) {
        // This delegates with NONE, so implementing only the checkpoint form serves both entry
        // points, and the two give the same answer.
        return valueEquals(expected, WorkCheckpoint.NONE);
    }

    /**
     * Compares by value, reporting comparison work through {@code checkpoint}.
     */
    boolean valueEquals(@Nullable Object expected, WorkCheckpoint checkpoint);

    /**
     * Hashes consistently with {@link #valueEquals}, with no budget.
     */
    default int valueHash() {
        return valueHash(WorkCheckpoint.NONE);
    }

    /**
     * Hashes consistently with {@link #valueEquals}, reporting structural work through {@code checkpoint}.
     */
    int valueHash(WorkCheckpoint checkpoint);
}
