/*
 * Checks the map and set words of Maps, Sets and Values: an insert or remove returns a new
 * collection and leaves the one passed in unchanged, builders fill a map in place and then seal
 * it, rekeying refuses two keys that become one, and equality and hashing agree with plain HashMap
 * and HashSet in both directions and treat BigDecimal keys by value. Further tests keep keys with
 * one hash apart, reach thousands of keys through inserts and removes, and show that each form
 * taking a Counter answers as the plain form does while being charged.
 */
package bralanix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Jobs 9 to 13 and the Map and Set cases of job 1, through Maps, Sets and Values. */
class MapsAndSetsTest {

    @Test
    void mapWordsLeaveTheMapPassedInAndTheLaterPairWins() {
        Map<String, Long> one = Maps.singleton("a", 1L);
        Map<String, Long> two = Maps.insert("b", 2L, one);
        Map<String, Long> replaced = Maps.insert("a", 10L, two);
        Map<String, Long> dropped = Maps.remove("a", replaced);

        // Each earlier map still holds what it held when it was made, though later maps were built
        // from it.
        assertEquals(Map.of("a", 1L), one);
        assertEquals(Map.of("a", 1L, "b", 2L), two);
        assertEquals(Map.of("a", 10L, "b", 2L), replaced);
        assertEquals(Map.of("b", 2L), dropped);
        // Removing a key that is not there gives back the same map object.
        assertSame(dropped, Maps.remove("zz", dropped));

        assertEquals(Option.some(10L), Maps.get(replaced, "a"));
        assertEquals(Option.none(), Maps.get(dropped, "a"));
        assertTrue(Maps.containsKey(two, "b"));
        assertFalse(Maps.containsKey(one, "b"));
        assertTrue(Maps.isEmpty(Maps.empty()));
        assertFalse(Maps.isEmpty(one));
        assertEquals(2L, Maps.size(two));
        assertEquals(Set.of("a", "b"), Set.copyOf(Maps.keys(two)));
        assertEquals(Set.of(10L, 2L), Set.copyOf(Maps.values(replaced)));

        // toList gives one Tuple per pair, and fromList rebuilds an equal map from them.
        List<Tuple> pairs = Maps.toList(two);
        assertEquals(2, pairs.size());
        assertEquals(two, Maps.fromList(pairs));
        // A later pair wins when a key repeats.
        assertEquals(Map.of("k", 2L), Maps.fromList(List.of(Tuple.of("k", 1L), Tuple.of("k", 2L))));
        // A plain java.util map is accepted and left as it was.
        Map<String, Long> plain = new HashMap<>(Map.of("x", 1L));
        assertEquals(Map.of("x", 1L, "y", 2L), Maps.insert("y", 2L, plain));
        assertEquals(Map.of(), Maps.remove("x", plain));
        assertEquals(Map.of("x", 1L), plain);
    }

    @Test
    void mapBuildingGathersInPlaceThenSeals() {
        Map<Object, Object> gathered = Maps.builder();
        // put hands back the map it was given, filled in place.
        assertSame(gathered, Maps.put(gathered, "a", 1L));
        // A second put under "a" overwrites 1 with 2.
        Maps.put(gathered, "a", 2L);
        Maps.put(gathered, "b", 3L);
        assertEquals(Map.of("a", 2L, "b", 3L), Maps.sealed(gathered));

        // Each item is a key; the fill starts at index 1 and maps it to its length.
        Fn passingOn = arguments -> Maps.put((Map<Object, Object>) arguments[0], arguments[1],
                (long) ((String) arguments[1]).length());
        // From index 1, "aa" maps to 2 and "bbb" to 3; the second "aa" only puts 2 under the same
        // key again, so two pairs remain.
        Map<Object, Object> built = Maps.build(passingOn, List.of("skip", "aa", "bbb", "aa"), 1);
        assertEquals(Map.of("aa", 2L, "bbb", 3L), built);
        // A start of 5 lies past the one item, so nothing is put and the map is empty.
        assertEquals(Map.of(), Maps.build(passingOn, List.of("x"), 5));
    }

    @Test
    void rekeyingRenamesKeysAndRefusesTwoThatCanonicalizeAlike() {
        Map<Long, String> numbered = Maps.insert(2L, "two", Maps.singleton(1L, "one"));
        Function<Long, Object> named = key -> "k" + key;
        Map<String, String> expected = Map.of("k1", "one", "k2", "two");
        // mapKeys and mapKeysWith take the map and the function in opposite orders and give the
        // same map.
        assertEquals(expected, Maps.mapKeys(numbered, named));
        assertEquals(expected, Maps.mapKeysWith(named, numbered));

        Map<Object, Object> words = Maps.insert("B", "y", Maps.<Object, Object>singleton("a", "x"));
        Function<Object, Object> lower = key -> ((String) key).toLowerCase();
        Function<Object, Object> upper = value -> ((String) value).toUpperCase();
        // Keys go through lower and values through upper: "a" to "X" stays under "a", and "B" to
        // "Y" moves to "b".
        assertEquals(Map.of("a", "X", "b", "Y"), Maps.canonicalizeWith(words, lower, upper));
        assertEquals(Map.of("a", "X", "b", "Y"), Maps.canonicalizeWithCaptured(lower, upper, words));

        // "A" and "a" now both lowercase to "a", so canonicalizing would put two keys in one
        // place.
        Map<Object, Object> clashing = Maps.insert("A", "y", words);
        var refused = assertThrows(ConstraintViolation.class,
                () -> Maps.canonicalizeWithCaptured(lower, upper, clashing));
        String message = refused.getMessage();
        // Either order of the two keys is accepted, since the test does not fix which one the map
        // meets first.
        assertTrue(message.endsWith(": a and A") || message.endsWith(": A and a"), message);
    }

