package bralanix.runtime;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import net.unit8.notation199x.WhiteSpace;

import org.jspecify.annotations.Nullable;

/// The standard „String“ domain operations: a text is a sequence
/// of code points (indexed as {@code Long}) in Unicode NFC,
/// counted against a place of {@link #LONGEST_TEXT} code points.
/// Every result that would hold more code points than the place
/// raises.
///
/// The boundary entries that read text ({@link #admit} and the
/// {@link #admission} behind it) reject half of a surrogate pair
/// and canonicalize their input on the way in, and every operation
/// with a text result canonicalizes that result. {@link #compare}
/// and {@link #ordering} have no text result and take the exact
/// code point string.
public final class Strings {
    /**
     * Holds only static operations, so it is never instantiated.
     */
    private Strings() {
    }

    /// Code points in the place — 2^28 - 1.
    public static final long LONGEST_TEXT = (1L << 28) - 1;

    /// Raise unless the count fits the place.
    private static void holds(long count, String what) {
        holds(count, what, LONGEST_TEXT);
    }

    private static void holds(long count, String what, long limit) {
        if (count > limit)
            throw new ConstraintViolation(what + " is " + count
                + " code points, longer than a String holds");
    }

    /// Raise unless {@code copies} instances of a
    /// {@code unitLength}-code point unit fit the place — the
    /// guard before {@link #copies} allocates, so a huge repeat
    /// raises at once (and the multiplication cannot overflow).
    private static void holdsCopies(long copies, long unitLength, String what, long limit) {
        // Dividing the limit, rather than multiplying the counts, keeps the check from
        // overflowing. With a limit of 2^28 - 1 and a 3-code-point unit, at most 89478485 copies
        // pass. `unitLength` must be positive.
        if (copies > limit / unitLength)
            throw new ConstraintViolation(what + ", " + copies + " copies of " + unitLength
                + " code points, is longer than a String holds");
    }

    /// Canonicalize one result against the place — a result that
    /// no longer fits once canonicalized raises.
    private static String canonical(String text, String what, WorkCheckpoint checkpoint) {
        return canonical(text, what, LONGEST_TEXT, checkpoint);
    }

    private static String canonical(String text, String what, long limit, WorkCheckpoint checkpoint) {
        String canonicalText = TextRules.nfcWithin(text, limit, checkpoint);
        // A null from `nfcWithin` means the canonical form did not fit the limit.
        if (canonicalText == null)
            throw new ConstraintViolation(what + " is longer than a String holds once canonicalized");
        return canonicalText;
    }

    /// Admit one text crossing into the domain — its canonical
    /// form, the index of a half of a surrogate pair it holds, or
    /// no place when its canonical form doesn't fit.
    public static TextAdmission admission(String text) {
        return admission(text, LONGEST_TEXT, WorkCheckpoint.NONE);
    }

    /// {@code admission} under a request's per-operation work
    /// checkpoint.
    public static TextAdmission admission(String text, WorkCheckpoint checkpoint) {
        return admission(text, LONGEST_TEXT, checkpoint);
    }

    /// Admission against a specific place bound.
    static TextAdmission admission(String text, long limit) {
        return admission(text, limit, WorkCheckpoint.NONE);
    }

    /// The admission behind this, with an optional work
    /// checkpoint at the walks ({@link TextRules#halfAPairAt} and
    /// {@link TextRules#nfcWithin}).
    static TextAdmission admission(String text, long limit, WorkCheckpoint checkpoint) {
        // Half of a surrogate pair is reported before any canonicalization is attempted, so
        // NotText wins over NoPlace.
        int halfAPairAt = TextRules.halfAPairAt(text, checkpoint);
        if (halfAPairAt >= 0)
            return new TextAdmission.NotText(halfAPairAt);
        String nfc = TextRules.nfcWithin(text, limit, checkpoint);
        return nfc == null ? new TextAdmission.NoPlace() : new TextAdmission.Admitted(nfc);
    }

    /// Admit a text crossing into the domain — its canonical
    /// form, or a raised range when it can't be admitted.
    public static String admit(String text) {
        return admit(text, WorkCheckpoint.NONE);
    }

