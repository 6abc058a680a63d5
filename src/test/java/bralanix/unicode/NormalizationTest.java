package bralanix.unicode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.Normalizer;

import org.junit.jupiter.api.Test;

// The JDK running the tests may know a later Unicode than the tables' 15.0; NFC of 15.0 text is
// stable across versions, so the comparisons keep to code points the tables know.
class NormalizationTest {
    private static String jdk(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    @Test
    void agreesWithTheJdkOnEveryCodePointTheTablesDecompose() {
        for (int cp : NormalizationTables.DECOMP.codePoints()) {
            String text = Character.toString(cp);
            assertEquals(jdk(text), Normalization.nfc(text), () -> Integer.toHexString(cp));
            // Decomposed first, it must compose back unless excluded.
            String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
            assertEquals(jdk(text), Normalization.nfc(decomposed), () -> "NFD of " + Integer.toHexString(cp));
        }
    }

    @Test
    void composesHangulAndMarksInCanonicalOrderButNotExclusions() {
        assertEquals("\uD55C", Normalization.nfc("\u1112\u1161\u11AB"));
        assertEquals("\uAC01", Normalization.nfc("\uAC00\u11A8"));
        assertEquals("\u0915\u093C", Normalization.nfc("\u0958"));
        assertEquals("\u0301\u1EA1\u0301", Normalization.nfc("\u0301a\u0301\u0323"));
        String[] mixed = {
            "\u1100\u1161\u11A8\uAC00\u11A8 \u1100\u0301\u1161", "\u0958\u093C x\u0915\u093C",
            "\u212B\u0344\u0F73 e\u0301\u0301", "A\u030A\u0327\u0323\u0301\u031B\u0300\u05B0\u0591",
            "\uD834\uDD5E\uD834\uDD65\uD834\uDD6F \uD834\uDD57\uD834\uDD65", "\u1E9B\u0323 \u00C5\u0304 \uFB2C"};
        for (String text : mixed)
            assertEquals(jdk(text), Normalization.nfc(text), text);
    }

    @Test
    void nfcWithinAnswersNullOneCodePointPastItsBound() {
        assertEquals("\u00E9x", Normalization.nfcWithin("e\u0301x", 2));
        assertNull(Normalization.nfcWithin("e\u0301xy", 2));
        // Text below U+0300 is already in Form C and takes the short way.
        assertEquals("ab", Normalization.nfcWithin("ab", 2));
        assertNull(Normalization.nfcWithin("abc", 2));
    }

    @Test
    void combiningClassesComeFromTheTables() {
        assertEquals(230, Normalization.combiningClass(0x0301));
        assertEquals(220, Normalization.combiningClass(0x0323));
        assertEquals(216, Normalization.combiningClass(0x1D165));
        assertEquals(0, Normalization.combiningClass('a'));
        assertEquals(0, Normalization.combiningClass(0x0378));
    }
}
