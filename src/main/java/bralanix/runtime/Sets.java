/*
 * Offers set operations as static functions over any java.util.Set, backed by PersistentHashSet.
 * insert and remove first convert the incoming set with PersistentHashSet.from and then add or
 * drop one element, while union, intersection and difference delegate directly. Most operations
 * come in a form taking a WorkCheckpoint and a form passing WorkCheckpoint.NONE. repeated, toList
 * and map bridge to lists through PersistentVector and Lists.
 */
package bralanix.runtime;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** The set API beside {@link Values}. */
public final class Sets {

    private Sets() { }

    public static Set<?> empty() { return PersistentHashSet.empty(); }
    public static <T> Set<T> singleton(T e) { return PersistentHashSet.ofSingle(e); }
    /**
     * Builds from the empty set with the checkpoint, whereas the one-argument form uses
     * PersistentHashSet.ofSingle.
     */
    public static <T> Set<T> singleton(T value, WorkCheckpoint checkpoint) { return PersistentHashSet.empty().with(value, checkpoint); }

    // ---- add one, remove one, membership, and the combinations ----

    public static <T> Set<T> insert(T value, Set<T> set) {
        return insert(value, set, WorkCheckpoint.NONE);
    }

    /**
     * Any Set is accepted: PersistentHashSet.from converts it first, and with then adds the value
     * to the converted set.
     */
    public static <T> Set<T> insert(T value, Set<T> set, WorkCheckpoint checkpoint) { return PersistentHashSet.from(set, checkpoint).with(value, checkpoint); }

    public static <T> Set<T> remove(T value, Set<T> set) {
        return remove(value, set, WorkCheckpoint.NONE);
    }

    public static <T> Set<T> remove(T value, Set<T> set, WorkCheckpoint checkpoint) {
        // An absent value returns the set unchanged, without copying it.
        if (!contains(value, set, checkpoint)) return set;
        // Reached only when the value is present, so without always has an element to drop.
        return PersistentHashSet.from(set, checkpoint).without(value, checkpoint);
    }

    public static boolean contains(Object value, Set<?> set) {
        return contains(value, set, WorkCheckpoint.NONE);
    }

    public static boolean contains(Object value, Set<?> set, WorkCheckpoint checkpoint) {
        // A PersistentHashSet is searched with the checkpoint; any other Set answers through its
        // own contains, and the checkpoint is not passed to it.
        return set instanceof PersistentHashSet<?> p ? p.contains(value, checkpoint) : set.contains(value);
    }

    public static <T> Set<T> union(Set<T> left, Set<T> right) {
        return PersistentHashSet.union(left, right);
    }

    public static <T> Set<T> union(Set<T> left, Set<T> right, WorkCheckpoint checkpoint) { return PersistentHashSet.union(left, right, checkpoint); }

    public static <T> Set<T> intersection(Set<T> left, Set<T> right) {
        return PersistentHashSet.intersect(left, right);
    }

    public static <T> Set<T> intersection(Set<T> left, Set<T> right, WorkCheckpoint checkpoint) { return PersistentHashSet.intersect(left, right, checkpoint); }

    public static <T> Set<T> difference(Set<T> left, Set<T> right) {
        return PersistentHashSet.difference(left, right);
    }

    public static <T> Set<T> difference(Set<T> left, Set<T> right, WorkCheckpoint checkpoint) { return PersistentHashSet.difference(left, right, checkpoint); }

    // ---- repeats: the elements a list repeats, each once, in the order of their second
    //      occurrence — a first occurrence enters {@code seen}, a second enters
    //      {@code duplicates}; any further occurrence finds both. ----
    public static <T> List<T> repeated(List<T> list) {
        return repeated(list, WorkCheckpoint.NONE);
    }

    public static <T> List<T> repeated(List<T> list, WorkCheckpoint checkpoint) {
        var seen = new PersistentHashMap.Builder<Object, Object>(checkpoint);
        var duplicates = new PersistentHashMap.Builder<Object, Object>(checkpoint);
        var result = new PersistentVector.Builder<T>();
        for (var e : list) {
            checkpoint.pass();
            // Membership is read from the size, because setting a key that is already present
            // leaves the count unchanged. For [a, b, a, a], the second a leaves seen at 2 and
            // grows duplicates from 0 to 1, so a is added; the third a changes neither count,
            // giving [a].
            var seenBefore = seen.size();
            seen.set(e, Boolean.TRUE);
            if (seen.size() == seenBefore) {
                var duplicatesBefore = duplicates.size();
                duplicates.set(e, Boolean.TRUE);
                if (duplicates.size() != duplicatesBefore) result.add(e);
            }
        }
        return result.build();
    }

    public static boolean isEmpty(Set<?> set) { return set.isEmpty(); }
    /**
     * The int size, widened to long.
     */
    public static long size(Set<?> set) { return set.size(); }

    // ---- bridges between sets and lists ----

    /** The set's elements as an immutable list. */
    public static <T> List<T> toList(Set<T> set) { return PersistentVector.from(set); }
    public static <T> List<T> toList(Set<T> set, WorkCheckpoint checkpoint) { return PersistentVector.from(set, checkpoint); }

    /** A set from any list: duplicates collapse. */
    public static <T> Set<T> fromList(List<T> list) { return PersistentHashSet.from(list); }
    public static <T> Set<T> fromList(List<T> list, WorkCheckpoint checkpoint) { return PersistentHashSet.from(list, checkpoint); }

    public static Set<Object> map(Function<Object, Object> f, Set<?> s) {
        return map(f, s, WorkCheckpoint.NONE);
    }

    /**
     * The set is mapped as a list and then collapsed back into a set, so elements whose images are
     * equal yield one element: mapping {1, 2} with x -> 0 gives {0}.
     */
    public static Set<Object> map(Function<Object, Object> f, Set<?> s, WorkCheckpoint checkpoint) { return fromList(Lists.map(f, toList(s, checkpoint), checkpoint), checkpoint); }
}
