package bralanix.runtime;

/** The marker for a number that is not a whole number. */
public final class NotWhole {
    /** The singleton value. */
    public static final NotWhole INSTANCE = new NotWhole();
}