    /// {@code admit} under a request's per-operation work
    /// checkpoint.
    public static String admit(String text, WorkCheckpoint checkpoint) {
        switch (admission(text, checkpoint)) {
            case TextAdmission.Admitted admitted -> {
                return admitted.text();
            }
            case TextAdmission.NotText notText -> throw new ConstraintViolation(
                "text crossing into the domain holds half of a surrogate pair at UTF-16 index "
                    + notText.at() + ", which is not a character");
            case TextAdmission.NoPlace noPlace -> throw new ConstraintViolation(
                "text crossing into the domain is longer than a String holds once canonicalized");
        }
    }

    /// Order two texts ({@link TextRules#compare}).
    public static int compare(String a, String b) {
        return TextRules.compare(a, b, WorkCheckpoint.NONE);
    }

    /// {@code compare} under a request's per-operation work
    /// checkpoint.
    public static int compare(String a, String b, WorkCheckpoint checkpoint) {
        return TextRules.compare(a, b, checkpoint);
    }

    /// The ordering a tree dispatch needs — one shared instance.
    public static Comparator<Object> ordering() {
        return ORDERING;
    }

    /// {@code ordering} under a request's per-operation work
    /// checkpoint.
    public static Comparator<Object> ordering(WorkCheckpoint checkpoint) {
        // Each call builds a fresh comparator bound to its checkpoint. The casts raise
        // ClassCastException for anything that isn't a String.
        return (a, b) -> compare((String) a, (String) b, checkpoint);
    }

    private static final Comparator<Object> ORDERING =
        (a, b) -> compare((String) a, (String) b);

    /// `String.length` — the text's code points
    /// ({@link TextRules#count}).
    public static long length(String text) {
        return TextRules.count(text, WorkCheckpoint.NONE);
    }

    /// {@code length} under a request's per-operation work
    /// checkpoint.
    public static long length(String text, WorkCheckpoint checkpoint) {
        return TextRules.count(text, checkpoint);
    }

    /// The UTF-16 index of the code point sitting at {@code index}
    /// (the string's length when {@code index} is the text's end).
    /// An index outside {@code [0, String.length]} raises the range.
    private static int offsetOf(String text, long index, String what, WorkCheckpoint checkpoint) {
        // `index` is a code point count no greater than the text's length, so the `int` cast below
        // keeps it.
        if (index < 0 || index > length(text, checkpoint))
            throw new ConstraintViolation(what + " out of range: " + index);
        if (checkpoint == WorkCheckpoint.NONE)
            return text.offsetByCodePoints(0, (int) index);
        int offset = 0;
        // This walk is the checkpointed form of `offsetByCodePoints`, one pass per code point.
        for (long seen = 0; seen < index; seen++) {
            checkpoint.pass();
            offset += Character.charCount(text.codePointAt(offset));
        }
        return offset;
    }

    /// The text between two code point offsets — code points,
    /// never surrogate halves.
    public static String slice(String text, long from, long to) {
        return slice(text, from, to, WorkCheckpoint.NONE);
    }

    /// {@code slice} under a request's per-operation work
    /// checkpoint — both offset walks pass it.
    public static String slice(String text, long from, long to, WorkCheckpoint checkpoint) {
        int fromOffset = offsetOf(text, from, "String.slice fromInclusive", checkpoint);
        int toOffset = offsetOf(text, to, "String.slice toExclusive", checkpoint);
        // Both offsets are range-checked first, so only an inverted pair reaches this raise.
        if (toOffset < fromOffset)
            throw new ConstraintViolation("String.slice toExclusive " + to
                + " is before fromInclusive " + from);
        return text.substring(fromOffset, toOffset);
    }

    /// First UTF-16 offset at or past {@code from} where {@code
    /// needle} appears, or {@code -1} — the whole search's
    /// steps pass the checkpoint.
    private static int indexOf(String text, String needle, int from, WorkCheckpoint checkpoint) {
        if (checkpoint == WorkCheckpoint.NONE)
            return text.indexOf(needle, from);
        // This is a plain unit-by-unit search, so a check can pass the checkpoint up to text
        // length times needle length. A `from` past the last possible start returns -1 without a
        // pass.
        for (int start = from; start <= text.length() - needle.length(); start++) {
            int matched = 0;
            while (matched < needle.length()) {
                checkpoint.pass();
                if (text.charAt(start + matched) != needle.charAt(matched))
                    break;
                matched++;
            }
            if (matched == needle.length())
                return start;
        }
        return -1;
    }

    /// Whether the text carries {@code needle}; an empty needle
    /// is contained in every text.
    public static boolean contains(String text, String needle, WorkCheckpoint checkpoint) {
        // An empty needle returns true before any search.
        return needle.isEmpty() || indexOf(text, needle, 0, checkpoint) >= 0;
    }

