package bralanix.runtime;

import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/** The words for a present or absent value — an {@code Option}. */
public final class Options {
    private Options() {}

    /**
     * Passes a present value through the function carried; an absent value stays absent.
     *
     * @param carried passes the value inside the present option
     * @param offered the option
     * @return the passed value as present, or the absent value
     */
    public static Option<Object> map(Fn carried, Option<?> offered) {
        // Fn takes its arguments as an array, so the present value goes in as the only item. The
        // function is never called for an absent option.
        return offered instanceof Option.Some some
                ? Option.some(carried.apply(new Object[] {some.value()})) : Option.none();
    }

    /**
     * Passes a present value through the function carried; an absent value becomes null.
     *
     * @param canonicalize the function applied to the present value
     * @param offered the option
     * @return the function's result, or null when the option is absent
     */
    public static @Nullable Object encodedOrNull(
            Function<Object, Object> canonicalize, Option<?> offered) {
        // An absent option answers a bare null rather than an Option, and the function is not
        // called.
        return offered instanceof Option.Some some ? canonicalize.apply(some.value()) : null;
    }

    /**
     * Passes a present value through the function carried; an absent value stays absent.
     *
     * @param canonicalize the function applied to the present value
     * @param offered the option
     * @return the function's result as present, or the absent value
     */
    public static Option<Object> mapWith(
            Function<Object, Object> canonicalize, Option<?> offered) {
        return offered instanceof Option.Some some
                ? Option.some(canonicalize.apply(some.value())) : Option.none();
    }
}
