package bralanix.runtime;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The persistent, immutable hash set: the keys of a {@link PersistentHashMap}, so
 * members are hashed and compared by value ({@code 1.2} and {@code 1.20} are one
 * member) and every change shares the old set's nodes, leaving the old set as it was.
 * {@link #equals} and {@link #hashCode} keep the {@link Set} contract;
 * {@link #valueEquals} and {@link #valueHash} compare by value.
 */
public final class PersistentHashSet<E> extends AbstractSet<E> implements ValueSemantics {

    private static final PersistentHashSet<?> EMPTY = new PersistentHashSet<>(PersistentHashMap.empty());

    /** The members, as keys; every value is {@code TRUE}, so a repeat answers the same map. */
    private final PersistentHashMap<E, Boolean> members;

    private PersistentHashSet(PersistentHashMap<E, Boolean> members) { this.members = members; }

    /** The empty set. */
    // Raw, so that PersistentHashSet.empty().with(e, w) is assignable to a caller's Set<T>.
    @SuppressWarnings("rawtypes")
    public static PersistentHashSet empty() { return EMPTY; }

    private static <E> PersistentHashSet<E> none() { return (PersistentHashSet<E>) EMPTY; }

    /** The set holding one member. */
    public static <E> PersistentHashSet<E> ofSingle(E member) { return PersistentHashSet.<E>none().with(member, WorkCheckpoint.NONE); }

    /** As {@link #from(Collection, WorkCheckpoint)}, charging nothing. */
    public static <E> PersistentHashSet<E> from(Collection<? extends E> source) { return from(source, WorkCheckpoint.NONE); }

    /**
     * Any collection as a persistent set: a PersistentHashSet is answered as it is, any other
     * is copied, members equal by value collapsing into the first met, charged to the room.
     */
    public static <E> PersistentHashSet<E> from(Collection<? extends E> source, WorkCheckpoint checkpoint) {
        if (source instanceof PersistentHashSet<?> set) return (PersistentHashSet<E>) set;
        PersistentHashSet<E> out = none();
        for (E member : source) out = out.with(member, checkpoint);
        return out;
    }

    /** The set with a member added, the walk charged to the room; this set when it held the member by value. */
    public PersistentHashSet<E> with(E member, WorkCheckpoint checkpoint) {
        // A member already held keeps its first form: assoc of the same TRUE answers the same map.
        var grown = members.assoc(member, Boolean.TRUE, checkpoint);
        return grown == members ? this : new PersistentHashSet<>(grown);
    }

    /** The set without a member equal by value, the walk charged to the room; this set when it held none. */
    public PersistentHashSet<E> without(@Nullable Object member, WorkCheckpoint checkpoint) {
        var fewer = members.without(member, checkpoint);
        return fewer == members ? this : new PersistentHashSet<>(fewer);
    }

    /** Whether a member equal by value is held; the walk is charged to the room. */
    public boolean contains(@Nullable Object member, WorkCheckpoint checkpoint) { return members.containsKey(member, checkpoint); }

    /** As {@link #contains(Object, WorkCheckpoint)}, charging nothing. */
    @Override public boolean contains(@Nullable Object member) { return contains(member, WorkCheckpoint.NONE); }

    /** The number of members. */
    @Override public int size() { return members.size(); }

    /** The members, in the trie's order. */
    @Override public Iterator<E> iterator() { return members.keySet().iterator(); }

    // ---- combinations: any Set in, by value ----

    /** As {@link #union(Set, Set, WorkCheckpoint)}, charging nothing. */
    public static <T> PersistentHashSet<T> union(Set<T> left, Set<T> right) { return union(left, right, WorkCheckpoint.NONE); }

    /** The members of either set, those in both in their form from {@code left}, charged to the room. */
    public static <T> PersistentHashSet<T> union(Set<T> left, Set<T> right, WorkCheckpoint checkpoint) {
        var out = from(left, checkpoint);
        for (T member : right) out = out.with(member, checkpoint);
        return out;
    }

    /** As {@link #intersect(Set, Set, WorkCheckpoint)}, charging nothing. */
    public static <T> PersistentHashSet<T> intersect(Set<T> left, Set<T> right) { return intersect(left, right, WorkCheckpoint.NONE); }

    /** The members of {@code left} that {@code right} holds by value, charged to the room. */
    public static <T> PersistentHashSet<T> intersect(Set<T> left, Set<T> right, WorkCheckpoint checkpoint) {
        // right is converted so that a plain set, too, is asked by value.
        var held = from(right, checkpoint);
        PersistentHashSet<T> out = none();
        for (T member : left) {
            if (held.contains(member, checkpoint)) out = out.with(member, checkpoint);
        }
        return out;
    }

    /** As {@link #difference(Set, Set, WorkCheckpoint)}, charging nothing. */
    public static <T> PersistentHashSet<T> difference(Set<T> left, Set<T> right) { return difference(left, right, WorkCheckpoint.NONE); }

    /** The members of {@code left} that {@code right} does not hold by value, charged to the room. */
    public static <T> PersistentHashSet<T> difference(Set<T> left, Set<T> right, WorkCheckpoint checkpoint) {
        // Removing from left shares its nodes, where building anew would share nothing.
        var out = from(left, checkpoint);
        for (T member : right) out = out.without(member, checkpoint);
        return out;
    }

    // ---- value semantics: members by value, in any order ----

    /**
     * Whether another set holds the same members by value; a plain {@link Set} is read as
     * {@link #from} reads it, so this agrees with {@link Values#equal} both ways.
     */
    @Override public boolean valueEquals(@Nullable Object expected, WorkCheckpoint checkpoint) {
        if (expected == this) return true;
        if (!(expected instanceof Set<?> set)) return false;
        // Converted, so its members are looked up by value and its value-equal members are one.
        var other = from(set, checkpoint);
        if (other.size() != size()) return false;
        for (E member : this) {
            if (!other.contains(member, checkpoint)) return false;
        }
        return true;
    }

    /** A hash that agrees with {@link #valueEquals}: the members', summed, so order plays no part. */
    @Override public int valueHash(WorkCheckpoint checkpoint) {
        int h = 0;
        for (E member : this) {
            checkpoint.pass();
            h += Values.hash(member, checkpoint);
        }
        return h;
    }
}
