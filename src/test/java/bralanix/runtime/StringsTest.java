/*
 * Checks that Strings admits text into Unicode normal form C, reads it by code points rather than
 * UTF-16 chars, and builds new text that stays in form C within an optional bound on its length.
 * It also covers whole-number reading, whole-text pattern matching and how Values compares text.
 * GRIN is one code point stored as two chars, so many checks use it to tell code-point counts from
 * char counts. The charged helper runs a checkpoint form with a checkpoint that adds up each
 * charge, requires a positive total and hands back the result, so the last test can set every
 * charged form against its plain one.
 */
package bralanix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.invoke.MethodHandles;
import java.text.Normalizer;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class StringsTest {
    // U+1F600 stands beyond U+FFFF, as a surrogate pair.
    private static final String GRIN = "\uD83D\uDE00";

    /// Runs the checkpoint form under a counting checkpoint, which it must charge.
    private static Object charged(Function<WorkCheckpoint, ?> operation) {
        // A one-element array gives the lambda a total it can add to, since a captured local must
        // be effectively final.
        long[] spent = {0};
        Object result = operation.apply(work -> spent[0] += work);
        assertTrue(spent[0] > 0, "nothing charged");
        return result;
    }

    @Test
    void admissionCanonicalizesAndRefusesHalfAPairAndNoPlace() {
        // Admission composes e and a combining acute into the single code point é.
        assertEquals("\u00E9", Strings.admit("e\u0301"));
        // A lone mark first, then an acute (230) written before a dot below (220).
        String unordered = "\u0301a\u0301\u0323";
        // The leading acute has no base and stays; the dot below (220) moves ahead of the acute
        // (230), composes with a into U+1EA1, and the acute follows, having nothing to compose
        // with.
        assertEquals("\u0301\u1EA1\u0301", Strings.admit(unordered));
        // The same input must also match the JDK's NFC.
        assertEquals(Normalizer.normalize(unordered, Normalizer.Form.NFC), Strings.admit(unordered));
        // The pair at 0 is whole; the trailing half at 2 stands alone.
        assertEquals(new TextAdmission.NotText(2), Strings.admission(GRIN + "\uDC00"));
        // With a bound of 0, which "a" alone exceeds, the result still names the lone high half at
        // index 1, so a broken pair is reported ahead of an overrun.
        assertEquals(new TextAdmission.NotText(1), Strings.admission("a\uD800", 0));
        // admit throws where admission would return NotText.
        assertThrows(ConstraintViolation.class, () -> Strings.admit("a\uD800b"));
        // The place bounds the canonical form, not the text as it came.
        assertEquals(new TextAdmission.Admitted("\u00E9"), Strings.admission("e\u0301", 1));
        // é followed by x is two code points, one past the bound of 1.
        assertEquals(new TextAdmission.NoPlace(), Strings.admission("e\u0301x", 1));
    }

    @Test
    void readingCountsCodePoints() {
        // Five chars but three code points: a, the pair, b.
        String text = "a" + GRIN + "b";
        assertEquals(3, Strings.length(text));
        // slice takes code-point indices, start inclusive and end exclusive, so 1 to 2 is the
        // whole pair.
        assertEquals(GRIN, Strings.slice(text, 1, 2));
        // An end of 4 runs past the three code points; a start after the end is refused as well.
        assertThrows(ConstraintViolation.class, () -> Strings.slice(text, 2, 4));
        assertThrows(ConstraintViolation.class, () -> Strings.slice(text, 2, 1));
        assertTrue(Strings.contains(text, GRIN, WorkCheckpoint.NONE));
        assertTrue(Strings.startsWith(text, "a" + GRIN, WorkCheckpoint.NONE));
        assertFalse(Strings.endsWith(text, "a", WorkCheckpoint.NONE));
        // UTF-16 units would put the pair's high half before U+FFFF.
        assertTrue(Strings.compare("\uFFFF", GRIN) < 0);
        // The comparator from ordering() gives the same order as compare, here with the arguments
        // swapped.
        assertTrue(Strings.ordering().compare(GRIN, "\uFFFF") > 0);
        assertTrue(Strings.compare("ab", "abc") < 0);
        assertEquals(0, Strings.compare(text, "a" + GRIN + "b"));
        assertEquals(List.of("a", GRIN, "b"), Strings.characters(text));
        assertEquals(List.of(97L, 0x1F600L, 98L), Strings.codePoints(text));
        // Empty fields between and after separators are kept.
        assertEquals(List.of("a", "", "b", ""), Strings.split("a,,b,", ","));
        // \r\n ends a line but a lone \r does not, so b\rc stays one line.
        assertEquals(List.of("a", "b\rc"), Strings.lines("a\r\nb\rc"));
        // Words split on Unicode white space such as U+3000 and U+2028, and the leading and
        // trailing space yield no empty word.
        assertEquals(List.of("a", GRIN), Strings.words("\u3000a \t" + GRIN + "\u2028"));
        // trim removes Unicode white space such as U+00A0, U+2003 and U+0085, not only chars up to
        // U+0020.
        assertEquals("a b", Strings.trim("\u00A0\u2003a b\u0085"));
    }

    @Test
    void makingGivesFormCWithinThePlace() {
        // Two texts each in form C can join into one that is not, so append composes across the
        // seam.
        assertEquals("\u00E9", Strings.append("e", "\u0301"));
        assertEquals("\u00E9-b", Strings.join(List.of("e\u0301", "b"), "-"));
        assertEquals("\u00E9", Strings.concat(List.of("e", "\u0301")));
        // Matches are taken left to right without overlap: aa at 0 becomes b, and the rest, ba, is
        // kept, giving bba.
        assertEquals("bba", Strings.replace("aaba", "aa", "b"));
        assertEquals("\u00E9\u00E9", Strings.replace("xx", "x", "e\u0301"));
        assertEquals("abab", Strings.repeat("ab", 2));
        // The third argument bounds the length: ab three times is 6 code points, over 5, so it is
        // refused.
        assertThrows(ConstraintViolation.class, () -> Strings.repeat("ab", 3, 5));
        // The fill repeats from its start and is cut to fit: 4 - 1 leaves 3 places, filled x, y, x
        // before 7.
        assertEquals("xyx7", Strings.padLeft("7", 4, "xy"));
        assertEquals("7" + GRIN + GRIN, Strings.padRight("7", 3, GRIN));
        // The fill's mark joins the text, so padding goes on until the place is reached.
        assertEquals("\u00E9\u0301\u0301", Strings.padRight("e", 3, "\u0301"));
        assertEquals("b" + GRIN + "a", Strings.reverse("a" + GRIN + "b"));
        // Reversing the lone acute and e puts the acute after e, and the result composes into é.
        assertEquals("\u00E9", Strings.reverse("\u0301e"));
        // Full mapping: one code point may become two.
        assertEquals("i\u0307", Strings.lowercase("\u0130"));
        // ß uppercases to SS, so the result is longer than the input.
        assertEquals("STRASSE", Strings.uppercase("stra\u00DFe"));
        assertEquals("\u1E08", Strings.uppercase("\u00E7\u0301"));
    }

    @Test
    void wholeNumbersReadFromText() {
        // Long.MIN_VALUE is read, though its magnitude is one past Long.MAX_VALUE.
        assertEquals(Long.MIN_VALUE, Strings.toInt("-9223372036854775808"));
        assertEquals(42L, Strings.toInt("+42"));
        // One past Long.MAX_VALUE gives NotANumber rather than a wrapped value.
        assertEquals(NotANumber.INSTANCE, Strings.toInt("9223372036854775808"));
        assertEquals(NotANumber.INSTANCE, Strings.toInt("4 2"));
        assertEquals(NotANumber.INSTANCE, Strings.toInt("-"));
        assertEquals("-5", Strings.fromInt(-5));
    }

    @Test
    void patternsMatchTheWholeTextAgainstAnyOfThem() {
        // The predicate holds for one or more a, or for exactly two digits.
        Predicate<String> pattern = Patterns.read(MethodHandles.lookup(), "p", Predicate.class, "a+", "[0-9]{2}");
        assertTrue(Patterns.matches(pattern, "aaa", WorkCheckpoint.NONE));
        assertEquals(true, charged(c -> Patterns.matches(pattern, "42", c)));
        assertFalse(Patterns.matches(pattern, "aab", WorkCheckpoint.NONE));
        // 421 fails although it starts with 42, since the whole text must match.
        assertFalse(Patterns.matches(pattern, "421", WorkCheckpoint.NONE));
    }

    @Test
    void valuesCompareTextByCodePoints() {
        // Text is compared as stored, so é equals the admitted form of e with an acute but not the
        // raw decomposed text.
        assertTrue(Values.equal("\u00E9", Strings.admit("e\u0301")));
        assertFalse(Values.equal("\u00E9", "e\u0301"));
        assertTrue(Values.compare("\uFFFF", GRIN, WorkCheckpoint.NONE) < 0);
    }

    @Test
    void checkpointFormsAgreeWithThePlainOnesAndAreCharged() {
        // Spaces at both ends, a decomposed é, ß and a pair put each charged form through
        // composition, case mapping, trimming and surrogate handling.
        String text = " e\u0301\u00DF" + GRIN + " b ";
        assertEquals(Strings.admit(text), charged(c -> Strings.admit(text, c)));
        assertEquals(Strings.length(text), charged(c -> Strings.length(text, c)));
        assertEquals(Strings.compare(text, " e\uFFFF"), charged(c -> Strings.compare(text, " e\uFFFF", c)));
        assertEquals(Strings.slice(text, 2, 5), charged(c -> Strings.slice(text, 2, 5, c)));
        assertEquals(Strings.split(text, "b"), charged(c -> Strings.split(text, "b", c)));
        assertEquals(Strings.replace(text, "b", "c"), charged(c -> Strings.replace(text, "b", "c", c)));
        assertEquals(Strings.reverse(text), charged(c -> Strings.reverse(text, c)));
        assertEquals(Strings.repeat(text, 2), charged(c -> Strings.repeat(text, 2, c)));
        assertEquals(Strings.padLeft(text, 9, "\u0301"), charged(c -> Strings.padLeft(text, 9, "\u0301", c)));
        assertEquals(Strings.lowercase(text), charged(c -> Strings.lowercase(text, c)));
        assertEquals(Strings.uppercase(text), charged(c -> Strings.uppercase(text, c)));
        assertEquals(Strings.trim(text), charged(c -> Strings.trim(text, c)));
        assertEquals(Strings.words(text), charged(c -> Strings.words(text, c)));
        assertEquals(Strings.codePoints(text), charged(c -> Strings.codePoints(text, c)));
        assertEquals(Strings.toInt("-12"), charged(c -> Strings.toInt("-12", c)));
    }
}