    /// Whether the text begins with {@code prefix}.
    public static boolean startsWith(String text, String prefix, WorkCheckpoint checkpoint) {
        // The length test keeps `sameUnits` within the text's units.
        return prefix.length() <= text.length()
            && sameUnits(text, 0, prefix, checkpoint);
    }

    /// Whether the text ends with {@code suffix}.
    public static boolean endsWith(String text, String suffix, WorkCheckpoint checkpoint) {
        return suffix.length() <= text.length()
            && sameUnits(text, text.length() - suffix.length(), suffix, checkpoint);
    }

    /// Whether {@code needle}'s units appear at {@code
    /// offset} — each compared unit passes the checkpoint.
    private static boolean sameUnits(String text, int offset, String needle, WorkCheckpoint checkpoint) {
        for (int k = 0; k < needle.length(); k++) {
            checkpoint.pass();
            if (text.charAt(offset + k) != needle.charAt(k))
                return false;
        }
        return true;
    }

    /// The text's pieces between each occurrence of {@code
    /// separator}, in reading order; with an empty separator the
    /// text is a piece of its own.
    public static List<String> split(String text, String separator) {
        return split(text, separator, WorkCheckpoint.NONE);
    }

    /// {@code split} under a request's per-operation work
    /// checkpoint — both the occurrence search and the piece
    /// placement pass it.
    public static List<String> split(String text, String separator, WorkCheckpoint checkpoint) {
        // With an empty separator every search would match at `start` without advancing, so this
        // return keeps the loop from running forever.
        if (separator.isEmpty())
            return List.of(text);
        var builder = new PersistentVector.Builder<String>();
        int start = 0;
        // Adjacent separators give an empty piece, and a trailing separator gives a trailing empty
        // piece. "a,,b" on "," gives "a", "", "b", and the empty text gives one empty piece.
        while (true) {
            checkpoint.pass();
            int index = indexOf(text, separator, start, checkpoint);
            if (index < 0) {
                builder.add(text.substring(start));
                return builder.build();
            }
            builder.add(text.substring(start, index));
            start = index + separator.length();
        }
    }

    /// The text with {@code suffix} at its end — raises the range
    /// past the place bound.
    public static String append(String text, String suffix) {
        return append(text, suffix, WorkCheckpoint.NONE);
    }

    /// {@code append} under a request's per-operation work
    /// checkpoint — the result's canonicalization walk is charged.
    public static String append(String text, String suffix, WorkCheckpoint checkpoint) {
        // The summed counts are checked before the texts are concatenated, so an oversized result
        // raises without being built. Canonicalization is then checked against the place again.
        holds(length(text, checkpoint) + length(suffix, checkpoint), "String.append");
        return canonical(text + suffix, "String.append", checkpoint);
    }

    /// The pieces with {@code separator} between them, as text.
    public static String join(List<String> parts, String separator) {
        return join(parts, separator, WorkCheckpoint.NONE);
    }

    /// {@code join} under a request's per-operation work
    /// checkpoint — the place check over the pieces passes it,
    /// and building the joined text plus the result's
    /// canonicalization walk are charged.
    public static String join(List<String> parts, String separator, WorkCheckpoint checkpoint) {
        // There is one separator fewer than there are pieces, and an empty list totals zero and
        // joins to the empty text.
        long total = parts.isEmpty() ? 0 : length(separator, checkpoint) * (parts.size() - 1);
        for (String part : parts) {
            checkpoint.pass();
            total += length(part, checkpoint);
        }
        holds(total, "String.join");
        String joined;
        if (checkpoint == WorkCheckpoint.NONE) {
            joined = String.join(separator, parts);
        } else {
            var builder = new StringBuilder();
            boolean first = true;
            for (String part : parts) {
                checkpoint.pass();
                if (!first)
                    builder.append(separator);
                first = false;
                builder.append(part);
            }
            joined = builder.toString();
        }
        return canonical(joined, "String.join", checkpoint);
    }

    /// The pieces in order with nothing between them.
    public static String concat(List<String> parts) {
        return join(parts, "");
    }

    /// {@code concat} under a request's per-operation work
    /// checkpoint (see {@link #join(List, String, WorkCheckpoint)}).
    public static String concat(List<String> parts, WorkCheckpoint checkpoint) {
        return join(parts, "", checkpoint);
    }

