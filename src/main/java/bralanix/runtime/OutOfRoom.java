package bralanix.runtime;

/** Thrown when a computation runs out of the room it is allowed. */
public final class OutOfRoom extends RuntimeException {
    /**
     * A fixed identifier keeps a serialized instance matching this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The room ran out.
     *
     * @param message describes the room that ran out
     */
    public OutOfRoom(String message) {
        super(message);
    }
}
