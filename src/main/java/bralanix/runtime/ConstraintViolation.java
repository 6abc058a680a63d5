package bralanix.runtime;

/** Thrown when a value falls outside the range its operation allows. */
public final class ConstraintViolation extends RuntimeException {
    /**
     * A fixed identifier keeps a serialized instance matching this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The value fell outside its range.
     *
     * @param message describes the value and the range it left
     */
    public ConstraintViolation(String message) {
        super(message);
    }
}