    /// The text with every occurrence of {@code target} swapped
    /// for {@code replacement} — a whole occurrence is replaced,
    /// never re-scanned, and an empty target returns the text
    /// unchanged. The occurrence count checks the place before
    /// the result is built.
    public static String replace(String text, String target, String replacement) {
        return replace(text, target, replacement, WorkCheckpoint.NONE);
    }

    /// {@code replace} under a request's per-operation work
    /// checkpoint — the counting search and the buffered result
    /// pass it.
    public static String replace(String text, String target, String replacement,
                                 WorkCheckpoint checkpoint) {
        if (target.isEmpty())
            return text;
        long occurrences = 0;
        // The search resumes past the whole occurrence, so matches never overlap: "aaa" holds one
        // "aa".
        for (int index = indexOf(text, target, 0, checkpoint); index >= 0;
             index = indexOf(text, target, index + target.length(), checkpoint)) {
            checkpoint.pass();
            occurrences++;
        }
        // The size change per occurrence may be negative, and only a result over the bound raises.
        // For example, 10 code points with 3 occurrences of a 2-code-point target swapped for 5
        // code points gives 10 + 3 * 3 = 19.
        holds(length(text, checkpoint) + occurrences
                * (length(replacement, checkpoint) - length(target, checkpoint)),
            "String.replace");
        return canonical(replaced(text, target, replacement, checkpoint), "String.replace", checkpoint);
    }

    /// The occurrence-replacing result of {@link #replace} —
    /// {@link java.lang.String#replace(CharSequence, CharSequence)}
    /// without a checkpoint, an occurrence-walking copy with one.
    private static String replaced(String text, String target, String replacement,
                                   WorkCheckpoint checkpoint) {
        if (checkpoint == WorkCheckpoint.NONE)
            return text.replace(target, replacement);
        var builder = new StringBuilder();
        int copied = 0;
        // The search resumes at `copied`, just past the last occurrence, so replacement follows
        // the same non-overlapping, left-to-right occurrences that `replace` counted.
        for (int index = indexOf(text, target, 0, checkpoint); index >= 0;
             index = indexOf(text, target, copied, checkpoint)) {
            checkpoint.pass();
            builder.append(text, copied, index).append(replacement);
            copied = index + target.length();
        }
        return builder.append(text, copied, text.length()).toString();
    }

    /// The decimal digits of a whole number.
    public static String fromInt(long value) {
        return Long.toString(value);
    }

    /// The text without leading and trailing white space.
    public static String trim(String text) {
        return trim(text, WorkCheckpoint.NONE);
    }

    /// {@code trim} under a request's per-operation work
    /// checkpoint — both edge walks pass it.
    public static String trim(String text, WorkCheckpoint checkpoint) {
        int start = 0;
        int end = text.length();
        // Both walks step by whole code points, so a surrogate pair is never split. The second
        // walk stops at `start`, so an all-white-space text trims to the empty text.
        while (start < end) {
            checkpoint.pass();
            int codePoint = text.codePointAt(start);
            if (!WhiteSpace.contains(codePoint))
                break;
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            checkpoint.pass();
            int codePoint = text.codePointBefore(end);
            if (!WhiteSpace.contains(codePoint))
                break;
            end -= Character.charCount(codePoint);
        }
        return text.substring(start, end);
    }

    /// The text's runs of non-white-space code points, in
    /// reading order.
    public static List<String> words(String text) {
        return words(text, WorkCheckpoint.NONE);
    }

    /// {@code words} under a request's per-operation work
    /// checkpoint — the segmentation pass.
    public static List<String> words(String text, WorkCheckpoint checkpoint) {
        var builder = new PersistentVector.Builder<String>();
        var word = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            checkpoint.pass();
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            // Runs of white space close at most one word, so no empty words appear.
            if (WhiteSpace.contains(codePoint)) {
                if (!word.isEmpty()) {
                    builder.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.appendCodePoint(codePoint);
            }
        }
        if (!word.isEmpty())
            builder.add(word.toString());
        return builder.build();
    }

    /// A whole number read from text — an optional one-character
    /// sign then ASCII digits. The digits accumulate in the
    /// negative range so that {@code Long.MIN_VALUE} can be read;
    /// anything else, or a value outside {@code long}, is
    /// {@link NotANumber}.
    public static Object toInt(String text) {
        return toInt(text, WorkCheckpoint.NONE);
    }

