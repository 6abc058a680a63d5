package bralanix.runtime;

/** What reading held values costs the host, in the work units a {@link WorkCheckpoint} is charged. */
final class HostWork {

    /** Bits in the machine word a unit of reading stands for. */
    private static final long WORD = 64;

    /** Not instantiable. */
    private HostWork() {
    }

    /**
     * The units that reading a value of {@code stored} bits costs: one a 64-bit word.
     */
    static long read(long stored) {
        // Even a value that fits in no bits at all, such as 0/1, is looked at once.
        return Math.max(1, (stored + WORD - 1) / WORD);
    }

    /**
     * The units that reading two values of {@code left} and {@code right} bits costs.
     */
    static long read(long left, long right) {
        return read(left) + read(right);
    }
}
