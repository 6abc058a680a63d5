package bralanix.runtime;

/**
 * A state declared out of reach was reached anyway. The reason states which.
 */
public final class UnreachableReached extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnreachableReached(String reason) {
        super(reason);
    }

    /** Throws with the reason; never returns normally. */
    public static Object reached(String reason) {
        // The return type is Object so a call can stand as an expression, as in return
        // reached(...).
        throw new UnreachableReached(reason);
    }
}
