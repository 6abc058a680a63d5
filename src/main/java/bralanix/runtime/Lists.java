package bralanix.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/** The words a <code>List</code> knows by: its joinery, its access, and its folds. */
public final class Lists {
    private Lists() {}

    /**
     * Counts the items a list holds.
     *
     * @param list the list whose items are counted
     * @return the number of items
     */
    public static long length(List<?> list) {
        // The size is widened to long, the integer type these words count and index in.
        return list.size();
    }

    /**
     * Reads the item at a position, answered as an {@code Option<T>}: a position outside
     * the list has no item, and that is said rather than thrown as a fault.
     *
     * @param list the list to read
     * @param index where to read, counted from the start at zero
     * @return the item there, or the absent when there is none
     */
    public static <T> Option<T> get(List<T> list, long index) {
        // The bounds are tested on the long before the cast, so an index below zero or past
        // Integer.MAX_VALUE answers none and does not wrap to another int position. For example,
        // 4294967296 would cast to 0, but it fails the size test first.
        if (index >= 0 && index < list.size()) {
            return Option.some(list.get((int) index));
        }
        return Option.none();
    }

    /**
     * Joins two lists end to end, the one that comes first left untouched.
     *
     * @param left the list whose items come first
     * @param right the list whose items follow them
     * @return the two lists as one, in order
     */
    public static <T> List<T> concat(List<? extends T> left, List<? extends T> right) {
        return concat(left, right, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #concat(List, List)} with its work counted toward the room it is allowed.
     * The tail is appended one item at a time, each item passing the checkpoint once.
     *
     * @param left the list whose items come first
     * @param right the list whose items follow them
     * @param checkpoint the room to count the tail against
     * @return the two lists as one, in order
     */
    public static <T> List<T> concat(List<? extends T> left, List<? extends T> right,
            WorkCheckpoint checkpoint) {
        // The left list is converted first and charged to the room. The right list's items then go
        // on top of it one at a time.
        PersistentVector result = PersistentVector.from(left, checkpoint);
        if (right.size() == 1) {
            // A single-item right operand is appended directly, charged as one item.
            checkpoint.pass();
            return result.append(right.get(0));
        }
        // With two or more items on the right, each item is charged before it is appended. The
        // charge for converting the left list comes in addition.
        for (T value : right) {
            checkpoint.pass();
            result = result.append(value);
        }
        return result;
    }

    /**
     * Adds one item to the end of a list, the earlier items kept as they were.
     *
     * @param list the list that comes before the new item
     * @param value the item to add, at the end
     * @return the list with the item added, in order
     */
    public static <T> List<T> append(List<? extends T> list, T value) {
        return append(list, value, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #append(List, Object)} with the conversion of the list counted toward
     * the room it is allowed.
     *
     * @param list the list that comes before the new item
     * @param value the item to add, at the end
     * @param checkpoint the room to count the write against
     * @return the list with the item added, in order
     */
    public static <T> List<T> append(List<? extends T> list, T value, WorkCheckpoint checkpoint) {
        // The list is converted before the item goes on, so the conversion is where the room is
        // charged. The append itself does not pass the checkpoint here.
        return PersistentVector.<T>from(list, checkpoint).append(value);
    }

    /**
     * Starts a list that is gathered one item at a time and later sealed.
     *
     * @return an empty builder
     */
    public static List<Object> builder() {
        // The builder is typed as a plain List. sealed, grow and growAll cast it back, so a list
        // handed to them must have come from here, or the cast fails.
        return new PersistentVector.Builder<>();
    }

    /**
     * Freezes a gathered list into the read-only list its type promises.
     *
     * @param gathered the list gathered so far
     * @return the same items, frozen
     */
    public static <T> List<T> sealed(List<T> gathered) {
        // A list that did not come from builder() fails this cast.
        return ((PersistentVector.Builder<T>) gathered).build();
    }

    /**
     * Fills a list item by item: each item, from the start index on, passes through
     * {@code with} together with what was gathered so far, and what the last passage
     * returned is sealed and returned.
     *
     * @param with passes what was gathered and the next item to one larger list
     * @param items the list whose items fill it, from where it starts
     * @param startIndex the index of the first item to pass
     * @return what the fill gathered
     */
    public static <T> List<T> build(Fn with, List<? extends T> items, long startIndex) {
        return build(with, items, startIndex, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #build(Fn, List, long)} with each gathering counted toward the room it is
     * allowed.
     *
     * @param with passes what was gathered and the next item to one larger list
     * @param items the list whose items fill it, from where it starts
     * @param startIndex the index of the first item to pass
     * @param checkpoint the room to count each gathering against
     * @return what the fill gathered
     */
    public static <T> List<T> build(Fn with, List<? extends T> items, long startIndex,
            WorkCheckpoint checkpoint) {
        // The fill starts from a fresh builder, never from the items themselves.
        Object gathered = new PersistentVector.Builder<T>();
        int size = items.size();
        // The index is a long and both bounds are tested on every step. A start below zero, or at
        // or past the size, gathers nothing, and the int cast runs only on an index known to lie
        // inside the list. Starting at 2 over five items passes items 2, 3 and 4.
        for (long index = startIndex; index >= 0 && index < size; index++) {
            // Each passage is charged before with runs, so the room is spent even on a passage
            // that throws.
            checkpoint.pass();
            // What with returns becomes the next gathered value, so with must hand back a
            // PersistentVector.Builder. Anything else fails the cast when the result is sealed.
            gathered = with.apply(new Object[] {gathered, items.get((int) index)});
        }
        return ((PersistentVector.Builder<T>) gathered).build();
    }

    /**
     * Adds one more item to a gathered, not yet sealed list, in place.
     *
     * @param list the list gathered so far
     * @param item the item gathered next
     * @return the same list, with the item added
     */
    public static <T> List<T> grow(List<T> list, T item) {
        ((PersistentVector.Builder<T>) list).add(item);
        // The same builder is returned, altered in place.
        return list;
    }

    /**
     * Adds a stretch of items to a gathered, not yet sealed list, in place.
     *
     * @param list the list gathered so far
     * @param stretch the stretch gathered next
     * @return the same list, with the stretch added
     */
    public static <T> List<T> growAll(List<T> list, List<? extends T> stretch) {
        return growAll(list, stretch, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #growAll(List, List)} with each item counted toward the room it is
     * allowed.
     *
     * @param list the list gathered so far
     * @param stretch the stretch gathered next
     * @param checkpoint the room to count each item against
     * @return the same list, with the stretch added
     */
    public static <T> List<T> growAll(List<T> list, List<? extends T> stretch,
            WorkCheckpoint checkpoint) {
        // Any list that did not come from builder() fails this cast.
        PersistentVector.Builder<T> gathered = (PersistentVector.Builder<T>) list;
        // The stretch's size is read once, before the first add, and its items are read by index.
        for (int index = 0, size = stretch.size(); index < size; index++) {
            checkpoint.pass();
            gathered.add(stretch.get(index));
        }
        return list;
    }

    /**
     * Applies a function to every item of a list.
     *
     * @param function the function applied to each item
     * @param list the list to map
     * @return the results, in order
     */
    public static <T> List<Object> map(Function<? super T, Object> function, List<T> list) {
        return map(function, list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #map(Function, List)} with each item counted toward the room.
     *
     * @param function the function applied to each item
     * @param list the list to map
     * @param checkpoint the room to count each item against
     * @return the results, in order
     */
    public static <T> List<Object> map(Function<? super T, Object> function, List<T> list,
            WorkCheckpoint checkpoint) {
        // The results gather in one builder in list order and are sealed once. Each item is
        // charged before the function runs on it.
        PersistentVector.Builder<Object> mapped = new PersistentVector.Builder<>();
        for (T item : list) {
            checkpoint.pass();
            mapped.add(function.apply(item));
        }
        return mapped.build();
    }

    /**
     * Returns the items of a list in reverse order.
     *
     * @param list the list to reverse
     * @return the items, last first
     */
    public static <T> List<T> reverse(List<? extends T> list) {
        return reverse(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #reverse(List)} with each item counted toward the room.
     *
     * @param list the list to reverse
     * @param checkpoint the room to count each item against
     * @return the items, last first
     */
    public static <T> List<T> reverse(List<? extends T> list, WorkCheckpoint checkpoint) {
        PersistentVector.Builder<T> reversed = new PersistentVector.Builder<>();
        // The iterator starts past the last item and walks back, so items come out last first
        // without reading by index.
        ListIterator<? extends T> iterator = list.listIterator(list.size());
        while (iterator.hasPrevious()) {
            checkpoint.pass();
            reversed.add(iterator.previous());
        }
        return reversed.build();
    }

    /**
     * The integers from {@code from} to {@code to}, both included; empty when
     * {@code from} is greater than {@code to}.
     *
     * @param from the first integer
     * @param to the last integer
     * @return the integers in ascending order
     */
    public static List<Long> rangeInclusive(long from, long to) {
        return rangeInclusive(from, to, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #rangeInclusive(long, long)} with each integer counted toward the room.
     *
     * @param from the first integer
     * @param to the last integer
     * @param checkpoint the room to count each integer against
     * @return the integers in ascending order
     */
    public static List<Long> rangeInclusive(long from, long to, WorkCheckpoint checkpoint) {
        // An empty range returns before the span is checked or any builder is made.
        if (from > to) {
            return PersistentVector.empty();
        }
        Capacity.span(from, to);
        PersistentVector.Builder<Long> range = new PersistentVector.Builder<>();
        long current = from;
        while (true) {
            // Each integer is charged before it is added, so the range from 3 to 5 passes the
            // checkpoint three times.
            checkpoint.pass();
            range.add(Long.valueOf(current));
            // Stop on equality so a range ending at Long.MAX_VALUE does not overflow.
            if (current == to) {
                return range.build();
            }
            current += 1L;
        }
    }

    /**
     * Sums a list of integers.
     *
     * @param list the integers to sum
     * @return the list's total
     */
    public static long sumInt(List<Long> list) {
        return sumInt(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #sumInt(List)} with each item counted toward the room. An intermediate
     * overflow is carried on exactly; only a final total outside {@code long} faults.
     *
     * @param list the integers to sum
     * @param checkpoint the room the walk passes through
     * @return the list's total
     */
    public static long sumInt(List<Long> list, WorkCheckpoint checkpoint) {
        // The running total stays a long until the first overflow. From then on every item is
        // added in BigInteger, so the order of the items cannot make the sum fault. For example,
        // [Long.MAX_VALUE, 1, -1] overflows at the second item and reaches 2^63 in BigInteger. It
        // then comes back to Long.MAX_VALUE, which is returned.
        long sum = 0L;
        BigInteger big = null;
        for (long value : list) {
            checkpoint.pass();
            if (big != null) {
                big = big.add(BigInteger.valueOf(value));
            } else {
                try {
                    sum = Math.addExact(sum, value);
                } catch (ArithmeticException overflow) {
                    // addExact throws before sum changes, so sum still holds the total before
                    // value. Both are carried into BigInteger exactly.
                    big = BigInteger.valueOf(sum)
                            .add(BigInteger.valueOf(value));
                }
            }
        }
        if (big == null) {
            return sum;
        }
        // A bitLength below 64 is exactly the long range. Long.MIN_VALUE has bitLength 63 and
        // passes, while 2^63 has bitLength 64 and faults.
        if (big.bitLength() >= 64) {
            throw new ConstraintViolation("Int overflow: the sum of a list is " + big);
        }
        return big.longValueExact();
    }

    /**
     * Multiplies a list of integers out; a zero in the list makes the product zero.
     *
     * @param list the integers to multiply
     * @return the list's product
     */
    public static long productInt(List<Long> list) {
        return productInt(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #productInt(List)} with each item counted toward the room.
     *
     * @param list the integers to multiply
     * @param checkpoint the room the walk passes through
     * @return the list's product
     */
    public static long productInt(List<Long> list, WorkCheckpoint checkpoint) {
        // The running product starts from one, so an empty list's product is 1.
        long product = 1L;
        BigInteger big = null;
        boolean beyondEverything = false;
        boolean zero = false;
        for (long value : list) {
            checkpoint.pass();
            // A zero is remembered rather than returned at once, so every later item is still
            // charged to the room.
            if (value == 0L) {
                zero = true;
            }
            // After a zero, or once the product is past every long, later items are only charged
            // and never multiplied.
            if (!zero && !beyondEverything) {
                if (big == null) {
                    // The exact long product is tried first. continue skips the BigInteger step
                    // for as long as the product fits.
                    try {
                        product = Math.multiplyExact(product, value);
                        continue;
                    } catch (ArithmeticException overflow) {
                        // multiplyExact throws before product changes, so the BigInteger starts
                        // from the product before value. The next step then multiplies value in.
                        big = BigInteger.valueOf(product);
                    }
                }
                // No nonzero integer has a magnitude below one, so once the magnitude passes 2^63
                // no later nonzero item can bring it back into a long. Only a zero can still
                // change the answer.
                big = big.multiply(BigInteger.valueOf(value));
                // Once the product is past every long, stop multiplying so it does not keep growing;
                // a later zero can still make it zero.
                beyondEverything = big.abs().compareTo(BEYOND_EVERY_INT) > 0;
            }
        }
        // Zero is tested first, so a zero anywhere wins over an overflow before or after it:
        // [Long.MAX_VALUE, Long.MAX_VALUE, 0] is 0.
        if (zero) {
            return 0L;
        }
        if (big == null) {
            return product;
        }
        // The range test matches sumInt's. Long.MIN_VALUE has bitLength 63 and is returned. 2^63,
        // reached by [Long.MIN_VALUE, -1], is not beyond everything because it equals the bound,
        // but it has bitLength 64 and faults.
        if (!beyondEverything && big.bitLength() < 64) {
            return big.longValueExact();
        }
        throw new ConstraintViolation("Int overflow: the product of a list is past what an Int holds");
    }

    /** The power of two past every {@code long}: a product this far has crossed the whole range. */
    private static final BigInteger BEYOND_EVERY_INT =
            BigInteger.ONE.shiftLeft(63);

    /**
     * Sums a list of Decimals through {@link DecimalMath#sum}.
     *
     * @param list the Decimals to sum
     * @return the total
     */
    public static BigDecimal sumDecimal(List<BigDecimal> list) {
        return sumDecimal(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #sumDecimal(List)} with every item passed against the room first.
     *
     * @param list the Decimals to sum
     * @param checkpoint the room the sum's length is charged to
     * @return the total
     */
    public static BigDecimal sumDecimal(List<BigDecimal> list, WorkCheckpoint checkpoint) {
        // Every item is charged up front, before any arithmetic. The same checkpoint then goes on
        // to DecimalMath.sum for the work of the sum itself.
        for (int i = 0; i < list.size(); i++) {
            checkpoint.pass();
        }
        return DecimalMath.sum(list, checkpoint);
    }

    /**
     * Multiplies a list of Decimals out through {@link DecimalMath#product}.
     *
     * @param list the Decimals to multiply
     * @return the product
     */
    public static BigDecimal productDecimal(List<BigDecimal> list) {
        return productDecimal(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #productDecimal(List)} with every item passed against the room first.
     *
     * @param list the Decimals to multiply
     * @param checkpoint the room the product's length is charged to
     * @return the product
     */
    public static BigDecimal productDecimal(List<BigDecimal> list, WorkCheckpoint checkpoint) {
        // As in sumDecimal, every item is charged before DecimalMath.product is handed the
        // checkpoint.
        for (int i = 0; i < list.size(); i++) {
            checkpoint.pass();
        }
        return DecimalMath.product(list, checkpoint);
    }

    /**
     * Sums a list of rationals through {@link Rational#sum}.
     *
     * @param list the rationals to sum
     * @return the total
     */
    public static Rational sumRational(List<Rational> list) {
        return sumRational(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #sumRational(List)} with every item passed against the room first.
     *
     * @param list the rationals to sum
     * @param checkpoint the room the sum's length is charged to
     * @return the total
     */
    public static Rational sumRational(List<Rational> list, WorkCheckpoint checkpoint) {
        // As in sumDecimal, every item is charged before Rational.sum is handed the checkpoint.
        for (int i = 0; i < list.size(); i++) {
            checkpoint.pass();
        }
        return Rational.sum(list, checkpoint);
    }

    /**
     * Multiplies a list of rationals out through {@link Rational#product}.
     *
     * @param list the rationals to multiply
     * @return the product
     */
    public static Rational productRational(List<Rational> list) {
        return productRational(list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #productRational(List)} with every item passed against the room first.
     *
     * @param list the rationals to multiply
     * @param checkpoint the room the product's length is charged to
     * @return the product
     */
    public static Rational productRational(List<Rational> list, WorkCheckpoint checkpoint) {
        // As in sumDecimal, every item is charged before Rational.product is handed the
        // checkpoint.
        for (int i = 0; i < list.size(); i++) {
            checkpoint.pass();
        }
        return Rational.product(list, checkpoint);
    }

    /**
     * Returns the list ordered by its items' own {@code Comparable} order, stably.
     *
     * @param list the list to order
     * @return the list's members in ascending order
     */
    public static <T> List<T> sort(List<? extends T> list) {
        // Items that are not Comparable fail the cast when they are first compared. This overload
        // orders by compareTo, while the checkpoint overload orders by Values.compare.
        return Sorting.stably(list, (left, right) -> ((Comparable<Object>) left).compareTo(right));
    }

    /**
     * Returns the list ordered by {@link Values#compare}, stably, with the run and its
     * compares counted toward the room.
     *
     * @param list the list to order
     * @param checkpoint the room the run and its compares stand against
     * @return the list's members in ascending order
     */
    public static <T> List<T> sort(List<? extends T> list, WorkCheckpoint checkpoint) {
        // The same checkpoint is captured in the comparator, so each compare is charged as well as
        // the run.
        return Sorting.stably(list, (left, right) -> Values.compare(left, right, checkpoint), checkpoint);
    }

    /**
     * Orders a list by a given comparator, stably: equal items keep the order the list
     * gave them.
     *
     * @param comparator the order wanted, with a smaller item first
     * @param list the list to order
     * @return the list's members in the wanted order
     */
    public static <T> List<T> sort(Comparator<Object> comparator, List<? extends T> list) {
        return Sorting.stably(list, comparator);
    }

    /**
     * As {@link #sort(Comparator, List)} with the run counted toward the room it is allowed.
     *
     * @param comparator the order wanted, with a smaller item first
     * @param list the list to order
     * @param checkpoint the room the run stands against
     * @return the list's members in the wanted order
     */
    public static <T> List<T> sort(Comparator<Object> comparator, List<? extends T> list, WorkCheckpoint checkpoint) {
        return Sorting.stably(list, comparator, checkpoint);
    }

    /**
     * The greatest item of a list by its items' own {@code Comparable} order, ties keeping
     * the one met first.
     *
     * @param list the list to walk
     * @return the greatest item, or None when the list is empty
     */
    public static <T> Option<T> max(List<? extends T> list) {
        // A null comparator makes extreme fall back on each item's own compareTo.
        return extreme(list, null, true, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #max(List)} ordered by {@link Values#compare}, every item passed against
     * the room.
     *
     * @param list the list to walk
     * @param checkpoint the room the walk stands against
     * @return the greatest item, or None when the list is empty
     */
    public static <T> Option<T> max(List<? extends T> list, WorkCheckpoint checkpoint) {
        return extreme(list, naturally(checkpoint), true, checkpoint);
    }

    /**
     * The least item of a list by its items' own {@code Comparable} order, ties keeping
     * the one met first.
     *
     * @param list the list to walk
     * @return the least item, or None when the list is empty
     */
    public static <T> Option<T> min(List<? extends T> list) {
        return extreme(list, null, false, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #min(List)} ordered by {@link Values#compare}, every item passed against
     * the room.
     *
     * @param list the list to walk
     * @param checkpoint the room the walk stands against
     * @return the least item, or None when the list is empty
     */
    public static <T> Option<T> min(List<? extends T> list, WorkCheckpoint checkpoint) {
        return extreme(list, naturally(checkpoint), false, checkpoint);
    }

    /**
     * The greatest item of a list by a given order, ties keeping the one met first.
     *
     * @param comparator the order wanted, with a smaller item first
     * @param list the list to walk
     * @return the greatest item, or None when the list is empty
     */
    public static <T> Option<T> max(Comparator<Object> comparator, List<? extends T> list) {
        return extreme(list, comparator, true, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #max(Comparator, List)} with each item counted toward the room it
     * is allowed.
     *
     * @param comparator the order wanted, with a smaller item first
     * @param list the list to walk
     * @param checkpoint the room each item is counted against
     * @return the greatest item, or None when the list is empty
     */
    public static <T> Option<T> max(Comparator<Object> comparator, List<? extends T> list, WorkCheckpoint checkpoint) {
        return extreme(list, comparator, true, checkpoint);
    }

    /**
     * The least item of a list by a given order, ties keeping the one met first.
     *
     * @param comparator the order wanted, with a smaller item first
     * @param list the list to walk
     * @return the least item, or None when the list is empty
     */
    public static <T> Option<T> min(Comparator<Object> comparator, List<? extends T> list) {
        return extreme(list, comparator, false, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #min(Comparator, List)} with each item counted toward the room it
     * is allowed.
     *
     * @param comparator the order wanted, with a smaller item first
     * @param list the list to walk
     * @param checkpoint the room each item is counted against
     * @return the least item, or None when the list is empty
     */
    public static <T> Option<T> min(Comparator<Object> comparator, List<? extends T> list, WorkCheckpoint checkpoint) {
        return extreme(list, comparator, false, checkpoint);
    }

    /**
     * The first item in order that pleases the predicate, or None when none does.
     *
     * @param predicate the Boolean test an item must pass
     * @param list the list to search
     * @return the first item the predicate pleases, or None when it pleases no item
     */
    public static <T> Option<T> find(Fn predicate, List<? extends T> list) {
        return find(predicate, list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #find(Fn, List)} with each test counted toward the room.
     *
     * @param predicate the Boolean test an item must pass
     * @param list the list to search
     * @param checkpoint the room charged for every test
     * @return the first item the predicate pleases, or None when it pleases no item
     */
    public static <T> Option<T> find(Fn predicate, List<? extends T> list, WorkCheckpoint checkpoint) {
        for (T item : list) {
            checkpoint.pass();
            // The result is cast to Boolean and unboxed, so a result of another type fails the
            // cast and a null fails the unboxing. The walk stops at the first match, so later
            // items are neither tested nor charged.
            if ((Boolean) predicate.apply(new Object[] {item})) {
                return Option.some(item);
            }
        }
        return Option.none();
    }

    /**
     * Orders a list by the key each item is read as, by the keys' own {@code Comparable}
     * order, stably.
     *
     * @param key reads what each item sorts by
     * @param list the list to order
     * @return the list's members in the order of their keys
     */
    public static <T> List<T> sortBy(Fn key, List<? extends T> list) {
        // A null comparator sends the keys to their own compareTo.
        return sortBy(null, key, list);
    }

    /**
     * Orders a list by the key each item is read as, the keys compared by
     * {@link Values#compare}, every step standing against the room.
     *
     * @param key reads what each item sorts by
     * @param list the list to order
     * @param checkpoint the room each step stands against
     * @return the list's members in the order of their keys
     */
    public static <T> List<T> sortBy(Fn key, List<? extends T> list, WorkCheckpoint checkpoint) {
        return sortBy(naturally(checkpoint), key, list, checkpoint);
    }

    /**
     * Orders a list by the key each item is read as, stably.
     *
     * @param comparator the order of the keys, or null to use the keys' own
     *                   {@code Comparable} order
     * @param key reads what each item sorts by
     * @param list the list to order
     * @return the list's members in the order of their keys
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> sortBy(
            @Nullable Comparator<Object> comparator,
            Fn key, List<? extends T> list) {
        return sortBy(comparator, key, list, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #sortBy(Comparator, Fn, List)} with every projection and every item of the
     * result counted toward the room it is allowed.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> sortBy(
            @Nullable Comparator<Object> comparator,
            Fn key, List<? extends T> list,
            WorkCheckpoint checkpoint) {
        // Each item is paired with its key so the key is computed once.
        PersistentVector.Builder<Object> pairs = new PersistentVector.Builder<>();
        for (T item : list) {
            checkpoint.pass();
            // Each pair holds the item at slot 0 and its key at slot 1. Both comparators below
            // read slot 1, and the last loop reads slot 0.
            pairs.add(new Object[] {item, key.apply(new Object[] {item})});
        }
        // The pairs were gathered in list order, so the stable sort keeps items with equal keys in
        // the order the list gave them.
        List<Object> sorted = Sorting.stably(
                pairs.build(),
                comparator == null
                        ? (first, second) -> ((Comparable<Object>) ((Object[]) first)[1])
                                .compareTo(((Object[]) second)[1])
                        : (first, second) -> comparator.compare(
                                ((Object[]) first)[1], ((Object[]) second)[1]),
                checkpoint);
        // Unpacking charges the room once more per item, so a list of n items is charged 2n times
        // outside the sort.
        PersistentVector.Builder<T> result = new PersistentVector.Builder<>();
        for (Object pair : sorted) {
            checkpoint.pass();
            result.add((T) ((Object[]) pair)[0]);
        }
        return result.build();
    }

    /**
     * The comparator carries the checkpoint into every compare it makes.
     */
    private static Comparator<Object> naturally(WorkCheckpoint checkpoint) {
        return (left, right) -> Values.compare(left, right, checkpoint);
    }

    private static <T> Option<T> extreme(
            List<? extends T> list,
            @Nullable Comparator<Object> comparator,
            boolean maximum, WorkCheckpoint checkpoint) {
        // An empty list has no first item to start from, so it answers none before get(0) is
        // reached.
        if (list.isEmpty()) {
            return Option.none();
        }
        T best = list.get(0);
        // The walk starts again at item 0, which compares equal to itself and changes nothing.
        // Every item, the first included, is therefore charged exactly once.
        for (T item : list) {
            checkpoint.pass();
            int order = comparator == null
                    ? ((Comparable<T>) item).compareTo(best)
                    : comparator.compare(item, best);
            // Only a strictly greater item, or a strictly smaller one for min, replaces best, so
            // among ties the first met is kept. For [3, 5, 5] by max, the 5 at index 1 is
            // returned.
            if (maximum ? order > 0 : order < 0) {
                best = item;
            }
        }
        return Option.some(best);
    }
}
