package bralanix.runtime;

/** The room a collection has for its items: a vector counts them in an {@code int}. */
final class Capacity {
    private Capacity() {}

    /**
     * Raises when a {@code what} already holding {@code count} items has no room for one more.
     *
     * @param count the items held now
     * @param what the collection, as the message names it
     */
    static void oneMore(int count, String what) {
        if (count == Integer.MAX_VALUE) {
            throw new ConstraintViolation(what + " holds " + count + " items, and has no room for one more");
        }
    }

    /**
     * Raises when {@code from..=to} holds more integers than a List can; {@code from} is at most {@code to}.
     *
     * @param from the first integer
     * @param to the last integer
     */
    static void span(long from, long to) {
        // to - from read as unsigned is exact for every from <= to, so nothing overflows. The span
        // holds to - from + 1 integers, and a List holds at most Integer.MAX_VALUE.
        if (Long.compareUnsigned(to - from, Integer.MAX_VALUE - 1L) > 0) {
            throw new ConstraintViolation("List " + from + "..=" + to + " holds more integers than a List can");
        }
    }
}
