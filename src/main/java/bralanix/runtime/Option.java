package bralanix.runtime;

/** A value that may be absent: a {@link Some} holds one, the one {@link None} holds none. */
public sealed interface Option<T> permits Option.Some, Option.None {

    /** The present value {@code value}. */
    static <T> Option<T> some(T value) {
        return new Some<>(value);
    }

    /** The absent value. */
    static <T> Option<T> none() {
        return (Option<T>) None.INSTANCE;
    }

    /** A present value. */
    record Some<T>(T value) implements Option<T> {}

    /** The absent value; {@link #none()} answers its one instance. */
    final class None<T> implements Option<T> {
        private static final None<?> INSTANCE = new None<>();

        private None() {
        }

        @Override
        public String toString() {
            return "None";
        }
    }
}
