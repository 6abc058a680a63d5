package bralanix.runtime;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * <strong>Value semantics</strong> — two values are the same when their content is the same. Equality, hashing and
 * ordering by content for the runtime's value shapes.
 *
 * <p>
 * A {@code null} equals only {@code null} and hashes to {@code 0}.
 */
public final class Values {

    /**
     * Not instantiable.
     */
    private Values() {
    }

    /**
     * Is {@code left} equal to {@code right} by value?
     */
    public static boolean equal(@Nullable Object left, @Nullable Object right) {
        return equal(left, right, WorkCheckpoint.NONE);
    }

    /**
     * Is {@code left} equal to {@code right} by value, charging comparison work to {@code checkpoint}?
     */
    public static boolean equal(@Nullable Object left, @Nullable Object right, WorkCheckpoint checkpoint) {
        // Same reference, or both null: equal without charging anything.
        if (left == right) {
            return true;
        }
        if (right == null) {
            return false;
        }
        return switch (left) {
            case null -> false;
            // A Long equals only another Long, so 1L and BigDecimal 1 are unequal.
            case Long integer -> integer.equals(right);
            case String string -> right instanceof String peer && sameText(string, peer, checkpoint);
            // Compares by amount, unlike BigDecimal.equals, which treats 1.2 and 1.20 as
            // different.
            case BigDecimal number -> right instanceof BigDecimal other && equal(number, other, checkpoint);
            // Cases match in order, so a value implementing both ValueSemantics and List, Set or
            // Map uses its own valueEquals.
            case ValueSemantics values -> values.valueEquals(right, checkpoint);
            // When the right side has its own semantics, the comparison defers to it. This keeps a
            // plain List and a ValueSemantics list equal in either order.
            case List<?> list -> right instanceof ValueSemantics values ? values.valueEquals(list, checkpoint)
                    : right instanceof List<?> peer && equalLists(list, peer, checkpoint);
            // The left side is converted before comparing, and the conversion is charged to the
            // same checkpoint.
            case Set<?> set -> right instanceof Set<?> && PersistentHashSet.from(set, checkpoint).valueEquals(right, checkpoint);
            case Map<?, ?> map -> right instanceof Map<?, ?> && PersistentHashMap.from(map, checkpoint).valueEquals(right, checkpoint);
            case Option.Some some -> right instanceof Option.Some other && equal(some.value(), other.value(), checkpoint);
            case Tuple tuple -> Tuple.same(tuple, right, checkpoint);
            case Rational rational -> right instanceof Rational other && sameRational(rational, other, checkpoint);
            default -> left.equals(right);
        };
    }

