/*
 * Checks that decimals and rationals are equal, hash and order by amount rather than by form,
 * through Values, Lists and Strings. Most checks run a plain call and its Counter-taking form,
 * expect both to give one answer, and then expect the Counter's spent total to have grown. The d
 * and r helpers build the operands. The later tests cover exact folds, reading and writing decimal
 * text, stable sorting, and which tied element max and min return.
 */
package bralanix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 (Decimals, Rationals), 7, 8 and the Decimal half of 17, through Lists, Values and Strings. */
class NumbersTest {

    /**
     * Builds from text so the scale is exactly what the literal shows: "1.2" has scale 1 and
     * "1.20" scale 2, which the equality checks need to differ.
     */
    private static BigDecimal d(String text) {
        return new BigDecimal(text);
    }

    /**
     * Passes both longs to Rational.of as BigIntegers; the assertions below expect that factory to
     * reduce common factors, move the sign to the numerator and refuse a zero denominator.
     */
    private static Rational r(long numerator, long denominator) {
        return Rational.of(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
    }

    @Test
    void decimalsAreOneAmountWhateverTheirScale() {
        // Separate counters show that comparing and hashing each charge something, not just their
        // sum.
        Counter comparing = new Counter();
        Counter hashing = new Counter();
        // BigDecimal.equals counts scale and calls these two unequal, so this shows Values.equal
        // goes by amount.
        assertTrue(Values.equal(d("1.2"), d("1.20")));
        assertTrue(Values.equal(d("1.2"), d("1.20"), comparing));
        assertFalse(Values.equal(d("1.2"), d("1.21"), comparing));
        // Equal amounts must hash alike, or a hashed set could hold 1.2 and 1.20 as two keys.
        assertEquals(Values.hash(d("1.2")), Values.hash(d("1.20")));
        // The cast to Object makes the call resolve to an overload taking Object, and that general
        // path must still match the decimal hash.
        assertEquals(Values.hash(d("1.2")), Values.hash((Object) d("1.20"), hashing));
        // Zeros of any scale, and a whole amount with or without an exponent, are one amount.
        assertEquals(Values.hash(d("0")), Values.hash(d("0.00")));
        // 1E+3 has scale -3 and 1000 has scale 0, yet both are one thousand.
        assertEquals(Values.hash(d("1000")), Values.hash(d("1E+3")));
        // By amount 2 comes before 10, where comparing their text would put 10 first.
        assertTrue(Values.compare(d("2"), d("10"), comparing) < 0);
        assertEquals(0, Values.compare(d("1.2"), d("1.20"), comparing));
        assertTrue(comparing.spent > 0 && hashing.spent > 0);
    }

    @Test
    void rationalsAreKeptInLowestTerms() {
        Counter equating = new Counter();
        Counter hashing = new Counter();
        Counter ordering = new Counter();
        assertTrue(Values.equal(r(2, 4), r(1, 2)));
        // -1/-2 reduces to 1/2 once both signs cancel.
        assertTrue(Values.equal(r(-1, -2), r(1, 2), equating));
        assertFalse(Values.equal(r(1, 2), r(1, 3), equating));
        assertEquals(Values.hash(r(1, 2)), Values.hash(r(2, 4)));
        assertEquals(Values.hash(r(1, 2)), Values.hash(r(-1, -2), hashing));
        assertEquals("-1/2", r(1, -2).toString());
        // Zero has one form: 0/-5 divided by the common factor 5 is 0/-1, and a positive
        // denominator makes it 0/1.
        assertEquals("0/1", r(0, -5).toString());
        assertTrue(Values.compare(r(1, 3), r(1, 2), ordering) < 0);
        // 1/-3 is -1/3, about -0.333, which is above -1/2 = -0.5, even with the sign written on
        // the denominator.
        assertTrue(Values.compare(r(-1, 2), r(1, -3), ordering) < 0);
        assertEquals(0, Values.compare(r(2, 4), r(1, 2), ordering));
        assertTrue(equating.spent > 0 && hashing.spent > 0 && ordering.spent > 0);
        // A zero denominator is refused with ConstraintViolation.
        assertThrows(ConstraintViolation.class, () -> r(1, 0));
    }

    @Test
    void decimalFoldsAreExact() {
        // In double arithmetic 0.1 + 0.2 + 1E+20 rounds to 1E+20, and subtracting 1E+20 leaves 0,
        // so only an exact fold gives 0.3.
        List<BigDecimal> terms = List.of(d("0.1"), d("0.2"), d("1E+20"), d("-1E+20"));
        assertTrue(Values.equal(d("0.3"), Lists.sumDecimal(terms)));
        // 1E-14 times 3E-14 is 3E-28, which a product rounded to a fixed number of digits would
        // lose.
        assertTrue(Values.equal(d("0.0000000000000000000000000003"),
                Lists.productDecimal(List.of(d("0.00000000000001"), d("0.00000000000003")))));
        // The empty sum is 0 and the empty product is 1, the identities of each fold.
        assertTrue(Values.equal(d("0"), Lists.sumDecimal(List.of())));
        assertTrue(Values.equal(d("1"), Lists.productDecimal(List.of())));
        Counter counter = new Counter();
        // One counter serves both folds over four terms, so the bound below is 2 × 4 = 8.
        assertEquals(Lists.sumDecimal(terms), Lists.sumDecimal(terms, counter));
        assertEquals(Lists.productDecimal(terms), Lists.productDecimal(terms, counter));
        // The folds charge the digits they read beyond the unit an item Lists charges itself.
        assertTrue(counter.spent > 2L * terms.size());
    }

    @Test
    void rationalFoldsAreExact() {
        // 1/3 + 1/6 = 2/6 + 1/6 = 3/6, which reduces to 1/2; the product 1/18 is already in lowest
        // terms.
        List<Rational> terms = List.of(r(1, 3), r(1, 6));
        assertEquals(r(1, 2), Lists.sumRational(terms));
        assertEquals(r(1, 18), Lists.productRational(terms));
        // Terms that cancel give 0/1, the same value as the empty sum.
        assertEquals(r(0, 1), Lists.sumRational(List.of(r(1, 3), r(-1, 3))));
        assertEquals(r(0, 1), Lists.sumRational(List.of()));
        assertEquals(r(1, 1), Lists.productRational(List.of()));
        Counter counter = new Counter();
        assertEquals(r(1, 2), Lists.sumRational(terms, counter));
        assertEquals(r(1, 18), Lists.productRational(terms, counter));
        assertTrue(counter.spent > 2L * terms.size());
    }

    @Test
    void decimalTextReadsAndWritesAmounts() {
        // The cast is needed because toDecimal can also return the NotANumber marker, as the loop
        // below shows.
        assertTrue(Values.equal(d("-0.5"), (BigDecimal) Strings.toDecimal("-0.50")));
        assertTrue(Values.equal(d("12"), (BigDecimal) Strings.toDecimal("+12")));
        // Each text is refused: no digits, a sign alone, a point missing digits on one side, an
        // exponent, a comma, a letter; the text is the failure message.
        for (String bad : List.of("", "-", "1.", ".5", "1e3", "1,5", "x")) {
            assertSame(NotANumber.INSTANCE, Strings.toDecimal(bad), bad);
        }
        // fromDecimal drops trailing zeros and writes no exponent: 1.50 gives 1.5 and 1E+3 gives
        // 1000.
        assertEquals("1.5", Strings.fromDecimal(d("1.50")));
        assertEquals("1000", Strings.fromDecimal(d("1E+3")));
        assertEquals("0", Strings.fromDecimal(d("0.000")));
        assertEquals("-0.05", Strings.fromDecimal(d("-0.0500")));
        Counter counter = new Counter();
        assertEquals(Strings.toDecimal("3.25"), Strings.toDecimal("3.25", counter));
        assertEquals("1.5", Strings.fromDecimal(d("1.50"), counter));
        assertTrue(counter.spent > 0);
    }

    @Test
    void sortingIsStableAndLeavesItsInputAsItWas() {
        assertEquals(List.of(1L, 2L, 3L), Lists.sort(List.of(3L, 1L, 2L)));
        assertEquals(List.of(r(1, 3), r(1, 2)), Lists.sort(List.of(r(1, 2), r(1, 3))));

        // 2.0 and 2 are one amount, so they keep the order given, scale and all.
        List<BigDecimal> amounts = new ArrayList<>(List.of(d("2.0"), d("10"), d("1.5"), d("2")));
        // A copy taken before sorting shows afterwards that the input was not reordered.
        List<BigDecimal> before = List.copyOf(amounts);
        Counter counter = new Counter();
        List<BigDecimal> byValues = Lists.sort(amounts, counter);
        // 2.0 and 2 tie, so a stable sort keeps 2.0 first; List equality here uses
        // BigDecimal.equals, so the kept scales are checked too.
        assertEquals(List.of(d("1.5"), d("2.0"), d("2"), d("10")), byValues);
        assertEquals(byValues, Lists.sort(amounts));
        assertEquals(before, amounts);
        assertTrue(counter.spent >= amounts.size());

        Comparator<Object> byLength = Comparator.comparingInt(text -> ((String) text).length());
        List<String> words = List.of("bb", "a", "cc", "d");
        // a and d tie on length 1, bb and cc on length 2, and each tied pair stays in input order.
        assertEquals(List.of("a", "d", "bb", "cc"), Lists.sort(byLength, words));
        Counter run = new Counter();
        assertEquals(Lists.sort(byLength, words), Lists.sort(byLength, words, run));
        // With a given comparator exactly one unit per element is charged, four here.
        assertEquals(words.size(), run.spent);

        Fn length = arguments -> (long) ((String) arguments[0]).length();
        assertEquals(List.of("a", "d", "bb", "cc"), Lists.sortBy(length, words));
        Counter keyed = new Counter();
        assertEquals(List.of("a", "d", "bb", "cc"), Lists.sortBy(length, words, keyed));
        // Sorting by a key charges at least three units per element, 12 for these four words.
        assertTrue(keyed.spent >= 3L * words.size());
    }

    @Test
    void extremesKeepTheFirstTieMet() {
        // bb and cc tie for longest, a and d for shortest; the first met of each pair is expected.
        List<String> words = List.of("a", "bb", "cc", "d");
        Comparator<Object> byLength = Comparator.comparingInt(text -> ((String) text).length());
        assertEquals(Option.some("bb"), Lists.max(byLength, words));
        assertEquals(Option.some("a"), Lists.min(byLength, words));
        assertEquals(Option.some(r(1, 2)), Lists.max(List.of(r(1, 3), r(1, 2), r(-1, 1))));
        // 1.0 and 1 tie as the smallest amount, and the expected answer is the first of them met.
        assertEquals(Option.some(d("1.0")), Lists.min(List.of(d("3"), d("1.0"), d("1")), new Counter()));
        // assertSame expects the shared none instance back for an empty list.
        assertSame(Option.none(), Lists.max(List.of()));
        assertSame(Option.none(), Lists.min(List.<Long>of(), new Counter()));
    }
}