    @Test
    void setWordsLeaveTheSetPassedIn() {
        Set<String> one = Sets.singleton("a");
        Set<String> two = Sets.insert("b", one);
        Set<String> dropped = Sets.remove("a", two);
        assertEquals(Set.of("a"), one);
        assertEquals(Set.of("a", "b"), two);
        assertEquals(Set.of("b"), dropped);
        // Inserting a member already present gives back the same set object.
        assertSame(two, Sets.insert("a", two));
        assertSame(dropped, Sets.remove("zz", dropped));
        assertTrue(Sets.contains("b", two));
        assertFalse(Sets.contains("b", one));
        assertTrue(Sets.isEmpty(Sets.empty()));
        assertEquals(2L, Sets.size(two));

        // The repeated 2 collapses, leaving three members.
        Set<Long> left = Sets.fromList(List.of(1L, 2L, 3L, 2L));
        Set<Long> right = new HashSet<>(List.of(3L, 4L));
        assertEquals(Set.of(1L, 2L, 3L, 4L), Sets.union(left, right));
        assertEquals(Set.of(3L), Sets.intersection(left, right));
        assertEquals(Set.of(1L, 2L), Sets.difference(left, right));
        // union, intersection and difference leave left as it was.
        assertEquals(Set.of(1L, 2L, 3L), left);
        assertEquals(Set.of(1L, 2L, 3L), Set.copyOf(Sets.toList(left)));
        // Members that map alike collapse into one.
        assertEquals(Set.of(0L, 1L), Sets.map(n -> (Long) n % 2, left));
    }

    @Test
    void repeatsAreListedOnceInTheOrderTheyRepeat() {
        // "a" first repeats at index 2 and "b" at index 4, so "a" comes first; the third "a" is
        // not listed again.
        assertEquals(List.of("a", "b"), Sets.repeated(List.of("a", "b", "a", "a", "b")));
        assertEquals(List.of(), Sets.repeated(List.of("a", "b")));
    }

    @Test
    void mapsAndSetsEqualPlainOnesByValueBothWays() {
        // The persistent map holds a plain List.of(2L) where the plain map holds a
        // PersistentVector, so equality has to reach into the values.
        Map<Object, Object> persistent = Maps.insert("b", List.of(2L), Maps.<Object, Object>singleton("a", 1L));
        Map<Object, Object> plain = new HashMap<>(Map.of("a", 1L, "b", PersistentVector.ofSingle(2L)));
        assertTrue(Values.equal(persistent, plain));
        assertTrue(Values.equal(plain, persistent));
        assertEquals(Values.hash(plain), Values.hash(persistent));
        // Beyond Values.equal, plain equals and hashCode agree in both directions too.
        assertEquals(plain, persistent);
        assertEquals(persistent, plain);
        assertEquals(plain.hashCode(), persistent.hashCode());
        assertFalse(Values.equal(persistent, Maps.insert("b", 3L, persistent)));
        // A set holding the map's keys is not equal to the map.
        assertFalse(Values.equal(persistent, Sets.fromList(List.of("a", "b"))));

        Set<Object> set = Sets.fromList(List.of("a", 1L));
        Set<Object> plainSet = new HashSet<>(List.of(1L, "a"));
        assertTrue(Values.equal(set, plainSet));
        assertTrue(Values.equal(plainSet, set));
        assertEquals(Values.hash(plainSet), Values.hash(set));
        assertEquals(plainSet, set);
        assertEquals(set, plainSet);
        assertEquals(plainSet.hashCode(), set.hashCode());
        assertFalse(Values.equal(set, Sets.insert("c", set)));

        // 1.2 and 1.20 are one key and one member; a map holding either equals the other.
        Map<BigDecimal, String> decimal = Maps.singleton(new BigDecimal("1.2"), "x");
        // A lookup with 1.20 finds the entry stored under 1.2.
        assertEquals(Option.some("x"), Maps.get(decimal, new BigDecimal("1.20")));
        // Inserting under 1.20 replaces the value under 1.2 and does not add a second key.
        assertEquals(1L, Maps.size(Maps.insert(new BigDecimal("1.20"), "y", decimal)));
        assertTrue(Values.equal(new HashMap<>(Map.of(new BigDecimal("1.20"), "x")), decimal));
        assertEquals(Values.hash(Map.of(new BigDecimal("1.20"), "x")), Values.hash(decimal));
        assertEquals(1L, Sets.size(Sets.fromList(List.of(new BigDecimal("1.2"), new BigDecimal("1.20")))));
    }

