package bralanix.runtime;

/** The marker for a text that is not a time. */
public final class NotATime {
    /** The singleton value. */
    public static final NotATime INSTANCE = new NotATime();
}
