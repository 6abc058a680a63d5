package bralanix.runtime;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Stable ordering into a new immutable list. */
public final class Sorting {

    /** Not instantiable. */
    private Sorting() {
    }

    /**
     * A new {@link PersistentVector} of {@code list}'s items in {@code comparator}'s order,
     * equal items kept in the order given; {@code list} is left as it was.
     */
    public static <T> List<T> stably(List<? extends T> list, Comparator<? super T> comparator) {
        return stably(list, comparator, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #stably(List, Comparator)}, charging a unit an item to {@code checkpoint}.
     */
    public static <T> List<T> stably(List<? extends T> list, Comparator<? super T> comparator,
            WorkCheckpoint checkpoint) {
        // The items are copied out and charged before any compare, so a spent checkpoint stops
        // the run before the sort, and the sort never writes into the caller's list.
        @SuppressWarnings("unchecked")
        T[] items = (T[]) new Object[list.size()];
        int next = 0;
        for (T item : list) {
            checkpoint.pass();
            items[next++] = item;
        }
        // Arrays.sort on objects is a merge sort and guaranteed stable.
        Arrays.sort(items, comparator);
        PersistentVector.Builder<T> sorted = new PersistentVector.Builder<>();
        for (T item : items) {
            sorted.add(item);
        }
        return sorted.build();
    }
}
