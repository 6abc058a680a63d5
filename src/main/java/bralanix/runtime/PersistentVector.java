package bralanix.runtime;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The persistent, immutable vector.
 *
 * <p>The bulk of the elements live in a 32-way trie of nodes; the last
 * (up to) 32 live in {@link #tail}. Every operation that yields a new vector
 * answers a fresh header sharing the old trie — the old vector answers the value
 * it always did.
 *
 * <p>A full tail is pushed into the trie, and the new vector gets a fresh tail.
 * While the tail has space, an append from the thread owning the tail whose slot
 * is the next unclaimed one <em>claims</em> that slot and writes it in place;
 * every other append takes a private copy instead. Readers read only up to their
 * own count, so slots claimed by later headers never show through.
 */
public final class PersistentVector<E> extends AbstractList<E>
        implements RandomAccess, ValueSemantics {

    /**
     * A node has 32 slots. An index i picks slot (i >>> level) & MASK at each trie level and slot
     * i & MASK in its leaf.
     */
    private static final int BITS = 5;
    private static final int WIDTH = 1 << BITS;
    private static final int MASK = WIDTH - 1;

    /** The empty root; never written. */
    private static final @Nullable Object[] EMPTY_NODE = new @Nullable Object[WIDTH];

    /**
     * The tail leaf, with the slots handed out so far and the thread allowed to
     * claim further ones.
     */
    private static final class Tail {
        /** The slots. */
        private final @Nullable Object[] elements;

        /**
         * The thread that may claim further slots in place;
         * {@code 0} for a tail sealed whole at birth.
         */
        private final long owner;

        /** Slots claimed so far: {@code [0, claimed)}. */
        private int claimed;

        private Tail(@Nullable Object[] elements, long owner, int claimed) {
            this.elements = elements;
            this.owner = owner;
            this.claimed = claimed;
        }

        /** Claim slot {@code i} if the current thread owns this tail and it is the next free slot. */
        boolean tryClaim(int i) {
            // Only the owning thread moves claimed, and only one past the slot it is about to
            // write. A header whose count lags the claim (claimed != i) fails, so no slot is
            // handed out twice. Thread ids are positive, so a sealed tail (owner 0) never passes.
            if ((owner != Thread.currentThread().threadId()) || claimed != i || i >= elements.length) return false;
            claimed = i + 1;
            return true;
        }

        /** A new full-width tail with slots {@code [0, i)} copied and slot {@code i} set,
         *  owned by the current thread. */
        Tail extendedCopy(int i, Object e) {
            // Always full width, even from a short or trimmed tail, so the new owner can claim the
            // rest in place. Appending to a built vector with a 5-slot tail copies those 5 and
            // claims slot 5.
            var es = new @Nullable Object[WIDTH];
            System.arraycopy(elements, 0, es, 0, i);
            es[i] = e;
            return new Tail(es, Thread.currentThread().threadId(), i + 1);
        }

        /** A sealed tail carrying the given elements, shared exactly. */
        static Tail sealed(@Nullable Object[] es) { return new Tail(es, 0L, es.length); }
    }
    /**
     * Zero length and owner 0, so tryClaim always fails here and the first append goes through
     * extendedCopy.
     */
    private static final Tail EMPTY_TAIL = Tail.sealed(new @Nullable Object[0]);

    /** The one empty vector. */
    public static final PersistentVector<?> EMPTY = new PersistentVector<>(0, BITS, EMPTY_NODE, EMPTY_TAIL);

    /** The element count. */
    private final int cnt;
    /** The bit shift of the root level; at least {@code BITS}. */
    private final int shift;
    /** The elements before the tail, as the trie of nodes. */
    private final @Nullable Object[] root;
    /** The tail leaf, holding the elements from {@link #tailoff()} on. */
    private final Tail tail;

    private PersistentVector(int cnt, int shift, @Nullable Object[] root, Tail tail) {
        this.cnt = cnt;
        this.shift = shift;
        this.root = root;
        this.tail = tail;
        // The elements this header reads from the tail must all lie in claimed slots.
        assert cnt - tailoff() <= tail.claimed && tail.claimed <= tail.elements.length
                : "tail claim out of step with cnt=" + cnt;
    }

    /** The empty vector. */
    public static <E> PersistentVector<E> empty() { return (PersistentVector<E>) EMPTY; }

    public static <E> PersistentVector<E> ofSingle(E e) { return PersistentVector.<E>empty().append(e); }

    /**
     * From another collection: a vector is returned as it is, anything else is
     * copied through a {@link Builder}.
     */
    public static <E> PersistentVector<E> from(Collection<? extends E> es) { return from(es, WorkCheckpoint.NONE); }

    public static <E> PersistentVector<E> from(Collection<? extends E> es, WorkCheckpoint checkpoint) {
        if (es instanceof PersistentVector<? extends E> v) return (PersistentVector<E>) v;
        if (es.isEmpty()) return empty();
        var b = new Builder<E>();
        for (var e : es) {
            checkpoint.pass();
            b.add(e);
        }
        return b.build();
    }

    @Override public int size() { return cnt; }
    /**
     * Start of the tail. cnt 31 and 32 give 0, 33 and 64 give 32, and 65 gives 64. A non-empty
     * vector's tail always holds 1 to 32 elements.
     */
    private int tailoff() { return cnt < WIDTH ? 0 : ((cnt - 1) >>> BITS) << BITS; }

    /** The leaf node that contains {@code i} — either the tail itself or a level-0 trie node. */
    private @Nullable Object[] arrayFor(int i) {
        // This explicit bound matters because a shared tail array may hold slots past cnt that
        // later headers claimed.
        if (i < 0 || i >= cnt) throw new IndexOutOfBoundsException("Index " + i + " out of bounds for length " + cnt);
        if (i >= tailoff()) return tail.elements;
        var node = root;
        // Each level takes the next 5 bits of i from the top, so a shift of 10 walks two interior
        // levels.
        for (var level = shift; level > 0; level -= BITS) {
            node = (@Nullable Object[]) Objects.requireNonNull(node[(i >>> level) & MASK]);
        }
        return node;
    }

    /**
     * A null slot fails here with NullPointerException.
     */
    @Override public E get(int i) { return (E) Objects.requireNonNull(arrayFor(i)[i & MASK]); }

    // ---- append ----

    /**
     * The vector with an element added at the end. While the tail has room, a
     * header that can {@link Tail#tryClaim} the next slot writes the shared tail in
     * place; otherwise the tail is copied.
     */
    public PersistentVector<E> append(E e) {
        // This is checked before any slot is claimed or copied.
        Capacity.oneMore(cnt, "List");
        // This runs from 0 to 32, and 32 means the tail is full.
        var i = cnt - tailoff();
        if (i == WIDTH) return appendSpilling(e);
        if (tail.tryClaim(i)) {
            // The slot lies past the count of every earlier header sharing this array, so none of
            // them reads it.
            tail.elements[i] = e;
            return new PersistentVector<>(cnt + 1, shift, root, tail);
        } else {
            // This copy is taken when another thread owns the tail, the tail is sealed, or a later
            // header already claimed slot i.
            return new PersistentVector<>(cnt + 1, shift, root, tail.extendedCopy(i, e));  // owed to another
        }
    }

    /** A full tail pushed into the trie, with a fresh tail for the element
     *  which follows it. */
    private PersistentVector<E> appendSpilling(E e) {
        assert tail.elements.length == WIDTH : "a full tail must be a WIDTH-wide leaf";
        // Linking without a copy holds because a full tail's claim count is WIDTH, so no header
        // can write it again.
        var leaf = tail.elements;       // the full tail's container: linked in directly
        var newShift = shift;
        @Nullable Object[] newRoot;
        // cnt >>> BITS counts full leaves including this tail, and the trie fits 1 << shift of
        // them. At shift 5, cnt 1024 still fits, while cnt 1056 needs 33 leaves, so the root grows
        // a level.
        if ((cnt >>> BITS) > (1 << shift)) {                // trie full: root overflow
            newRoot = new @Nullable Object[WIDTH];
            newRoot[0] = root;
            newRoot[1] = newPath(shift, leaf);
            newShift += BITS;
        } else {
            newRoot = pushTail(shift, root, leaf);
        }
        // The new vector starts a fresh tail holding only the new element.
        return new PersistentVector<>(cnt + 1, newShift, newRoot, EMPTY_TAIL.extendedCopy(0, e));
    }

    /** A copy of {@code node} with {@code leaf} installed at level {@code level}'s next free
     *  slot, newly linked if that was empty. */
    private @Nullable Object[] pushTail(int level, @Nullable Object[] node, @Nullable Object[] leaf) {
        // cnt - 1 is the last index in the full tail, so its bits choose the path. At cnt 64 and
        // level 5 this gives (63 >>> 5) & 31 = 1.
        var subIndex = ((cnt - 1) >>> level) & MASK;
        // The nodes are path-copied, so the old header's nodes, EMPTY_NODE included, are never
        // written.
        var copy = node.clone();
        @Nullable Object[] child;
        if (level == BITS) {
            child = leaf;
        } else {
            var existing = (@Nullable Object[]) node[subIndex];
            child = existing != null ? pushTail(level - BITS, existing, leaf) : newPath(level - BITS, leaf);
        }
        copy[subIndex] = child;
        return copy;
    }

    /** Single-branch path of height {@code level} down to {@code leaf}. */
    private static @Nullable Object[] newPath(int level, @Nullable Object[] leaf) {
        // At level 0 the leaf itself is the path.
        if (level == 0) return leaf;
        var node = new @Nullable Object[WIDTH];
        node[0] = newPath(level - BITS, leaf);
        return node;
    }

    // ---- bulk traversal: reading only up to its own count ----

    /** The span of {@code i}'s leaf within {@code [i, cnt)}, bounded to the count the header knows. */
    static int leafLength(int i, int cnt) { return Math.min(WIDTH, cnt - i); }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<>() {
            private int next;              // index of the next element
            private int leafBase;          // first index of the current level-0 leaf
            // The empty vector gets a zero-length array, which is never indexed because hasNext is
            // false.
            private @Nullable Object[] leaf = cnt > 0 ? arrayFor(0) : EMPTY_TAIL.elements;

            @Override public boolean hasNext() { return next < cnt; }
            @Override public E next() {
                if (next >= cnt) throw new NoSuchElementException();
                // The first leaf was fetched up front, so a new one is fetched only on crossing a
                // 32-element boundary.
                if (next - leafBase == WIDTH) {
                    leaf = arrayFor(next);
                    leafBase += WIDTH;
                }
                return (E) Objects.requireNonNull(leaf[next++ & MASK]);
            }
        };
    }

    @Override
    public void forEach(Consumer<? super E> action) {
        // Reading stops at cnt, so slots that later headers claimed in a shared tail are skipped.
        for (int i = 0; i < cnt; i += leafLength(i, cnt)) {
            var leaf = arrayFor(i);
            int n = leafLength(i, cnt);
            for (int j = 0; j < n; j++) action.accept((E) leaf[j]);
        }
    }

    // ---- equality, hashCode: List contract — any List, same order ----

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) return true;
        // Any List may be equal. A size mismatch fails before any walk.
        if (!(o instanceof List<?> list) || list.size() != cnt) return false;
        var a = iterator();
        var b = list.iterator();
        while (a.hasNext() && b.hasNext()) {
            var x = a.next();
            var y = b.next();
            if (x == null ? y != null : !x.equals(y)) return false;
        }
        return !a.hasNext() && !b.hasNext();
    }

    @Override
    public int hashCode() {
        // This uses List.hashCode's formula, so equal lists of any implementation hash alike.
        int h = 1;
        for (int i = 0; i < cnt; i += leafLength(i, cnt)) {
            var leaf = arrayFor(i);
            int n = leafLength(i, cnt);
            for (int j = 0; j < n; j++) {
                var e = leaf[j];
                h = 31 * h + (e == null ? 0 : e.hashCode());
            }
        }
        return h;
    }

    // ---- value semantics: elementwise, never identity ----

    @Override public boolean valueEquals(@Nullable Object o, WorkCheckpoint checkpoint) {
        if (o == this) return true;
        if (!(o instanceof List<?> list) || list.size() != cnt) return false;
        var a = iterator();
        var b = list.iterator();
        while (a.hasNext() && b.hasNext()) {
            // The checkpoint is passed once per element pair, before the comparison.
            checkpoint.pass();
            if (!Values.equal(a.next(), b.next(), checkpoint)) return false;
        }
        return !a.hasNext() && !b.hasNext();
    }

    @Override public int valueHash(WorkCheckpoint checkpoint) {
        int h = 1;
        for (int i = 0; i < cnt; i += leafLength(i, cnt)) {
            var leaf = arrayFor(i);
            int n = leafLength(i, cnt);
            for (int j = 0; j < n; j++) {
                checkpoint.pass();
                // Values.hash is used here to match valueEquals' use of Values.equal.
                h = 31 * h + Values.hash(leaf[j], checkpoint);
            }
        }
        return h;
    }

    // ---- single-owner builder ----
    //
    // Works in place on its own trie, which nothing else can read until {@code build}
    // hands it to an immutable vector; after that the builder refuses further adds.

    static final class Builder<E> extends AbstractList<E> {

        private int cnt = 0;
        private int shift = BITS;
        private @Nullable Object[] root = EMPTY_NODE;
        /**
         * Once spilled, this array belongs to the trie and a fresh one replaces it.
         */
        private @Nullable Object[] tail = new @Nullable Object[WIDTH];
        private int tailLen = 0;

        /** Set by {@link #build}; any further {@link #add} fails rather than corrupt the result. */
        private boolean built;
        Builder() { }

        @Override public boolean add(E e) {
            // build may hand this very tail array to the vector, so a later add would write into
            // that vector.
            if (built) throw new IllegalStateException("this builder has already been built");
            Capacity.oneMore(cnt, "List");
            modCount++;
            // The spill waits for the next add, so build can hand over a full tail untouched. At
            // that point cnt counts exactly the full tail, so pushTailOwned's cnt - 1 is its last
            // index.
            if (tailLen == WIDTH) {
                spillTail();
                tail = new @Nullable Object[WIDTH];
                tailLen = 0;
            }
            tail[tailLen++] = e;
            cnt++;
            return true;
        }

        @Override public int size() { return cnt; }

        @Override public E get(int i) {
            if (i < 0 || i >= cnt) throw new IndexOutOfBoundsException("Index " + i + " out of bounds for length " + cnt);
            // With cnt 40 and tailLen 8, the tail starts at 32.
            var tailStart = cnt - tailLen;
            if (i >= tailStart) return (E) Objects.requireNonNull(tail[i - tailStart]);
            var node = root;
            for (var level = shift; level > 0; level -= BITS) {
                node = (@Nullable Object[]) Objects.requireNonNull(node[(i >>> level) & MASK]);
            }
            return (E) Objects.requireNonNull(node[i & MASK]);
        }

        /** The finished vector; a partly filled tail is trimmed to its length and sealed. */
        PersistentVector<E> build() {
            built = true;
            // An empty builder yields the shared EMPTY.
            if (cnt == 0) return empty();
            // A trimmed tail has claimed equal to its length, so the vector's next append copies.
            // A full tail is shared because the next append spills it instead of writing.
            var es = tailLen == WIDTH ? tail : Arrays.copyOf(tail, tailLen);
            return new PersistentVector<>(cnt, shift, root, Tail.sealed(es));
        }

        /** Move the full tail into the trie, in place. */
        private void spillTail() {
            // This is the same overflow test as appendSpilling, since cnt counts the full tail
            // here too.
            if ((cnt >>> BITS) > (1 << shift)) {            // trie full: root overflow, fresh node
                var newRoot = new @Nullable Object[WIDTH];
                newRoot[0] = root;
                newRoot[1] = newPath(shift, tail);          // the leaf container is linked directly — no copy; the builder moves on to a fresh one
                root = newRoot;
                shift += BITS;
            } else {
                // EMPTY_NODE is shared by every vector and must never be written, so the first
                // spill replaces it.
                if (root == EMPTY_NODE) root = new @Nullable Object[WIDTH];
                pushTailOwned(shift, root, tail);
            }
        }

        /** Link {@code leaf} into {@code node} at {@code level}'s next free slot, in place,
         *  creating a fresh path where the slot is empty. */
        private void pushTailOwned(int level, @Nullable Object[] node, @Nullable Object[] leaf) {
            // Writing in place is allowed because the builder's nodes are reachable by nothing
            // else until build.
            var subIndex = ((cnt - 1) >>> level) & MASK;
            if (level == BITS) {
                node[subIndex] = leaf;
                return;
            }
            var child = (@Nullable Object[]) node[subIndex];
            if (child == null) {
                node[subIndex] = newPath(level - BITS, leaf);
            } else {
                pushTailOwned(level - BITS, child, leaf);
            }
        }
    }
}
