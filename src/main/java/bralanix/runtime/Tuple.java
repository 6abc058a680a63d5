package bralanix.runtime;

import org.jspecify.annotations.Nullable;

/**
 * A positional group of values. A 2-tuple is a {@link Pair}; every other arity is a {@link Wide}.
 */
public sealed interface Tuple permits Tuple.Pair, Tuple.Wide {

    /** Builds a pair: {@code Tuple.of(4, "four")}. */
    static Tuple of(Object a, Object b) {
        // A call with two arguments resolves to this overload rather than the varargs one, so no
        // array is allocated.
        return new Pair(a, b);
    }

    /**
     * Builds a tuple from a copy of {@code values}, so a caller still holding the array cannot rewrite the tuple's
     * slots through it.
     */
    static Tuple of(Object... values) {
        // The copy is shallow: the element objects themselves are still shared with the caller.
        return ofOwned(values.clone());
    }

    /**
     * Builds a tuple over {@code values} without copying — for arrays nothing else holds.
     */
    static Tuple ofOwned(Object... values) {
        // Arity two always becomes a Pair, and every other arity, including 0 and 1, becomes a
        // Wide. A Wide keeps this very array, so later writes to it show through the tuple.
        return values.length == 2 ? new Pair(values[0], values[1]) : new Wide(values);
    }

    /** The element at {@code index}. */
    Object get(int index);

    /** The arity. */
    int size();

    /**
     * Positionwise structural equality: arity and every element compare by value, across both representations.
     * Compares with no budget.
     */
    static boolean same(Tuple tuple, @Nullable Object other) {
        return same(tuple, other, WorkCheckpoint.NONE);
    }

    /**
     * Positionwise equality that passes {@code checkpoint} to every element comparison.
     */
    static boolean same(Tuple tuple, @Nullable Object other, WorkCheckpoint checkpoint) {
        // The identity check returns before any element comparison, so nothing is charged to the
        // checkpoint.
        if (tuple == other) {
            return true;
        }
        // A Pair and a Wide of equal size are compared element by element; their representation
        // does not matter.
        if (!(other instanceof Tuple peer) || peer.size() != tuple.size()) {
            return false;
        }
        for (int i = 0; i < tuple.size(); i++) {
            if (!Values.equal(tuple.get(i), peer.get(i), checkpoint)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A hash consistent with {@link #same} across representations — positionwise element hashes folded in order.
     */
    static int hashOf(Tuple tuple) {
        return hashOf(tuple, WorkCheckpoint.NONE);
    }

    /**
     * Positionwise element hashes folded in order, each element hashed under {@code checkpoint}.
     */
    static int hashOf(Tuple tuple, WorkCheckpoint checkpoint) {
        int hash = 1;
        for (int i = 0; i < tuple.size(); i++) {
            // The fold is 31 * hash + element hash, so an empty tuple hashes to 1 and (a, b)
            // hashes to 31 * (31 + hash(a)) + hash(b).
            hash = 31 * hash + Values.hash(tuple.get(i), checkpoint);
        }
        return hash;
    }

    /** The rendering: {@code (4, four, true)}. */
    static String show(Tuple tuple) {
        StringBuilder out = new StringBuilder("(");
        for (int i = 0; i < tuple.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            // Elements render through their toString, so text is not quoted and a null element
            // prints as "null".
            out.append(tuple.get(i));
        }
        return out.append(')').toString();
    }

    /**
     * A 2-tuple with its two elements as public fields.
     */
    final class Pair implements Tuple {
        public final Object first;
        public final Object second;

        public Pair(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Object get(int i) {
            return switch (i) {
                case 0 -> first;
                case 1 -> second;
                // Only indexes 0 and 1 exist; any other index throws.
                default -> throw new IndexOutOfBoundsException(i);
            };
        }

        @Override
        public int size() {
            return 2;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // Equality goes through same(), so a Pair can equal a Wide holding the same two
            // elements.
            return Tuple.same(this, o);
        }

        @Override
        public int hashCode() {
            return Tuple.hashOf(this);
        }

        @Override
        public String toString() {
            return Tuple.show(this);
        }
    }

    /**
     * A tuple of any arity other than two, backed by an array.
     */
    final class Wide implements Tuple {
        private final Object[] elements;

        Wide(Object[] elements) {
            this.elements = elements;
        }

        @Override
        public Object get(int i) {
            // An out-of-range index throws ArrayIndexOutOfBoundsException.
            return elements[i];
        }

        @Override
        public int size() {
            return elements.length;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            return Tuple.same(this, o);
        }

        @Override
        public int hashCode() {
            return Tuple.hashOf(this);
        }

        @Override
        public String toString() {
            return Tuple.show(this);
        }
    }
}
