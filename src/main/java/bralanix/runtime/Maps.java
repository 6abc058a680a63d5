package bralanix.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/** The words a <code>Map[K, V]</code> knows by, over a persistent hash map. */
public final class Maps {
    private Maps() {}

    /**
     * The empty map.
     *
     * @return a map holding nothing
     */
    public static Map<Object, ?> empty() {
        return PersistentHashMap.empty();
    }

    /**
     * The one-entry map.
     *
     * @param key the key the one entry is found by
     * @param value the value of the one entry
     * @return a map holding that one entry
     */
    public static <K, V> Map<K, V> singleton(K key, V value) {
        return singleton(key, value, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #singleton(Object, Object)} with the insertion charged to the room.
     */
    public static <K, V> Map<K, V> singleton(K key, V value, WorkCheckpoint checkpoint) {
        // Even a single entry goes through assoc, so it is charged like any other insert.
        return PersistentHashMap.empty().assoc(key, value, checkpoint);
    }

    /**
     * Gives a key a value, replacing whatever the map held under it before; the map
     * passed in is left as it was.
     *
     * @param key the key the value is found by
     * @param value the value to find
     * @param source the map that comes before
     * @return the map with the pair in it
     */
    public static <K, V> Map<K, V> insert(K key, V value, Map<K, V> source) {
        return insert(key, value, source, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #insert(Object, Object, Map)} with the conversion and the write charged
     * to the room.
     *
     * @param key the key the value is found by
     * @param value the value to find
     * @param source the map that comes before
     * @param checkpoint the room the write is charged to
     * @return the map with the pair in it
     */
    public static <K, V> Map<K, V> insert(K key, V value, Map<K, V> source, WorkCheckpoint checkpoint) {
        // Any Map is accepted. It is turned into a PersistentHashMap first, and both the
        // conversion and the assoc are charged to the same checkpoint.
        return PersistentHashMap.from(source, checkpoint).assoc(key, value, checkpoint);
    }

    /**
     * The empty map a fill gathers into, later sealed into the map its type promises.
     *
     * @return an empty builder
     */
    public static Map<Object, Object> builder() {
        // The builder is typed as a plain Map. sealed and put cast it back, so a map handed to
        // them must have come from one of the builder words.
        return new PersistentHashMap.Builder<>();
    }

    /**
     * As {@link #builder()}, carrying the room the map's growth is counted against.
     *
     * @param checkpoint the room the map's growth is counted against
     * @return an empty builder carrying the room
     */
    public static Map<Object, Object> builder(WorkCheckpoint checkpoint) {
        // The builder itself carries the room, so its growth is counted inside it as well as by
        // any caller.
        return new PersistentHashMap.Builder<>(checkpoint);
    }

    /**
     * Freezes a gathered map into the read-only map its type promises.
     *
     * @param gathered the map a fill gathered
     * @return the same pairs, frozen
     */
    public static <K, V> Map<K, V> sealed(Map<K, V> gathered) {
        // A map not made by a builder word fails this cast.
        return ((PersistentHashMap.Builder<K, V>) gathered).build();
    }

    /**
     * Fills a map item by item: each item, from the start index on, passes through
     * {@code passingOn} together with what was gathered so far, and what the last
     * passage returned is sealed and returned.
     *
     * @param passingOn passes what was gathered and the next item to one larger map
     * @param pairs the list whose items fill it, from where it starts
     * @param startIndex the index of the first item to pass
     * @return what the fill gathered
     */
    public static <K, V> Map<K, V> build(Fn passingOn, List<?> pairs, long startIndex) {
        return build(passingOn, pairs, startIndex, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #build(Fn, List, long)} with each gathering counted toward the room it
     * is allowed.
     *
     * @param passingOn passes what was gathered and the next item to one larger map
     * @param pairs the list whose items fill it, from where it starts
     * @param startIndex the index of the first item to pass
     * @param checkpoint the room each gathering is counted against
     * @return what the fill gathered
     */
    public static <K, V> Map<K, V> build(Fn passingOn, List<?> pairs, long startIndex,
            WorkCheckpoint checkpoint) {
        // Unlike Lists.build, the starting builder is given the checkpoint. Growth inside the
        // builder is charged as well as each passage.
        Object gathered = new PersistentHashMap.Builder<K, V>(checkpoint);
        int size = pairs.size();
        // A start below zero, or at or past the size, gathers nothing. The int cast runs only on
        // an index inside the list.
        for (long index = startIndex; index >= 0 && index < size; index++) {
            checkpoint.pass();
            // passingOn must return a PersistentHashMap.Builder, since its result becomes the next
            // gathered value and is cast when sealed.
            gathered = passingOn.apply(new Object[] {gathered, pairs.get((int) index)});
        }
        return ((PersistentHashMap.Builder<K, V>) gathered).build();
    }

    /**
     * Sets a pair in a gathered, not yet sealed map, in place.
     *
     * @param gathered the map gathered so far
     * @param key the key the pair is found by
     * @param value the value of the pair
     * @return the same map, with the pair set
     */
    public static <K, V> Map<K, V> put(Map<K, V> gathered, K key, V value) {
        ((PersistentHashMap.Builder<K, V>) gathered).set(key, value);
        // The same builder is returned, altered in place.
        return gathered;
    }

    /**
     * Drops a key the map held; a map without the key is returned as it is.
     *
     * @param key the key to drop
     * @param source the map that comes before
     * @return the map without that key, or the map itself when it held none
     */
    public static <K, V> Map<K, V> remove(K key, Map<K, V> source) {
        return remove(key, source, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #remove(Object, Map)} with the lookup and the removal charged to the room.
     *
     * @param key the key to drop
     * @param source the map that comes before
     * @param checkpoint the room the removal is charged to
     * @return the map without that key, or the map itself when it held none
     */
    public static <K, V> Map<K, V> remove(K key, Map<K, V> source, WorkCheckpoint checkpoint) {
        // A key the map does not hold returns the very source object, with no conversion and
        // nothing more charged.
        if (!containsKey(source, key, checkpoint)) {
            return source;
        }
        // Only a map that holds the key is converted and rebuilt without it.
        return PersistentHashMap.from(source, checkpoint).without(key, checkpoint);
    }

    /**
     * Whether the map holds no pairs.
     *
     * @param map the map that is examined for pairs
     * @return yes when it has none, no when it has at least one pair
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map.isEmpty();
    }

    /**
     * Counts the pairs a map holds.
     *
     * @param map the map whose pairs are counted
     * @return the number of pairs
     */
    public static long size(Map<?, ?> map) {
        return map.size();
    }

    /**
     * Lists a map's pairs as two-element tuples, in the map's iteration order.
     *
     * @param map the map whose pairs are written out
     * @return the key-value tuples
     */
    public static <K, V> List<Tuple> toList(Map<K, V> map) {
        return toList(map, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #toList(Map)} with each pair charged to the room.
     *
     * @param map the map whose pairs are written out
     * @param checkpoint the room the pairs are passed through
     * @return the key-value tuples
     */
    public static <K, V> List<Tuple> toList(Map<K, V> map, WorkCheckpoint checkpoint) {
        PersistentVector.Builder<Tuple> pairs = new PersistentVector.Builder<>();
        // The list follows the map's entry order. For a hash map that is not key order.
        for (var entry : map.entrySet()) {
            checkpoint.pass();
            pairs.add(Tuple.of(entry.getKey(), entry.getValue()));
        }
        return pairs.build();
    }

    /**
     * Reads a list of key-value tuples into a map; the later pair wins when keys repeat.
     *
     * @param pairs the tuples whose pairs are the map's entries
     * @return the map those pairs spell
     */
    public static <K, V> Map<K, V> fromList(List<Tuple> pairs) {
        return fromList(pairs, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #fromList(List)} with each pair charged to the room.
     *
     * @param pairs the tuples whose pairs are the map's entries
     * @param checkpoint the room each pair is charged to
     * @return the map those pairs spell
     */
    public static <K, V> Map<K, V> fromList(List<Tuple> pairs, WorkCheckpoint checkpoint) {
        // The builder carries the checkpoint, so its own growth is counted apart from the pass
        // below.
        PersistentHashMap.Builder<K, V> built = new PersistentHashMap.Builder<>(checkpoint);
        for (var pair : pairs) {
            checkpoint.pass();
            // The first tuple item is the key and the second is the value. Both are cast
            // unchecked.
            built.set((K) pair.get(0), (V) pair.get(1));
        }
        return built.build();
    }

    /**
     * Finds the value a key names, answered as an {@code Option}: a key the map holds
     * nothing under has no value. A persistent map is read through its own lookup.
     *
     * @param map the map to read
     * @param target the key whose value it looks for
     * @return the value there, or the absent when the map holds none
     */
    public static <V> Option<V> get(Map<?, V> map, Object target) {
        return get(map, target, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #get(Map, Object)} with the lookup's work charged to the room.
     *
     * @param map the map to read
     * @param target the key whose value it looks for
     * @param checkpoint the room the lookup is charged to
     * @return the value there, or the absent when the map holds none
     */
    public static <V> Option<V> get(Map<?, V> map, Object target, WorkCheckpoint checkpoint) {
        // A persistent map is read through its own lookup, which takes the checkpoint. Any other
        // Map is read through Map.get and charges nothing.
        @Nullable Object found = (map instanceof PersistentHashMap pmap)
                ? pmap.get(target, checkpoint)
                : map.get(target);
        // A null from the lookup answers none, so a key held under a null value reads the same as
        // a missing key.
        return found != null ? Option.some((V) found) : Option.none();
    }

    /**
     * Whether a map holds an entry under a key.
     *
     * @param map the map to search
     * @param key the key whose entry is looked for
     * @return whether the key is present
     */
    public static boolean containsKey(Map<?, ?> map, Object key) {
        return containsKey(map, key, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #containsKey(Map, Object)} with the lookup's work charged to the room
     * when the map is a persistent one.
     *
     * @param map the map to search
     * @param key the key whose entry is looked for
     * @param checkpoint the room the lookup is charged to
     * @return whether the key is present
     */
    public static boolean containsKey(Map<?, ?> map, Object key, WorkCheckpoint checkpoint) {
        // Only a persistent map charges the lookup. Any other Map answers through its own
        // containsKey.
        return (map instanceof PersistentHashMap pmap)
                ? pmap.containsKey(key, checkpoint)
                : map.containsKey(key);
    }

    /**
     * Lists a map's keys, in the map's iteration order.
     *
     * @param map the map whose keys are read
     * @return the keys
     */
    public static List<Object> keys(Map<?, ?> map) {
        // The keys are copied into a vector in the key set's iteration order.
        return PersistentVector.from(map.keySet());
    }

    /**
     * As {@link #keys(Map)} with the enumeration's work charged to the room.
     *
     * @param map the map whose keys are read
     * @param checkpoint the room the keys are charged against
     * @return the keys
     */
    public static List<Object> keys(Map<?, ?> map, WorkCheckpoint checkpoint) {
        return PersistentVector.from(map.keySet(), checkpoint);
    }

    /**
     * Lists a map's values, in the map's iteration order.
     *
     * @param map the map whose values are read
     * @return the values
     */
    public static <V> List<V> values(Map<?, V> map) {
        return PersistentVector.from(map.values());
    }

    /**
     * As {@link #values(Map)} with the enumeration's work charged to the room.
     *
     * @param map the map whose values are read
     * @param checkpoint the room the values are charged against
     * @return the values
     */
    public static <V> List<V> values(Map<?, V> map, WorkCheckpoint checkpoint) {
        return PersistentVector.from(map.values(), checkpoint);
    }

    /**
     * Rebuilds a map with every key replaced by the string derived from it.
     *
     * @param map the map whose entries are renamed
     * @param derive derives each new key from the old
     * @return the same values under the derived strings
     */
    public static <K, V> Map<String, V> mapKeys(Map<K, V> map, Function<K, ?> derive) {
        return mapKeys(map, derive, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #mapKeys(Map, Function)} with each entry charged to the room.
     *
     * @param map the map whose entries are renamed
     * @param derive derives each new key from the old
     * @param checkpoint the room each renamed entry is charged against
     * @return the same values under the derived strings
     */
    public static <K, V> Map<String, V> mapKeys(Map<K, V> map, Function<K, ?> derive, WorkCheckpoint checkpoint) {
        PersistentHashMap.Builder<String, V> renamed = new PersistentHashMap.Builder<>(checkpoint);
        for (var entry : map.entrySet()) {
            checkpoint.pass();
            // derive must return a String, or the cast fails. Two keys that derive the same string
            // are not checked here, unlike in canonicalizeWith.
            renamed.set((String) derive.apply(entry.getKey()), entry.getValue());
        }
        return renamed.build();
    }

    /**
     * The same rebuild as {@link #mapKeys(Map, Function)}, the derivation first.
     *
     * @param derive derives each new key from the old
     * @param map the map whose entries are renamed
     */
    public static <K, V> Map<String, V> mapKeysWith(Function<K, ?> derive, Map<K, V> map) {
        // Only the argument order differs from mapKeys.
        return mapKeys(map, derive);
    }

    /**
     * As {@link #mapKeysWith(Function, Map)} with each entry charged to the room.
     *
     * @param derive derives each new key from the old
     * @param map the map whose entries are renamed
     * @param checkpoint the room each renamed entry is charged against
     */
    public static <K, V> Map<String, V> mapKeysWith(Function<K, ?> derive, Map<K, V> map, WorkCheckpoint checkpoint) {
        return mapKeys(map, derive, checkpoint);
    }

    /**
     * Rebuilds a map with every key passed through one function and every value through
     * another; two distinct keys that map to the same key are rejected.
     *
     * @param map the map whose keys and values are normalized
     * @param canonicalizeNfc the function applied to every key
     * @param canonicalizeWords the function applied to every value
     * @return a map of the normalized keys and values
     */
    public static Map<Object, Object> canonicalizeWith(
            Map<Object, Object> map,
            Function<Object, Object> canonicalizeNfc,
            Function<Object, Object> canonicalizeWords) {
        return canonicalizeWith(map, canonicalizeNfc, canonicalizeWords, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #canonicalizeWith(Map, Function, Function)} with each entry charged
     * to the room.
     *
     * @param map the map whose keys and values are normalized
     * @param canonicalizeNfc the function applied to every key
     * @param canonicalizeWords the function applied to every value
     * @param checkpoint the room each entry is charged against
     * @return a map of the normalized keys and values
     */
    public static Map<Object, Object> canonicalizeWith(
            Map<Object, Object> map,
            Function<Object, Object> canonicalizeNfc,
            Function<Object, Object> canonicalizeWords,
            WorkCheckpoint checkpoint) {
        // Remembers which original key produced each normalized key, to catch collisions.
        Map<Object, Object> seen = new HashMap<>();
        // The output builder carries the checkpoint, so its growth is counted as well as the pass
        // per entry.
        PersistentHashMap.Builder<Object, Object> out = new PersistentHashMap.Builder<>(checkpoint);
        for (var entry : map.entrySet()) {
            checkpoint.pass();
            Object key = canonicalizeNfc.apply(entry.getKey());
            // seen maps each normalized key to the first original key that produced it.
            // putIfAbsent returns that earlier original, or null the first time a normalized key
            // appears.
            Object clash = seen.putIfAbsent(key, entry.getKey());
            // A clash is a fault only when the earlier original differs from this one. For keys a
            // and b that both normalize to k, whichever the map iterates first is recorded, and
            // the second then faults, naming both.
            if (clash != null && !clash.equals(entry.getKey())) {
                throw new ConstraintViolation("two distinct keys canonicalize to the same "
                        + "key crossing into the domain: " + clash + " and " + entry.getKey());
            }
            // The value is normalized only after its key passes the clash test, so a colliding
            // entry's value is never passed to canonicalizeWords.
            out.set(key, canonicalizeWords.apply(entry.getValue()));
        }
        return out.build();
    }

    /**
     * The same rebuild as {@link #canonicalizeWith}, with both functions ahead of the map.
     *
     * @param canonicalizeNfc the function applied to every key
     * @param canonicalizeWords the function applied to every value
     * @param map the map whose keys and values are normalized
     * @return a map of the normalized keys and values
     */
    public static Map<Object, Object> canonicalizeWithCaptured(
            Function<Object, Object> canonicalizeNfc,
            Function<Object, Object> canonicalizeWords,
            Map<Object, Object> map) {
        // Only the argument order differs from canonicalizeWith.
        return canonicalizeWith(map, canonicalizeNfc, canonicalizeWords);
    }

    /**
     * As {@link #canonicalizeWithCaptured(Function, Function, Map)} with each entry
     * charged to the room.
     *
     * @param canonicalizeNfc the function applied to every key
     * @param canonicalizeWords the function applied to every value
     * @param map the map whose keys and values are normalized
     * @param checkpoint the room each entry is charged against
     * @return a map of the normalized keys and values
     */
    public static Map<Object, Object> canonicalizeWithCaptured(
            Function<Object, Object> canonicalizeNfc,
            Function<Object, Object> canonicalizeWords,
            Map<Object, Object> map,
            WorkCheckpoint checkpoint) {
        return canonicalizeWith(map, canonicalizeNfc, canonicalizeWords, checkpoint);
    }
}
