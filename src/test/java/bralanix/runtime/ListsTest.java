/*
 * Checks the list words of the runtime (PersistentVector, Lists, Values) against plain java.util
 * lists: older vectors stay whole as newer ones grow from them, equality follows List rules while
 * value equality treats 1.2 and 1.20 as one, a builder grows in place and then seals, and lookups,
 * ranges and integer folds stay within bounds or refuse with ConstraintViolation. Work is metered
 * through WorkCheckpoint: Counter adds up what it is charged, and a lambda that throws OutOfRoom
 * once 100 units are spent plays a budget that runs out.
 */
package bralanix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ListsTest {

    @Test
    void olderVectorsKeepTheirItemsAcrossTrieBoundaries() {
        // Snapshots either side of the tail (32) and root (1056) boundaries, each branched from.
        var snapshots = new TreeMap<Integer, PersistentVector<Integer>>();
        PersistentVector<Integer> vector = PersistentVector.empty();
        for (int i = 0; i < 1100; i++) {
            if (List.of(1, 31, 32, 33, 1024, 1056, 1057).contains(i)) {
                // The vector is saved before item i is appended, so the snapshot under key i holds
                // exactly 0 to i-1 and has size i.
                snapshots.put(i, vector);
            }
            vector = vector.append(i);
        }
        var branches = new TreeMap<Integer, PersistentVector<Integer>>();
        // Each branch appends -size to its snapshot, so the new item sits at index size, the first
        // slot past the snapshot's end.
        snapshots.forEach((size, older) -> branches.put(size, older.append(-size)));
        // A second append from the same older vector must not see the first one's slot.
        snapshots.forEach((size, older) -> assertEquals(-size - 1, older.append(-size - 1).get(size)));
        // Every snapshot is read again after all the later appends and branches, so a write into a
        // shared slot would show here as a wrong item or size.
        snapshots.forEach((size, older) -> {
            assertEquals(size, older.size());
            int expected = 0;
            for (int item : older) {
                assertEquals(expected++, item);
            }
            assertEquals(size, expected);
            var branch = branches.get(size);
            // The branch's first size items equal the snapshot it came from, and only its last
            // item is new.
            assertEquals(older, branch.subList(0, size));
            assertEquals(-size, branch.get(size));
        });
        for (int i = 0; i < 1100; i++) {
            assertEquals(i, vector.get(i));
        }
        // The snapshot of 32 ends at index 31, though the later vectors hold an item at 32.
        assertThrows(IndexOutOfBoundsException.class, () -> snapshots.get(32).get(32));
    }

    @Test
    void vectorEqualsAnyListAndByValue() {
        var plain = new ArrayList<Object>(List.of(1L, "two"));
        var vector = PersistentVector.from(plain);
        plain.add(3L);
        // from copies: the later add to the plain list does not reach the vector.
        assertEquals(List.of(1L, "two"), vector);
        assertEquals(vector, List.of(1L, "two"));
        // Equal to a plain list, the vector must also hash as List.hashCode does for the same
        // items.
        assertEquals(List.of(1L, "two").hashCode(), vector.hashCode());
        assertEquals(PersistentVector.ofSingle(7L), List.of(7L));
        // 1.2 and 1.20 are unequal to List.equals but one amount by value.
        var decimals = PersistentVector.ofSingle(new BigDecimal("1.2"));
        var wider = List.of(new BigDecimal("1.20"));
        // List.equals compares BigDecimal with equals, which counts scale, so the two lists
        // differ.
        assertNotEquals(wider, decimals);
        assertTrue(decimals.valueEquals(wider));
        // valueHash agrees with Values.hash, so lists that are equal by value hash alike.
        assertEquals(Values.hash(wider), decimals.valueHash());
    }

    @Test
    void buildingGrowsInPlaceThenSeals() {
        var gathered = Lists.builder();
        // The identity check shows grow hands back the very list it was given.
        assertTrue(Lists.grow(gathered, "a") == gathered);
        Lists.growAll(gathered, List.of("b", "c"));
        assertEquals(List.of("a", "b", "c"), Lists.sealed(gathered));
        // Once sealed, the gathered list refuses further growth.
        assertThrows(IllegalStateException.class, () -> Lists.grow(gathered, "d"));
        // build passes items from index 1 on through the function with what was gathered.
        Fn doubling = arguments -> Lists.grow((List<Object>) arguments[0], (Long) arguments[1] * 2);
        // Starting at index 1, items 2 and 3 pass through doubling and give 4 and 6; the item at
        // index 0 is skipped.
        assertEquals(List.of(4L, 6L), Lists.build(doubling, List.of(1L, 2L, 3L), 1));
        // A start of -1 gives an empty list rather than the whole list.
        assertEquals(List.of(), Lists.build(doubling, List.of(1L, 2L, 3L), -1));
    }

    @Test
    void listWords() {
        List<Long> list = List.of(1L, 2L, 3L);
        assertEquals(3L, Lists.length(list));
        assertEquals(Option.some(2L), Lists.get(list, 1));
        assertEquals(Option.none(), Lists.get(list, 3));
        // A negative index gives none rather than throwing.
        assertEquals(Option.none(), Lists.get(list, -1));
        // 2^32 would wrap to index 0 if cast before the bounds test.
        assertEquals(Option.none(), Lists.get(list, 1L << 32));
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), Lists.concat(list, List.of(4L, 5L)));
        assertEquals(List.of(1L, 2L, 3L, 4L), Lists.concat(list, List.of(4L)));
        assertEquals(List.of(1L, 2L, 3L, 9L), Lists.append(list, 9L));
        // concat and append leave their argument list as it was.
        assertEquals(List.of(1L, 2L, 3L), list);
        assertEquals(List.of("1", "2", "3"), Lists.map(String::valueOf, list));
        assertEquals(List.of(3L, 2L, 1L), Lists.reverse(list));
        assertEquals(List.of(-1L, 0L, 1L), Lists.rangeInclusive(-1, 1));
        // A lower bound above the upper bound gives an empty range.
        assertEquals(List.of(), Lists.rangeInclusive(1, 0));
        // find gives the first item the predicate passes, here 2, wrapped in an Option; the item
        // arrives as arguments[0].
        assertEquals(Option.some(2L), Lists.find(arguments -> (Long) arguments[0] > 1, list));
        assertEquals(Option.none(), Lists.find(arguments -> (Long) arguments[0] > 3, list));
    }

    @Test
    void rangesPastWhatAListHoldsAreRefusedAtOnce() {
        // A range ending at Long.MAX_VALUE stops there rather than overflowing.
        assertEquals(List.of(Long.MAX_VALUE - 1, Long.MAX_VALUE), Lists.rangeInclusive(Long.MAX_VALUE - 1, Long.MAX_VALUE));
        // 0 to Integer.MAX_VALUE inclusive is 2^31 items, one more than an int size can count.
        var refused = assertThrows(ConstraintViolation.class, () -> Lists.rangeInclusive(0, Integer.MAX_VALUE));
        assertTrue(refused.getMessage().contains("List"));
        // The span of the whole long range is 2^64 integers, which a plain subtraction overflows.
        assertThrows(ConstraintViolation.class, () -> Lists.rangeInclusive(Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Test
    void integerFoldsCarryOverflowExactly() {
        assertEquals(6L, Lists.sumInt(List.of(1L, 2L, 3L)));
        // MAX_VALUE + 1 passes the long range part way, but the sum comes back within it, so only
        // the final total has to fit.
        assertEquals(Long.MAX_VALUE, Lists.sumInt(List.of(Long.MAX_VALUE, 1L, -1L)));
        assertEquals(Long.MIN_VALUE, Lists.sumInt(List.of(Long.MIN_VALUE + 1, -1L)));
        // Here the total itself is MAX_VALUE + 1, and it is refused.
        assertThrows(ConstraintViolation.class, () -> Lists.sumInt(List.of(Long.MAX_VALUE, 1L)));
        assertEquals(24L, Lists.productInt(List.of(2L, 3L, 4L)));
        assertEquals(1L, Lists.productInt(List.of()));
        assertEquals(Long.MIN_VALUE, Lists.productInt(List.of(Long.MIN_VALUE, 1L)));
        // A zero wins over an overflow before it, and after a product past every long.
        assertEquals(0L, Lists.productInt(List.of(Long.MAX_VALUE, Long.MAX_VALUE, 0L)));
        assertEquals(0L, Lists.productInt(List.of(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, 0L)));
        // MIN_VALUE times -1 is 2^63, one past MAX_VALUE.
        assertThrows(ConstraintViolation.class, () -> Lists.productInt(List.of(Long.MIN_VALUE, -1L)));
        // MAX_VALUE times 2 times -1 is -(2^64 - 2), far below MIN_VALUE.
        assertThrows(ConstraintViolation.class, () -> Lists.productInt(List.of(Long.MAX_VALUE, 2L, -1L)));
        var counting = new Counter();
        assertEquals(Long.MAX_VALUE, Lists.sumInt(List.of(Long.MAX_VALUE, 1L, -1L), counting));
        // Three items are folded and three units are charged.
        assertEquals(3L, counting.spent);
    }

    @Test
    void aSpentBudgetStopsALongOperationPartWay() {
        long[] left = {100};
        // The checkpoint takes each charge from the 100 units left and throws OutOfRoom as soon as
        // the count drops below zero.
        WorkCheckpoint budget = work -> {
            left[0] -= work;
            if (left[0] < 0) {
                throw new OutOfRoom("the budget of 100 units is spent");
            }
        };
        assertThrows(OutOfRoom.class, () -> Lists.rangeInclusive(1, 1_000_000, budget));
        // The count ends at -1, so the charge that broke the budget overran it by one unit, and
        // the range stopped long before its millionth item.
        assertEquals(-1, left[0]);
        var counting = new Counter();
        assertEquals(Lists.reverse(List.of(1L, 2L)), Lists.reverse(List.of(1L, 2L), counting));
        // Reversing two items charges two units.
        assertEquals(2, counting.spent);
    }
}
