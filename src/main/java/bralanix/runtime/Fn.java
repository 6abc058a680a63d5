package bralanix.runtime;

/** A function as compiled code passes it: its arguments come in as one array. */
@FunctionalInterface
public interface Fn {
    /**
     * Applies the function.
     *
     * @param arguments the arguments, in the order the function declares them
     * @return the function's result
     */
    Object apply(Object[] arguments);
}
