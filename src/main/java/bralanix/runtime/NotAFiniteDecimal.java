package bralanix.runtime;

/** The marker for a text that is not a finite decimal. */
public final class NotAFiniteDecimal {
    /** The singleton value. */
    public static final NotAFiniteDecimal INSTANCE = new NotAFiniteDecimal();
}
