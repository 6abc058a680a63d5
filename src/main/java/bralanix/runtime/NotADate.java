package bralanix.runtime;

/** The marker for a text that is not a date. */
public final class NotADate {
    /** The singleton value. */
    public static final NotADate INSTANCE = new NotADate();
}