    /// {@code toInt} under a request's per-operation work
    /// checkpoint — the digit walk passes it.
    public static Object toInt(String text, WorkCheckpoint checkpoint) {
        // A lone sign, or an empty text, leaves no digits and is NotANumber.
        boolean negative = !text.isEmpty() && text.charAt(0) == '-';
        boolean signed = !text.isEmpty() && (negative || text.charAt(0) == '+');
        String digitsText = signed ? text.substring(1) : text;
        if (digitsText.isEmpty())
            return NotANumber.INSTANCE;
        long result = 0;
        for (int k = 0; k < digitsText.length(); k++) {
            checkpoint.pass();
            char digit = digitsText.charAt(k);
            if (digit < '0' || digit > '9')
                return NotANumber.INSTANCE;
            int digitValue = digit - '0';
            // The first test catches a `result * 10` that would overflow; the second catches a
            // subtraction of the digit that would pass `Long.MIN_VALUE`. For example, from
            // -922337203685477580 the digit 8 gives exactly `Long.MIN_VALUE` and is kept, while 9
            // gives NotANumber.
            if (result < Long.MIN_VALUE / 10 || result * 10 < Long.MIN_VALUE + digitValue)
                return NotANumber.INSTANCE;
            result = result * 10 - digitValue;
        }
        if (negative)
            return result;
        // The positive value is the negation of the accumulator, so `Long.MIN_VALUE` has no
        // positive counterpart. "9223372036854775808" and "+9223372036854775808" give NotANumber,
        // and "-9223372036854775808" reads.
        return result == Long.MIN_VALUE ? NotANumber.INSTANCE : -result;
    }

    /// The text's code points in reverse order, canonicalized.
    public static String reverse(String text) {
        return reverse(text, WorkCheckpoint.NONE);
    }

    /// {@code reverse} under a request's per-operation work
    /// checkpoint — the reversal walk and the result's
    /// canonicalization walk are charged.
    public static String reverse(String text, WorkCheckpoint checkpoint) {
        // Each code point is taken whole, so reversal keeps a surrogate pair in order. The
        // reversed order can put a combining mark before its base, so the result need not be NFC
        // until it is canonicalized.
        String reversed;
        if (checkpoint == WorkCheckpoint.NONE) {
            reversed = new StringBuilder(text).reverse().toString();
        } else {
            var builder = new StringBuilder();
            int end = text.length();
            while (end > 0) {
                checkpoint.pass();
                int codePoint = text.codePointBefore(end);
                end -= Character.charCount(codePoint);
                builder.appendCodePoint(codePoint);
            }
            reversed = builder.toString();
        }
        return canonical(reversed, "String.reverse", checkpoint);
    }

    /// The text repeated; a non-positive count or an empty text
    /// gives the empty text. Raises the range when the result
    /// would not fit the place.
    public static String repeat(String text, long count) {
        return repeat(text, count, LONGEST_TEXT, WorkCheckpoint.NONE);
    }

    /// {@code repeat} under a request's per-operation work
    /// checkpoint — the copying and the result's
    /// canonicalization walk are charged.
    public static String repeat(String text, long count, WorkCheckpoint checkpoint) {
        return repeat(text, count, LONGEST_TEXT, checkpoint);
    }

    /// Repetition against a specific place bound.
    static String repeat(String text, long count, long limit) {
        return repeat(text, count, limit, WorkCheckpoint.NONE);
    }

    /// The repetition behind this, with an optional work
    /// checkpoint at the copying and the NFC admission's walks.
    static String repeat(String text, long count, long limit, WorkCheckpoint checkpoint) {
        // This return comes before `holdsCopies`, whose division needs a unit length above zero.
        if (count <= 0 || text.isEmpty())
            return "";
        holdsCopies(count, length(text, checkpoint), "String.repeat", limit);
        // `holdsCopies` has bounded `count` by `limit / unitLength`, so the `int` cast keeps the
        // value whenever `limit` fits an `int`, as `LONGEST_TEXT` does.
        return canonical(copies(text, (int) count, checkpoint), "String.repeat", limit, checkpoint);
    }

    /// {@code count} concatenated copies of the text — each copy
    /// passes the checkpoint when one is given.
    private static String copies(String text, int count, WorkCheckpoint checkpoint) {
        if (checkpoint == WorkCheckpoint.NONE)
            return text.repeat(count);
        var builder = new StringBuilder();
        for (int n = 0; n < count; n++) {
            checkpoint.pass();
            builder.append(text);
        }
        return builder.toString();
    }

