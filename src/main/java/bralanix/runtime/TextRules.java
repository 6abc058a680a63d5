package bralanix.runtime;

import java.util.Locale;
import java.util.function.Predicate;

import bralanix.unicode.Normalization;

import org.jspecify.annotations.Nullable;

/// The walks over a text that {@link Strings} and {@link Patterns}
/// rest on, each counted in code points: under a checkpoint other
/// than {@link WorkCheckpoint#NONE}, a walk charges a unit a code
/// point.
final class TextRules {
    private TextRules() {
    }

    /// The text's code points.
    static long count(String text, WorkCheckpoint checkpoint) {
        long count = text.codePointCount(0, text.length());
        checkpoint.spend(count);
        return count;
    }

    /// Order by code point values. UTF-16 units would put a
    /// supplementary code point before U+E000..U+FFFF.
    static int compare(String a, String b, WorkCheckpoint checkpoint) {
        // Equal code points take equal units, so one offset serves both texts.
        int at = 0;
        while (at < a.length() && at < b.length()) {
            checkpoint.pass();
            int left = a.codePointAt(at);
            int right = b.codePointAt(at);
            if (left != right)
                return Integer.compare(left, right);
            at += Character.charCount(left);
        }
        // One text is a prefix of the other: the shorter comes first.
        return Integer.compare(a.length(), b.length());
    }

    /// The UTF-16 index of the first half of a surrogate pair
    /// standing alone, or {@code -1}.
    static int halfAPairAt(String text, WorkCheckpoint checkpoint) {
        for (int at = 0; at < text.length(); ) {
            checkpoint.pass();
            int codePoint = text.codePointAt(at);
            // `codePointAt` joins a whole pair, so a surrogate it answers stands alone.
            if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)
                return at;
            at += Character.charCount(codePoint);
        }
        return -1;
    }

    /// The text in Form C ({@link Normalization#nfcWithin}), or
    /// {@code null} past {@code limit} code points.
    static @Nullable String nfcWithin(String text, long limit, WorkCheckpoint checkpoint) {
        charge(text, checkpoint);
        return Normalization.nfcWithin(text, limit);
    }

    /// The text under full, locale-independent lowercase mapping,
    /// or {@code null} past {@code limit} code points.
    static @Nullable String lowercaseWithin(String text, long limit, WorkCheckpoint checkpoint) {
        charge(text, checkpoint);
        return within(text.toLowerCase(Locale.ROOT), limit);
    }

    /// The text under full, locale-independent uppercase mapping,
    /// or {@code null} past {@code limit} code points.
    static @Nullable String uppercaseWithin(String text, long limit, WorkCheckpoint checkpoint) {
        charge(text, checkpoint);
        return within(text.toUpperCase(Locale.ROOT), limit);
    }

    /// The pattern's verdict on the text.
    static boolean matches(Predicate<String> pattern, String witness, WorkCheckpoint checkpoint) {
        charge(witness, checkpoint);
        return pattern.test(witness);
    }

    // Full case mapping can lengthen a text ("ß" uppercases to "SS"), so the place is checked on
    // the result.
    private static @Nullable String within(String text, long limit) {
        return text.length() <= limit || text.codePointCount(0, text.length()) <= limit ? text : null;
    }

    // The walk is charged before it is taken, so a checkpoint that refuses it stops it
    // unstarted; the count is skipped where nothing is charged.
    private static void charge(String text, WorkCheckpoint checkpoint) {
        if (checkpoint != WorkCheckpoint.NONE)
            checkpoint.spend(text.codePointCount(0, text.length()));
    }
}
