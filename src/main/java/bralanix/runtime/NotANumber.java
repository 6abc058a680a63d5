package bralanix.runtime;

/** The marker for a text that is not a number. */
public final class NotANumber {
    /** The singleton value. */
    public static final NotANumber INSTANCE = new NotANumber();
}