    /// Pieces bounded by newlines ({@code U+000A}), with CRLF
    /// read as {@code LF}.
    public static List<String> lines(String text) {
        return lines(text, WorkCheckpoint.NONE);
    }

    /// {@code lines} under a request's per-operation work
    /// checkpoint — the CRLF replacing copy and the piece
    /// placement ({@link #split}) both pass it.
    public static List<String> lines(String text, WorkCheckpoint checkpoint) {
        // CRLF is folded before splitting so it yields one break. A lone CR stays inside its
        // piece.
        return split(replaced(text, "\r\n", "\n", checkpoint), "\n", checkpoint);
    }

    /// Left-pad to the minimum place. {@code fill} is repeated
    /// as needed and cut to fit; an empty fill, or a text already
    /// at or past the minimum, leaves the text unchanged. When
    /// canonicalization leaves the padded text short, the fill is
    /// lengthened until the canonical result reaches the place.
    public static String padLeft(String text, long place, String fill) {
        return pad(text, place, fill, true, LONGEST_TEXT, WorkCheckpoint.NONE);
    }

    /// {@code padLeft} under a request's per-operation work
    /// checkpoint.
    public static String padLeft(String text, long place, String fill, WorkCheckpoint checkpoint) {
        return pad(text, place, fill, true, LONGEST_TEXT, checkpoint);
    }

    /// Right-pad to the minimum place; same rules as
    /// {@link #padLeft}.
    public static String padRight(String text, long place, String fill) {
        return pad(text, place, fill, false, LONGEST_TEXT, WorkCheckpoint.NONE);
    }

    /// {@code padRight} under a request's per-operation work
    /// checkpoint.
    public static String padRight(String text, long place, String fill, WorkCheckpoint checkpoint) {
        return pad(text, place, fill, false, LONGEST_TEXT, checkpoint);
    }

    /// Padding against a specific place bound.
    static String pad(String text, long place, String fill, boolean left, long limit) {
        return pad(text, place, fill, left, limit, WorkCheckpoint.NONE);
    }

    /// The padding behind this, with an optional work
    /// checkpoint at the repetition buffers and the
    /// canonicalization walks.
    static String pad(String text, long place, String fill, boolean left, long limit,
                      WorkCheckpoint checkpoint) {
        // An empty fill returns here, so the later division by `fillLength` never sees zero. A
        // place at or below the text's length, zero or negative included, also returns the text
        // unchanged.
        if (fill.isEmpty() || length(text, checkpoint) >= place)
            return text;
        // A place past the bound raises before any fill is built.
        holds(place, "String.pad", limit);
        long fillLength = length(fill, checkpoint);
        long missing = place - length(text, checkpoint);
        while (true) {
            checkpoint.pass();
            // The copies needed, rounded up: a missing count of 5 with a 2-code-point fill takes 1
            // + 4 / 2 = 3 copies, 6 code points, which are then cut to 5.
            long copies = 1 + (missing - 1) / fillLength;
            holdsCopies(copies, fillLength, "String.pad's fill", limit);
            String filler = canonical(copies(fill, (int) copies, checkpoint),
                "String.pad's fill", limit, checkpoint);
            // The filler is canonical and holds whole code points, so slicing it by code point
            // count never splits a pair.
            String trimmed = length(filler, checkpoint) > missing
                ? Strings.slice(filler, 0, missing, checkpoint) : filler;
            holds(length(trimmed, checkpoint) + length(text, checkpoint), "String.pad", limit);
            String padded = canonical(left ? trimmed + text : text + trimmed,
                "String.pad", limit, checkpoint);
            if (length(padded, checkpoint) >= place)
                return padded;
            // Canonicalization can join fill and text into fewer code points, so the next pass
            // asks for one more. The loop always ends: trimmed grows with missing until it reaches
            // the place, or `holdsCopies` or `holds` raises once the fill passes the limit.
            missing++;
        }
    }

    /// A `Decimal`'s plain text ({@link DecimalMath#plainText}).
    public static String fromDecimal(BigDecimal value) {
        return DecimalMath.plainText(value);
    }

    public static String fromDecimal(BigDecimal value, WorkCheckpoint checkpoint) {
        return DecimalMath.plainText(value, checkpoint);
    }