    @Test
    void keysWithOneHashAreKeptApart() {
        // The two keys are asserted to share a hash, so the map has to tell them apart by
        // equality.
        assertEquals(Values.hash("Aa"), Values.hash("BB"));
        Map<String, Long> both = Maps.insert("BB", 2L, Maps.insert("Aa", 1L, Maps.singleton("C", 3L)));
        assertEquals(3L, Maps.size(both));
        assertEquals(Option.some(1L), Maps.get(both, "Aa"));
        assertEquals(Option.some(2L), Maps.get(both, "BB"));
        assertEquals(Map.of("Aa", 1L, "BB", 2L, "C", 3L), both);
        Map<String, Long> less = Maps.remove("Aa", both);
        assertEquals(Map.of("BB", 2L, "C", 3L), less);
        // Removing "Aa" made a new map; both still holds it.
        assertEquals(Option.some(1L), Maps.get(both, "Aa"));

        // Longer strings made of the same two blocks join the set, and removing "BB" leaves the
        // other three findable.
        Set<String> set = Sets.remove("BB", Sets.fromList(List.of("Aa", "BB", "AaBB", "BBAa")));
        assertEquals(Set.of("Aa", "AaBB", "BBAa"), set);
        assertTrue(Sets.contains("Aa", set));
    }

    @Test
    void thousandsOfKeysAreFoundAfterInsertsAndRemoves() {
        int n = 5000;
        Map<Long, Long> map = Maps.singleton(0L, 0L);
        // Keys 0 to 4999 each map to their square.
        for (long i = 1; i < n; i++) map = Maps.insert(i, i * i, map);
        Map<Long, Long> full = map;
        // Removing the even keys leaves 2500; full keeps all 5000 because each remove builds a new
        // map.
        for (long i = 0; i < n; i += 2) map = Maps.remove(i, map);
        assertEquals(n, Maps.size(full));
        assertEquals(n / 2, Maps.size(map));
        for (long i = 0; i < n; i++) {
            assertEquals(Option.some(i * i), Maps.get(full, i));
            assertEquals(i % 2 == 1, Maps.containsKey(map, i));
        }
        assertEquals(n / 2, Maps.toList(map).size());
        for (long i = 1; i < n; i += 2) map = Maps.remove(i, map);
        // With the odd keys removed too, the map is empty and equal to Maps.empty().
        assertTrue(Maps.isEmpty(map));
        assertEquals(Maps.empty(), map);
    }

    @Test
    void checkpointFormsAnswerAlikeAndAreCharged() {
        Counter counter = new Counter();
        Map<String, Long> plain = Maps.insert("b", 2L, Maps.singleton("a", 1L));
        // Built the same way as plain but charging counter at each step, the metered map comes out
        // equal.
        Map<String, Long> metered = Maps.insert("b", 2L, Maps.singleton("a", 1L, counter), counter);
        assertEquals(plain, metered);
        assertTrue(counter.spent > 0);

        long before = counter.spent;
        // Each checkpoint form gives the plain form's answer and adds to what counter has spent.
        assertEquals(Maps.get(plain, "a"), Maps.get(metered, "a", counter));
        assertEquals(Maps.containsKey(plain, "z"), Maps.containsKey(metered, "z", counter));
        assertEquals(Maps.remove("a", plain), Maps.remove("a", metered, counter));
        assertTrue(counter.spent > before);

        before = counter.spent;
        // A builder given the counter charges the gathering, and sealing still yields the plain
        // map.
        Map<Object, Object> gathered = Maps.builder(counter);
        Maps.put(gathered, "a", 1L);
        assertEquals(Map.of("a", 1L), Maps.sealed(gathered));
        assertTrue(counter.spent > before);

        before = counter.spent;
        Set<Long> left = Sets.fromList(List.of(1L, 2L), counter);
        Set<Long> right = Sets.insert(3L, Sets.singleton(2L, counter), counter);
        assertEquals(Sets.union(left, right), Sets.union(left, right, counter));
        assertEquals(Sets.intersection(left, right), Sets.intersection(left, right, counter));
        assertEquals(Sets.difference(left, right), Sets.difference(left, right, counter));
        assertEquals(Sets.contains(3L, left), Sets.contains(3L, left, counter));
        assertEquals(Sets.remove(1L, left), Sets.remove(1L, left, counter));
        assertEquals(Sets.repeated(List.of(1L, 1L)), Sets.repeated(List.of(1L, 1L), counter));
        assertTrue(counter.spent > before);

        before = counter.spent;
        // Value equality and hashing have checkpoint forms too, with the same answers.
        assertEquals(Values.equal(left, right), Values.equal(left, right, counter));
        assertEquals(Values.hash(plain), Values.hash(metered, counter));
        assertTrue(counter.spent > before);
    }
}