    private static boolean sameText(String left, String right, WorkCheckpoint checkpoint) {
        // Without a budget, String.equals is used. With one, each compared character costs a unit
        // and comparison stops at the first difference: "abcd" against "abxd" costs 3, and a
        // length mismatch costs nothing.
        if (checkpoint == WorkCheckpoint.NONE) {
            return left.equals(right);
        }
        if (left.length() != right.length()) {
            return false;
        }
        for (int index = 0; index < left.length(); index++) {
            checkpoint.pass();
            if (left.charAt(index) != right.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameRational(Rational left, Rational right, WorkCheckpoint checkpoint) {
        if (checkpoint != WorkCheckpoint.NONE) {
            checkpoint.spend(HostWork.read(left.stored(), right.stored()));
        }
        return left.equals(right);
    }

    /**
     * Is {@code left} equal to {@code right} by amount — {@code 1.2 = 1.20}?
     */
    public static boolean equal(@Nullable BigDecimal left, @Nullable BigDecimal right) {
        // compareTo ignores scale, so 1.2 and 1.20 are equal here.
        return left == null ? right == null : right != null && left.compareTo(right) == 0;
    }

    /**
     * Amount equality, charging the comparison to {@code checkpoint}.
     */
    public static boolean equal(@Nullable BigDecimal left, @Nullable BigDecimal right, WorkCheckpoint checkpoint) {
        return left == null ? right == null
                : right != null && DecimalMath.compare(left, right, checkpoint) == 0;
    }

    /**
     * The content-based hash {@link #equal} agrees with.
     */
    public static int hash(@Nullable Object value) {
        return hash(value, WorkCheckpoint.NONE);
    }

    /**
     * Computes a value hash while charging structural work to {@code checkpoint}.
     */
    public static int hash(@Nullable Object value, WorkCheckpoint checkpoint) {
        return switch (value) {
            case null -> 0;
            case Long integer -> integer.hashCode();
            // Text hashing is never charged, even under a checkpoint.
            case String string -> string.hashCode();
            // BigDecimal.hashCode depends on scale, so the hash comes from the reduced form
            // instead, and 1.2 and 1.20 hash alike.
            case BigDecimal number -> hash(number, checkpoint);
            case ValueSemantics values -> values.valueHash(checkpoint);
            case List<?> list -> {
                int code = 1;
                for (Object element : list) {
                    checkpoint.pass();
                    code = 31 * code + hash(element, checkpoint);
                }
                yield code;
            }
            // This hashes through the same conversion equal uses, which keeps hash and equality in
            // agreement.
            case Set<?> set -> PersistentHashSet.from(set, checkpoint).valueHash(checkpoint);
            case Map<?, ?> map -> PersistentHashMap.from(map, checkpoint).valueHash(checkpoint);
            case Option.Some some -> hash(some.value(), checkpoint);
            case Tuple tuple -> Tuple.hashOf(tuple, checkpoint);
            case Rational rational -> {
                if (checkpoint != WorkCheckpoint.NONE) {
                    checkpoint.spend(HostWork.read(rational.stored()));
                }
                yield rational.hashCode();
            }
            default -> value.hashCode();
        };
    }

    /**
     * Hashes a decimal from its minimal scale, agreeing with amount equality.
     */
    public static int hash(@Nullable BigDecimal value) {
        // Reducing to the fewest digits makes equal amounts hash alike regardless of scale.
        return value == null ? 0 : DecimalMath.leastDigits(value).hashCode();
    }

    /**
     * Hashes a decimal from its minimal form under a work checkpoint.
     */
    public static int hash(@Nullable BigDecimal value, WorkCheckpoint checkpoint) {
        return value == null ? 0 : DecimalMath.leastDigits(value, checkpoint).hashCode();
    }

    /**
     * Orders two values. Numbers, amounts, and rationals compare numerically; text compares by
     * {@link Strings#compare}; anything else answers to its own {@link Comparable}.
     */
    public static int compare(Object left, Object right, WorkCheckpoint checkpoint) {
        return switch (left) {
            // Both sides must have the same shape; compare(1L, BigDecimal.ONE) throws
            // ClassCastException.
            case Long integer -> Long.compare(integer, (Long) right);
            // signum narrows the comparison result to -1, 0 or 1 before it becomes an int.
            case BigDecimal number -> Long.signum(DecimalMath.compare(number, (BigDecimal) right, checkpoint));
            case Rational rational -> rational.compareTo((Rational) right, checkpoint);
            case String string -> Strings.compare(string, (String) right, checkpoint);
            default -> ((Comparable<Object>) left).compareTo(right);
        };
    }

    /**
     * Whether {@code type} is {@code Long} or {@code String}.
     */
    static boolean answersForItself(Class<?> type) {
        // For these two types, equal and hash here agree with the type's own equals and hashCode.
        return type == Long.class || type == String.class;
    }

    private static boolean equalLists(List<?> left, List<?> right, WorkCheckpoint checkpoint) {
        // Sizes match past this point, so the two iterators can advance in lockstep. Each element
        // pair costs one unit on top of the element's own comparison.
        if (left.size() != right.size()) {
            return false;
        }
        Iterator<?> leftElement = left.iterator();
        Iterator<?> rightElement = right.iterator();
        while (leftElement.hasNext()) {
            checkpoint.pass();
            if (!equal(leftElement.next(), rightElement.next(), checkpoint)) {
                return false;
            }
        }
        return true;
    }
}