    /// Text read as a `Decimal` — an optional sign, digits, and
    /// an optional fraction of at least one digit; any other text
    /// is {@link NotANumber}.
    public static Object toDecimal(String text) {
        return toDecimal(text, WorkCheckpoint.NONE);
    }

    /// {@code toDecimal} under a request's per-operation work
    /// checkpoint — the shape walk and the reading pass it.
    public static Object toDecimal(String text, WorkCheckpoint checkpoint) {
        if (!isDecimalText(text, checkpoint))
            return NotANumber.INSTANCE;
        return DecimalMath.ofDecimalText(text, checkpoint);
    }

    private static boolean isDecimalText(String text, WorkCheckpoint checkpoint) {
        // Only ASCII digits, an optional leading '+' or '-', and at most one '.' followed by a
        // digit are read. "1." and ".5" are rejected, and "-0.50" is accepted.
        int start = !text.isEmpty() && (text.charAt(0) == '+' || text.charAt(0) == '-') ? 1 : 0;
        int integerEnd = digitsFrom(text, start, checkpoint);
        // An empty run, as for "" or a lone sign, is not a number.
        if (integerEnd == start)
            return false;
        if (integerEnd == text.length())
            return true;
        if (text.charAt(integerEnd) != '.')
            return false;
        int fractionEnd = digitsFrom(text, integerEnd + 1, checkpoint);
        return fractionEnd > integerEnd + 1 && fractionEnd == text.length();
    }

    /// The end of the run of ASCII digits starting at {@code from}.
    private static int digitsFrom(String text, int from, WorkCheckpoint checkpoint) {
        int to = from;
        while (to < text.length()) {
            checkpoint.pass();
            if (text.charAt(to) < '0' || text.charAt(to) > '9')
                break;
            to++;
        }
        return to;
    }

    /// Lowercase under full case mapping, canonicalized.
    public static String lowercase(String text) {
        return lowercase(text, WorkCheckpoint.NONE);
    }

    /// {@code lowercase} under a request's per-operation work
    /// checkpoint — the case mapping walk and the result's
    /// canonicalization walk are charged.
    public static String lowercase(String text, WorkCheckpoint checkpoint) {
        // Full case mapping can change the code point count, so a mapping with no place raises
        // through `mapped` before canonicalization.
        return canonical(mapped(TextRules.lowercaseWithin(text,
            LONGEST_TEXT, checkpoint), "String.lowercase"),
            "String.lowercase", checkpoint);
    }

    /// Uppercase under full case mapping, canonicalized.
    public static String uppercase(String text) {
        return uppercase(text, WorkCheckpoint.NONE);
    }

    /// {@code uppercase} under a request's per-operation work
    /// checkpoint — same charges as {@link #lowercase(String, WorkCheckpoint)}.
    public static String uppercase(String text, WorkCheckpoint checkpoint) {
        return canonical(mapped(TextRules.uppercaseWithin(text,
            LONGEST_TEXT, checkpoint), "String.uppercase"),
            "String.uppercase", checkpoint);
    }

    /// Raise the range when a case mapping found no place
    /// ({@code null}), or hand the result on.
    private static String mapped(@Nullable String result, String what) {
        if (result == null)
            throw new ConstraintViolation(what
                + " maps to more code points than a String holds");
        return result;
    }

    /// The text's code points, each as a text of its own.
    public static List<String> characters(String text) {
        return characters(text, WorkCheckpoint.NONE);
    }

    /// {@code characters} under a request's per-operation work
    /// checkpoint — the segmentation pass.
    public static List<String> characters(String text, WorkCheckpoint checkpoint) {
        var builder = new PersistentVector.Builder<String>();
        int index = 0;
        while (index < text.length()) {
            checkpoint.pass();
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            // One text per code point, so a base character and its combining mark become separate
            // texts.
            builder.add(new String(Character.toChars(codePoint)));
        }
        return builder.build();
    }

    /// The text's code points as numbers.
    public static List<Long> codePoints(String text) {
        return codePoints(text, WorkCheckpoint.NONE);
    }

    /// {@code codePoints} under a request's per-operation work
    /// checkpoint — the same segmentation pass.
    public static List<Long> codePoints(String text, WorkCheckpoint checkpoint) {
        var builder = new PersistentVector.Builder<Long>();
        int index = 0;
        while (index < text.length()) {
            checkpoint.pass();
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            builder.add((long) codePoint);
        }
        return builder.build();
    }
}
