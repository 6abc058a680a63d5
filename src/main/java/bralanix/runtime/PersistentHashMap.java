package bralanix.runtime;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The persistent, immutable hash map: a hash array mapped trie whose nodes have up to
 * 32 slots, picked 5 bits of the key's hash at a time, keeping only the slots in use.
 * A change copies the path to the pair it changes and shares every other node, so the
 * old map answers as it always did. Keys are hashed and compared by value, so
 * {@code 1.2} and {@code 1.20} are one key; {@link #equals} and {@link #hashCode} keep
 * the {@link Map} contract.
 */
public final class PersistentHashMap<K, V> extends AbstractMap<K, V> implements ValueSemantics {

    /** A node picks a slot from 5 bits of the hash at each level: bits 0-4 at the root. */
    private static final int BITS = 5;
    private static final int MASK = (1 << BITS) - 1;

    /** One pair, with its key's hash kept; it is also the entry {@link #entrySet} hands out. */
    private static final class Leaf extends AbstractMap.SimpleImmutableEntry<@Nullable Object, @Nullable Object> {
        private static final long serialVersionUID = 1L;
        private final int hash;

        Leaf(int hash, @Nullable Object key, @Nullable Object value) {
            super(key, value);
            this.hash = hash;
        }
    }

    /**
     * An interior node: bit {@code i} of {@code bitmap} is set when slot {@code i} is in use,
     * and {@code slots} holds the used ones in slot order, each a Leaf, a Collision or a Node.
     */
    private record Node(int bitmap, Object[] slots) {}

    /** Leaves of distinct keys with one full hash, which no level of the trie can tell apart. */
    private record Collision(int hash, Object[] leaves) {}

    private static final PersistentHashMap<?, ?> EMPTY = new PersistentHashMap<>(new Node(0, new Object[0]), 0);

    /** The root is always a Node, even when it holds a single pair. */
    private final Node root;
    private final int count;

    private PersistentHashMap(Node root, int count) {
        this.root = root;
        this.count = count;
    }

    /** The empty map. */
    // Raw, so that PersistentHashMap.empty().assoc(k, v, w) is assignable to a caller's
    // Map<K, V>: a generic receiver would infer Object for both.
    @SuppressWarnings("rawtypes")
    public static PersistentHashMap empty() { return EMPTY; }

    private static <K, V> PersistentHashMap<K, V> none() { return (PersistentHashMap<K, V>) EMPTY; }

    /**
     * Any map as a persistent one: a PersistentHashMap is answered as it is, any other is
     * copied, its keys equal by value collapsing into one, with the copy charged to the room.
     */
    public static <K, V> PersistentHashMap<K, V> from(Map<? extends K, ? extends V> source, WorkCheckpoint checkpoint) {
        if (source instanceof PersistentHashMap<?, ?> map) return (PersistentHashMap<K, V>) map;
        PersistentHashMap<K, V> out = none();
        for (var entry : source.entrySet()) {
            out = out.assoc(entry.getKey(), entry.getValue(), checkpoint);
        }
        return out;
    }

    // ---- hashing and comparing keys by value ----

    private static int hashOf(@Nullable Object key, WorkCheckpoint checkpoint) {
        // A Long or String key answers for itself, with no dispatch through Values.
        return key != null && Values.answersForItself(key.getClass()) ? key.hashCode() : Values.hash(key, checkpoint);
    }

    private static boolean sameKey(@Nullable Object held, @Nullable Object wanted, WorkCheckpoint checkpoint) {
        // Every comparison costs a unit, even where the key's own equals answers.
        checkpoint.pass();
        return held != null && Values.answersForItself(held.getClass())
                ? held.equals(wanted) : Values.equal(held, wanted, checkpoint);
    }

    /** The full hash a leaf or a collision is kept under. */
    private static int hashOf(Object part) { return part instanceof Leaf leaf ? leaf.hash : ((Collision) part).hash; }

    private static int bit(int hash, int shift) { return 1 << ((hash >>> shift) & MASK); }

    /** Where a node keeps the slot for {@code bit}: the used slots below it. */
    private static int index(int bitmap, int bit) { return Integer.bitCount(bitmap & (bit - 1)); }

    /** Where a collision holds the key, or -1. */
    private static int indexIn(Collision collision, @Nullable Object key, WorkCheckpoint checkpoint) {
        for (int i = 0; i < collision.leaves.length; i++) {
            if (sameKey(((Leaf) collision.leaves[i]).getKey(), key, checkpoint)) return i;
        }
        return -1;
    }

    // Nodes are never written once made: each change copies the arrays it alters.

    private static Object[] inserted(Object[] items, int at, Object item) {
        var copy = new Object[items.length + 1];
        System.arraycopy(items, 0, copy, 0, at);
        copy[at] = item;
        System.arraycopy(items, at, copy, at + 1, items.length - at);
        return copy;
    }

    private static Object[] replaced(Object[] items, int at, Object item) {
        var copy = items.clone();
        copy[at] = item;
        return copy;
    }

    private static Object[] removed(Object[] items, int at) {
        var copy = new Object[items.length - 1];
        System.arraycopy(items, 0, copy, 0, at);
        System.arraycopy(items, at + 1, copy, at, copy.length - at);
        return copy;
    }

    // ---- reads ----

    private @Nullable Leaf find(int hash, @Nullable Object key, WorkCheckpoint checkpoint) {
        Object node = root;
        for (int shift = 0;; shift += BITS) {
            checkpoint.pass();
            if (node instanceof Node n) {
                int bit = bit(hash, shift);
                if ((n.bitmap & bit) == 0) return null;
                node = n.slots[index(n.bitmap, bit)];
            } else if (node instanceof Leaf leaf) {
                // A different hash settles it without a comparison.
                return leaf.hash == hash && sameKey(leaf.getKey(), key, checkpoint) ? leaf : null;
            } else {
                var collision = (Collision) node;
                int at = collision.hash == hash ? indexIn(collision, key, checkpoint) : -1;
                return at < 0 ? null : (Leaf) collision.leaves[at];
            }
        }
    }

    /** The value held under a key equal by value, or null; the walk is charged to the room. */
    public @Nullable V get(@Nullable Object key, WorkCheckpoint checkpoint) {
        var leaf = find(hashOf(key, checkpoint), key, checkpoint);
        return leaf == null ? null : (V) leaf.getValue();
    }

    /** As {@link #get(Object, WorkCheckpoint)}, charging nothing. */
    @Override public @Nullable V get(@Nullable Object key) { return get(key, WorkCheckpoint.NONE); }

    /** Whether a key equal by value is held, even under null; the walk is charged to the room. */
    public boolean containsKey(@Nullable Object key, WorkCheckpoint checkpoint) {
        return find(hashOf(key, checkpoint), key, checkpoint) != null;
    }

    /** As {@link #containsKey(Object, WorkCheckpoint)}, charging nothing. */
    @Override public boolean containsKey(@Nullable Object key) { return containsKey(key, WorkCheckpoint.NONE); }

    /** The number of pairs. */
    @Override public int size() { return count; }

    /** The pairs, in the trie's order, as immutable entries. */
    @Override public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override public int size() { return count; }
            @Override public Iterator<Map.Entry<K, V>> iterator() { return (Iterator<Map.Entry<K, V>>) (Iterator<?>) new Walk(root); }
        };
    }

    /** Walks the trie depth first; a path is at most 7 nodes and a collision below them. */
    private static final class Walk implements Iterator<Leaf> {
        private final Object[][] arrays = new Object[8][];
        private final int[] at = new int[8];
        private int depth;
        private @Nullable Leaf next;

        Walk(Node root) {
            arrays[0] = root.slots;
            advance();
        }

        private void advance() {
            next = null;
            while (next == null && depth >= 0) {
                if (at[depth] == arrays[depth].length) {
                    depth--;
                    continue;
                }
                var slot = arrays[depth][at[depth]++];
                if (slot instanceof Leaf leaf) {
                    next = leaf;
                } else {
                    arrays[++depth] = slot instanceof Node n ? n.slots : ((Collision) slot).leaves;
                    at[depth] = 0;
                }
            }
        }

        @Override public boolean hasNext() { return next != null; }

        @Override public Leaf next() {
            var leaf = next;
            if (leaf == null) throw new NoSuchElementException();
            advance();
            return leaf;
        }
    }

    // ---- changes: each copies the path it walks ----

    /**
     * The map with a key given a value, the walk charged to the room; this map when the key
     * already held that very value. A key held already keeps its first form ({@code 1.2} of
     * {@code 1.2} then {@code 1.20}).
     */
    public PersistentHashMap<K, V> assoc(K key, @Nullable V value, WorkCheckpoint checkpoint) {
        var added = new boolean[1];
        var next = (Node) put(root, 0, new Leaf(hashOf(key, checkpoint), key, value), checkpoint, added);
        if (next == root) return this;
        if (added[0]) Capacity.oneMore(count, "Map");
        return new PersistentHashMap<>(next, added[0] ? count + 1 : count);
    }

    /** {@code node} with {@code leaf} put in; {@code node} itself when nothing changes. */
    private static Object put(Object node, int shift, Leaf leaf, WorkCheckpoint checkpoint, boolean[] added) {
        checkpoint.pass();
        if (node instanceof Node n) {
            int bit = bit(leaf.hash, shift);
            int at = index(n.bitmap, bit);
            if ((n.bitmap & bit) == 0) {
                added[0] = true;
                return new Node(n.bitmap | bit, inserted(n.slots, at, leaf));
            }
            var child = n.slots[at];
            var changed = put(child, shift + BITS, leaf, checkpoint, added);
            return changed == child ? n : new Node(n.bitmap, replaced(n.slots, at, changed));
        }
        int held = hashOf(node);
        if (held != leaf.hash) {
            added[0] = true;
            return split(shift, node, held, leaf, leaf.hash);
        }
        if (node instanceof Leaf one) {
            if (sameKey(one.getKey(), leaf.getKey(), checkpoint)) return revalued(one, leaf);
            added[0] = true;
            return new Collision(held, new Object[] {one, leaf});
        }
        var leaves = ((Collision) node).leaves;
        int at = indexIn((Collision) node, leaf.getKey(), checkpoint);
        added[0] = at < 0;
        if (at < 0) return new Collision(held, inserted(leaves, leaves.length, leaf));
        var kept = revalued((Leaf) leaves[at], leaf);
        return kept == leaves[at] ? node : new Collision(held, replaced(leaves, at, kept));
    }

    /** The held key with the new value; the held leaf when the value is the same object. */
    private static Leaf revalued(Leaf held, Leaf leaf) {
        return held.getValue() == leaf.getValue() ? held : new Leaf(held.hash, held.getKey(), leaf.getValue());
    }

    /** A node at {@code shift} holding two parts whose hashes differ, as deep as they agree. */
    private static Node split(int shift, Object one, int oneHash, Object two, int twoHash) {
        int oneBit = bit(oneHash, shift);
        int twoBit = bit(twoHash, shift);
        if (oneBit == twoBit) {
            // The hashes differ somewhere above these 5 bits, so the recursion ends by shift 30.
            return new Node(oneBit, new Object[] {split(shift + BITS, one, oneHash, two, twoHash)});
        }
        // Slots keep slot order, which for bits is unsigned order (bit 31 is negative).
        return new Node(oneBit | twoBit, Integer.compareUnsigned(oneBit, twoBit) < 0
                ? new Object[] {one, two} : new Object[] {two, one});
    }

    /** The map without a key equal by value, the walk charged to the room; this map when it held none. */
    public PersistentHashMap<K, V> without(@Nullable Object key, WorkCheckpoint checkpoint) {
        var next = cut(root, 0, hashOf(key, checkpoint), key, checkpoint);
        if (next == root) return this;
        if (next == null) return none();
        // A root left with one leaf still has to be a Node.
        var rootNode = next instanceof Node n ? n : new Node(bit(hashOf(next), 0), new Object[] {next});
        return new PersistentHashMap<>(rootNode, count - 1);
    }

    /** {@code node} without the key: the same node when absent, null when nothing is left. */
    private static @Nullable Object cut(Object node, int shift, int hash, @Nullable Object key, WorkCheckpoint checkpoint) {
        checkpoint.pass();
        if (node instanceof Node n) {
            int bit = bit(hash, shift);
            if ((n.bitmap & bit) == 0) return n;
            int at = index(n.bitmap, bit);
            var child = n.slots[at];
            var changed = cut(child, shift + BITS, hash, key, checkpoint);
            if (changed == child) return n;
            if (changed == null) {
                if (n.bitmap == bit) return null;
                var slots = removed(n.slots, at);
                // A lone leaf left under a node moves up, so no chain of one-slot nodes is kept.
                return slots.length == 1 && !(slots[0] instanceof Node) ? slots[0] : new Node(n.bitmap & ~bit, slots);
            }
            return n.bitmap == bit && !(changed instanceof Node) ? changed : new Node(n.bitmap, replaced(n.slots, at, changed));
        }
        if (node instanceof Leaf leaf) {
            return leaf.hash == hash && sameKey(leaf.getKey(), key, checkpoint) ? null : leaf;
        }
        var collision = (Collision) node;
        int at = collision.hash == hash ? indexIn(collision, key, checkpoint) : -1;
        if (at < 0) return collision;
        // Of two, the one left is a plain leaf again.
        return collision.leaves.length == 2 ? collision.leaves[1 - at] : new Collision(hash, removed(collision.leaves, at));
    }

    // ---- value semantics: pairs by value, in any order ----

    /**
     * Whether another map holds the same pairs by value; a plain {@link Map} is read as
     * {@link #from} reads it, so this agrees with {@link Values#equal} both ways.
     */
    @Override public boolean valueEquals(@Nullable Object expected, WorkCheckpoint checkpoint) {
        if (expected == this) return true;
        if (!(expected instanceof Map<?, ?> map)) return false;
        // Converted, so its keys are looked up by value and its value-equal keys are one.
        var other = from(map, checkpoint);
        if (other.count != count) return false;
        for (var walk = new Walk(root); walk.hasNext();) {
            var leaf = walk.next();
            // Both maps hash keys alike, so the kept hash serves the lookup there too.
            var found = other.find(leaf.hash, leaf.getKey(), checkpoint);
            if (found == null || !Values.equal(leaf.getValue(), found.getValue(), checkpoint)) return false;
        }
        return true;
    }

    /** A hash that agrees with {@link #valueEquals}: each pair's, summed, so order plays no part. */
    @Override public int valueHash(WorkCheckpoint checkpoint) {
        int h = 0;
        for (var walk = new Walk(root); walk.hasNext();) {
            checkpoint.pass();
            var leaf = walk.next();
            h += leaf.hash ^ Values.hash(leaf.getValue(), checkpoint);
        }
        return h;
    }

    // ---- builder ----

    /** A map gathered in place; it holds an immutable map, so what {@link #build} answered never changes. */
    static final class Builder<K, V> extends AbstractMap<K, V> {
        private final WorkCheckpoint checkpoint;
        private PersistentHashMap<K, V> gathered = none();

        /** An empty builder charging nothing. */
        Builder() { this(WorkCheckpoint.NONE); }

        /** An empty builder charging its growth to {@code checkpoint}. */
        Builder(WorkCheckpoint checkpoint) { this.checkpoint = checkpoint; }

        /** Gives a key a value; a later value replaces an earlier one. */
        void set(K key, @Nullable V value) { gathered = gathered.assoc(key, value, checkpoint); }

        /** The pairs gathered so far, as a map. */
        PersistentHashMap<K, V> build() { return gathered; }

        @Override public int size() { return gathered.count; }
        @Override public @Nullable V get(@Nullable Object key) { return gathered.get(key); }
        @Override public boolean containsKey(@Nullable Object key) { return gathered.containsKey(key); }
        @Override public Set<Map.Entry<K, V>> entrySet() { return gathered.entrySet(); }
    }
}
