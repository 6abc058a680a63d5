/*
 * Checks that Values compares, hashes and orders by content across the runtime's value shapes:
 * longs, decimals, null, plain Lists against PersistentVector, Option, and Tuple in both its
 * shapes. It also covers Options passing on only a present value, the ordering and tag helpers of
 * RoundingMode, and UnreachableReached carrying its reason as its message. Values of different
 * types are unequal, and ordering them throws ClassCastException.
 */
package bralanix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValuesTest {

    @Test
    void valuesAreEqualHashedAndOrderedByContent() {
        assertTrue(Values.equal(5L, 5L));
        // A long and a decimal of the same amount are unequal, so equality does not cross number
        // types.
        assertFalse(Values.equal(1L, BigDecimal.ONE));
        // null equals only null and hashes to 0.
        assertTrue(Values.equal(null, null));
        assertFalse(Values.equal(null, 1L));
        assertEquals(0, Values.hash(null));
        var vector = PersistentVector.from(List.of(1L, "a"));
        // A plain List and a vector are equal in either order, and hash alike.
        assertTrue(Values.equal(new ArrayList<>(List.of(1L, "a")), vector));
        assertTrue(Values.equal(vector, List.of(1L, "a")));
        assertFalse(Values.equal(List.of(1L, "b"), vector));
        assertEquals(Values.hash(List.of(1L, "a")), Values.hash(vector));
        // Equality by amount reaches inside Option, for both equal and hash.
        assertTrue(Values.equal(Option.some(new BigDecimal("1.2")), Option.some(new BigDecimal("1.20"))));
        assertEquals(Values.hash(Option.some(new BigDecimal("1.2"))), Values.hash(Option.some(new BigDecimal("1.20"))));
        assertFalse(Values.equal(Option.some(1L), Option.none()));
        assertTrue(Values.equal(Option.none(), Option.none()));
        assertTrue(Values.compare(1L, 2L, WorkCheckpoint.NONE) < 0);
        assertEquals(0, Values.compare(2L, 2L, WorkCheckpoint.NONE));
        // Ordering values of different types throws rather than picking an order.
        assertThrows(ClassCastException.class, () -> Values.compare(1L, BigDecimal.ONE, WorkCheckpoint.NONE));
    }

    @Test
    void tuplesCompareAcrossTheirShapes() {
        // Tuple.Wide holds its slots in an array, yet it must equal and hash like the tuple that
        // Tuple.of builds from the same values.
        var wide = new Tuple.Wide(new Object[] {4L, "four"});
        assertTrue(Values.equal(Tuple.of(4L, "four"), wide));
        assertTrue(Values.equal(wide, Tuple.of(4L, "four")));
        assertEquals(Tuple.hashOf(Tuple.of(4L, "four")), Values.hash(wide));
        // hashCode agrees as well as Values.hash, so both shapes act as the same key.
        assertEquals(Tuple.of(4L, "four").hashCode(), wide.hashCode());
        // Tuples of different sizes differ even when one begins with the other.
        assertFalse(Tuple.same(Tuple.of(4L, "four"), Tuple.of(4L, "four", true)));
        assertTrue(Values.equal(Tuple.of(new BigDecimal("1.2"), 1L), Tuple.of(new BigDecimal("1.20"), 1L)));
        // show writes the elements comma-separated in parentheses, with text unquoted.
        assertEquals("(4, four, true)", Tuple.show(Tuple.of(4L, "four", true)));
        assertEquals(3, Tuple.of(4L, "four", true).size());
        // get is zero-based.
        assertEquals("four", Tuple.of(4L, "four", true).get(1));
        // of copies the array it is given; ofOwned keeps it.
        Object[] slots = {1L, 2L, 3L};
        var copied = Tuple.of(slots);
        var owned = Tuple.ofOwned(slots);
        // Changing the array after both are built shows which tuple shares it.
        slots[0] = 9L;
        assertEquals(1L, copied.get(0));
        assertEquals(9L, owned.get(0));
    }

    @Test
    void optionsPassAPresentValueOn() {
        // Fn gets its arguments as an array; this one adds 1 to the single Long.
        Fn increment = arguments -> (Long) arguments[0] + 1;
        assertEquals(Option.some(2L), Options.map(increment, Option.some(1L)));
        // Throwing if called proves map never calls the function on none.
        Fn never = arguments -> {
            throw new AssertionError("called on an absent value");
        };
        assertEquals(Option.none(), Options.map(never, Option.none()));
        assertEquals(Option.some("1"), Options.mapWith(String::valueOf, Option.some(1L)));
        assertEquals(Option.none(), Options.mapWith(String::valueOf, Option.none()));
        // encodedOrNull gives the mapped value for some and null for none.
        assertEquals("1", Options.encodedOrNull(String::valueOf, Option.some(1L)));
        assertNull(Options.encodedOrNull(String::valueOf, Option.none()));
    }

    @Test
    void roundingModesAreTaggedAndOrdered() {
        // The modes start in a mixed order so that the sort has to move them.
        List<Object> modes = new ArrayList<>(List.of(new FLOOR(), new HALF_UP(), new DOWN(), new CEILING(),
                new HALF_DOWN(), new UP(), new HALF_EVEN()));
        modes.sort(RoundingMode.__ordering());
        // The expected order is not alphabetical: the three half modes come first, then UP, DOWN,
        // CEILING and FLOOR.
        assertEquals(List.of("HALF_UP", "HALF_EVEN", "HALF_DOWN", "UP", "DOWN", "CEILING", "FLOOR"),
                modes.stream().map(RoundingMode::__tag).toList());
        // FLOOR is last of the seven, at index 6.
        assertEquals(6, RoundingMode.__order(new FLOOR()));
        // A value that is not a rounding mode, even text spelling a tag, makes __tag and __order
        // throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> RoundingMode.__tag("HALF_UP"));
        assertThrows(IllegalStateException.class, () -> RoundingMode.__order(1L));
    }

    @Test
    void reachingTheUnreachableThrowsItsReason() {
        // reached throws instead of returning, and the exception's message is the reason given.
        var thrown = assertThrows(UnreachableReached.class, () -> UnreachableReached.reached("a closed match fell through"));
        assertEquals("a closed match fell through", thrown.getMessage());
    }
}
