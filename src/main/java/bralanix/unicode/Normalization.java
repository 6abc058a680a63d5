package bralanix.unicode;

import java.util.Arrays;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/// Unicode normalization Form C, by UAX #15's
/// [canonical composition algorithm][UAX15-C3], over the tables in [NormalizationTables].
///
/// Normalizing is what lets canonically equivalent spellings be compared and stored as one:
/// `é` arrives either as the single code point `é` or as `e` followed by a combining acute, and
/// only normalization makes the two the same unit of text.
///
/// Hangul syllables are decomposed and composed by UAX #15's arithmetic rather than by table.
///
/// [UAX15-C3]: https://www.unicode.org/reports/tr15/#Canon_Compo_Rule
public final class Normalization
{
    // The most marks one run may hold: the length of the largest array the buffer grows to.
    private static final int LONGEST_ARRAY = Integer.MAX_VALUE - 8;

    // Up to this many marks, a run is put in order by insertion sort; beyond it, by a counting
    // sort over the combining classes.
    private static final int FEW_MARKS = 32;

    // The constants are Unicode's own, from UAX #15's algorithm for Hangul.
    private static final int S_BASE = 0xAC00;
    private static final int L_BASE = 0x1100;
    private static final int V_BASE = 0x1161;
    private static final int T_BASE = 0x11A7;
    private static final int L_COUNT = 19;
    private static final int V_COUNT = 21;
    private static final int T_COUNT = 28;
    private static final int N_COUNT = V_COUNT * T_COUNT;
    private static final int S_COUNT = L_COUNT * N_COUNT;

    private static final long[] COMPOSE_KEYS;
    private static final int[] COMPOSE_VALUES;

    // One bit per code point, set when the code point neither decomposes, nor has a combining
    // class, nor can compose with a starter before it: it closes the run before it and opens
    // its own.
    private static final long[] INERT;

    static
    {
        int[] keys = NormalizationTables.DECOMP.codePoints();
        int[][] mapped = NormalizationTables.DECOMP.mapped();
        var pairs = new TreeMap<Long, Integer>();
        for (int i = 0; i < keys.length; i++)
        {
            int[] m = mapped[i];
            // Only two-part mappings that begin with a starter and are not excluded compose.
            // The exclusion table holds the post-composition-version exclusions (U+2ADC, U+FB1D
            // and the musical symbols from U+1D15E) besides the script-specific ones, so neither
            // kind composes.
            if (m.length == 2
                && combiningClass(m[0]) == 0
                && Arrays.binarySearch(NormalizationTables.COMPOSITION_EXCLUSIONS, keys[i]) < 0)
                pairs.put(pairKey(m[0], m[1]), keys[i]);
        }
        // TreeMap iterates in ascending key order, which keeps COMPOSE_KEYS sorted for
        // binarySearch and COMPOSE_VALUES aligned with it index for index.
        COMPOSE_KEYS = pairs.keySet().stream().mapToLong(Long::longValue).toArray();
        COMPOSE_VALUES = pairs.values().stream().mapToInt(Integer::intValue).toArray();

        // COMPOSE_KEYS and COMPOSE_VALUES are set before this line, and isInert is only usable
        // once INERT is assigned.
        INERT = inertStarters();
    }

    private Normalization() {}

    /// The string in Form C: canonically equivalent text, written once.
    public static String nfc(String s)
    {
        String canonical = nfcWithin(s, Long.MAX_VALUE);
        // Only reachable if a result exceeded Long.MAX_VALUE code points, which a Java string
        // cannot.
        if (canonical == null)
            throw new IllegalStateException("no text is longer than Long.MAX_VALUE code points");
        return canonical;
    }

    /// The string in Form C, or `null` if it would run longer than `maxCodePoints`.
    ///
    /// A bound, not a truncation: the normalization stops as soon as the bound is passed, and
    /// nothing is cut to fit.
    public static @Nullable String nfcWithin(String s, long maxCodePoints)
    {
        // Text with no code point at or above U+0300 is already in Form C.  Otherwise the work
        // starts one code point before the first such character, which it may compose with.
        int unsettled = firstAtTrivialLimit(s);
        if (unsettled == s.length())
            return s.length() <= maxCodePoints || s.codePointCount(0, s.length()) <= maxCodePoints
                ? s
                : null;
        // The step back counts one code point rather than one char, so a surrogate pair before the
        // mark is taken whole.
        return normalizeFrom(s, unsettled == 0 ? 0 : s.offsetByCodePoints(unsettled, -1), maxCodePoints);
    }

    /// The index of the first character at or above U+0300, or the end of `s`.
    private static int firstAtTrivialLimit(String s)
    {
        for (int at = 0; at < s.length(); )
        {
            int cp = s.codePointAt(at);
            if (cp >= 0x0300)
                return at;
            at += Character.charCount(cp);
        }
        return s.length();
    }

    /// The string in Form C, or `null` when `maxCodePoints` would run out first.  Normalizes
    /// from the start, without the pre-check.
    static @Nullable String normalizeWithin(String s, long maxCodePoints)
    {
        return normalizeFrom(s, 0, maxCodePoints);
    }

    // Normalizes `s` from `from` on, keeping what precedes it as it is; `null` when the answer
    // would run longer than `maxCodePoints`.
    private static @Nullable String normalizeFrom(String s, int from, long maxCodePoints)
    {
        int kept = s.codePointCount(0, from);
        // The untouched prefix alone may already exceed the bound.
        if (kept > maxCodePoints)
            return null;

        // Roughly the answer's size, exact whenever nothing composes.
        var composing = new Composing(maxCodePoints, (int) Math.min(s.length(), maxCodePoints));
        composing.keep(s, from, kept);
        int at = from;
        while (at < s.length())
        {
            int cp = s.codePointAt(at);
            at += Character.charCount(cp);
            // Inert code points skip decomposition and composition.
            if (isInert(cp))
            {
                // An inert code point has class 0 and skips both decomposition and composition
                // with what precedes it, though it can still compose with a later code point as
                // the run's starter.
                if (!composing.takeInert(cp))
                    return null;
                continue;
            }
            int[] decomposed = decomposeOne(cp);
            if (decomposed == null)
            {
                // No decomposition: the code point goes in as it is.
                if (!composing.take(cp))
                    return null;
                continue;
            }
            for (int part : decomposed)
                if (!composing.take(part))
                    return null;
        }
        return composing.finish();
    }

    /// UAX #15's algorithm over the runs of a string: the current starter, and the marks after
    /// it that have not composed.  The marks live in one buffer reused from run to run.
    private static final class Composing
    {
        private final long longest;
        private final StringBuilder out;
        private long written;
        /**
         * A value of -1 means the current run has no starter yet.
         */
        private int starter = -1;
        // The run's marks, in arrival order until the run settles, then in canonical order.
        private int[] marks = new int[8];
        private int markCount;

        Composing(long longest, int expected)
        {
            this.longest = longest;
            out = new StringBuilder(expected);
        }

        // Everything before `end` is already in the answer; it holds `codePoints` of them.
        void keep(String s, int end, int codePoints)
        {
            // The written count starts at the prefix's code points, so the bound covers the whole
            // answer and not just the normalized tail.
            out.append(s, 0, end);
            written = codePoints;
        }

        // A mark joins the run.  A starter settles the run and, when no mark remains between
        // them, tries to compose with the starter before it; otherwise the run is written and
        // the starter opens the next.
        boolean take(int cp)
        {
            if (combiningClass(cp) != 0)
            {
                holdMark(cp);
                return true;
            }
            int kept = settle();
            // Two starters compose only when adjacent. Any mark left between them blocks the
            // composition.
            if (starter >= 0 && kept == 0)
            {
                Integer composed = compose(starter, cp);
                if (composed != null)
                {
                    starter = composed;
                    return true;
                }
            }
            if (!write(kept))
                return false;
            starter = cp;
            return true;
        }

        // An inert code point composes with nothing before it: the run is written, and it opens
        // the next.
        boolean takeInert(int cp)
        {
            if (!write(settle()))
                return false;
            starter = cp;
            return true;
        }

        /// The answer, or `null` when it would run longer than the limit.
        @Nullable String finish()
        {
            // Writes the last run, which no later starter will flush.
            return write(settle()) ? out.toString() : null;
        }

        private void holdMark(int cp)
        {
            if (markCount == marks.length)
            {
                // Reached only when the buffer is already at its largest size and full.
                if (markCount == LONGEST_ARRAY)
                    throw new IllegalStateException("a combining run of more marks than an array holds");
                // Doubling in long arithmetic keeps the new size from overflowing int before the
                // cap applies.
                marks = Arrays.copyOf(marks, (int) Math.min(2L * marks.length, LONGEST_ARRAY));
            }
            marks[markCount++] = cp;
        }

        // Puts the marks in canonical order, then composes each into the starter unless a mark
        // kept before it has the same or a higher class.  Returns how many marks remain.
        private int settle()
        {
            if (markCount > 1)
                order();
            // With no starter, such as text that opens with marks, nothing can compose, and the
            // marks are written bare.
            if (starter < 0)
                return markCount;

            int kept = 0;
            int lastClass = -1;
            for (int i = 0; i < markCount; i++)
            {
                int mark = marks[i];
                int markClass = combiningClass(mark);
                // Sorted marks mean lastClass is never above markClass. A kept mark of equal class
                // blocks, and -1 lets the first mark always try.
                Integer composed = lastClass < markClass ? compose(starter, mark) : null;
                if (composed != null)
                    starter = composed;
                else
                {
                    marks[kept++] = mark;
                    lastClass = markClass;
                }
            }
            markCount = kept;
            return kept;
        }

        // Canonical order: an insertion sort for few marks, a counting sort by class otherwise.
        private void order()
        {
            if (markCount <= FEW_MARKS)
            {
                // Ties keep the order the marks arrived in, which canonicalizing cannot give up.
                for (int i = 1; i < markCount; i++)
                {
                    int mark = marks[i];
                    int markClass = combiningClass(mark);
                    int j = i;
                    while (j > 0 && combiningClass(marks[j - 1]) > markClass)
                    {
                        marks[j] = marks[j - 1];
                        j--;
                    }
                    marks[j] = mark;
                }
                return;
            }
            // Slot c + 1 counts class c. After the prefix sums, slot c holds where class c begins.
            // Classes 0 to 255 fit.
            int[] starts = new int[256 + 1];
            for (int i = 0; i < markCount; i++)
                starts[combiningClass(marks[i]) + 1]++;
            for (int c = 1; c < starts.length; c++)
                starts[c] += starts[c - 1];
            int[] ordered = new int[markCount];
            for (int i = 0; i < markCount; i++)
                ordered[starts[combiningClass(marks[i])]++] = marks[i];
            // The new array is exactly markCount long, so the next holdMark grows it.
            marks = ordered;
        }

        private boolean write(int kept)
        {
            if (starter >= 0 && !writeOne(starter))
                return false;
            for (int i = 0; i < kept; i++)
                if (!writeOne(marks[i]))
                    return false;
            starter = -1;
            // The buffer is cleared for reuse by the next run.
            markCount = 0;
            return true;
        }

        private boolean writeOne(int cp)
        {
            // The check comes before appending, so the answer never holds more than `longest` code
            // points.
            if (written >= longest)
                return false;
            out.appendCodePoint(cp);
            written++;
            return true;
        }
    }

    private static boolean isHangulSyllable(int cp)
    {
        return cp >= S_BASE && cp < S_BASE + S_COUNT;
    }

    /// Hangul decomposes by arithmetic, not by table.
    private static int[] decomposeHangul(int s)
    {
        int sIndex = s - S_BASE;
        // For U+D55C, sIndex is 10588. That gives l = 0x1100 + 18 = 0x1112, v = 0x1161 + 4 / 28 =
        // 0x1161, and t = 0x11A7 + 4 = 0x11AB.
        int l = L_BASE + sIndex / N_COUNT;
        int v = V_BASE + sIndex % N_COUNT / T_COUNT;
        int t = T_BASE + sIndex % T_COUNT;
        // A t index of 0 means the syllable has no trailing jamo, so it splits into two parts
        // only.
        return t == T_BASE
            ? new int[] { l, v }
            : new int[] { l, v, t };
    }

    /// The full canonical decomposition of one code point: its mapping, recursively, since the
    /// table stores one level.
    ///
    /// Returns `null` when the code point does not decompose.
    static int @Nullable[] decomposeOne(int cp)
    {
        if (isHangulSyllable(cp))
            return decomposeHangul(cp);
        int[] mapped = lookupDecomp(cp);
        if (mapped == null)
            return null;
        // Each part of the mapping may decompose further.
        var full = IntStream.builder();
        for (int part : mapped)
        {
            // Each part is decomposed in full before being added, so the result holds only code
            // points with no further mapping.
            int[] further = decomposeOne(part);
            if (further == null)
                full.add(part);
            else
                for (int each : further)
                    full.add(each);
        }
        return full.build().toArray();
    }

    private static int @Nullable[] lookupDecomp(int cp)
    {
        // DECOMP's code points must be sorted ascending, with mapped() aligned index for index.
        int index = Arrays.binarySearch(NormalizationTables.DECOMP.codePoints(), cp);
        return index >= 0 ? NormalizationTables.DECOMP.mapped()[index] : null;
    }

    /// The canonical combining class, `0` for everything without one, including anything not
    /// in the table.
    public static int combiningClass(int cp)
    {
        // CCC_KEYS must be sorted ascending, with CCC_VALUES aligned to it.
        int index = Arrays.binarySearch(NormalizationTables.CCC_KEYS, cp);
        return index >= 0 ? NormalizationTables.CCC_VALUES[index] : 0;
    }

    // Starts with every bit set, then clears each code point that decomposes, can compose with a
    // starter before it, has a combining class, or is a Hangul syllable, vowel or trailing jamo.
    private static long[] inertStarters()
    {
        // One bit per code point up to U+10FFFF: 0x10FFFF / 64 + 1 = 17408 words.
        var bits = new long[Character.MAX_CODE_POINT / Long.SIZE + 1];
        Arrays.fill(bits, -1L);
        // Code points that decompose must go through decomposeOne, so none of them may stay inert.
        for (int cp : NormalizationTables.DECOMP.codePoints())
            clear(bits, cp);
        for (int[] mapped : NormalizationTables.DECOMP.mapped())
            if (mapped.length == 2)
                // The second of a pair can compose with the starter before it.
                clear(bits, mapped[1]);
        for (int cp : NormalizationTables.CCC_KEYS)
            clear(bits, cp);
        for (int cp = S_BASE; cp < S_BASE + S_COUNT; cp++)
            clear(bits, cp);
        for (int cp = V_BASE; cp < V_BASE + V_COUNT; cp++)
            clear(bits, cp);
        for (int cp = T_BASE; cp < T_BASE + T_COUNT; cp++)
            clear(bits, cp);
        return bits;
    }

    private static void clear(long[] bits, int cp)
    {
        // Java uses only the low six bits of a long shift count, so `1L << cp` picks bit `cp & 63`
        // of word `cp >>> 6`. For example, U+0301 is bit 1 of word 12.
        bits[cp >>> 6] &= ~(1L << cp);
    }

    private static boolean isInert(int cp)
    {
        return (INERT[cp >>> 6] & (1L << cp)) != 0;
    }

    private static long pairKey(int starter, int cp)
    {
        // The starter takes the high 32 bits and the mark the low 32. The mask stops sign
        // extension, so keys sort first by starter and then by mark.
        return (long) starter << 32 | cp & 0xFFFFFFFFL;
    }

    // Hangul by arithmetic first, then the table of composing pairs.
    static @Nullable Integer compose(int starter, int cp)
    {
        Integer hangul = composeHangul(starter, cp);
        if (hangul != null)
            return hangul;
        int index = Arrays.binarySearch(COMPOSE_KEYS, pairKey(starter, cp));
        return index >= 0 ? COMPOSE_VALUES[index] : null;
    }

    /// Jamo-with-jamo and syllable-with-trailing-jamo composition, by the same arithmetic
    /// decomposition runs backwards.
    private static @Nullable Integer composeHangul(int starter, int cp)
    {
        if (starter >= L_BASE && starter < L_BASE + L_COUNT
            && cp >= V_BASE && cp < V_BASE + V_COUNT)
        {
            int lIndex = starter - L_BASE;
            int vIndex = cp - V_BASE;
            // For 0x1112 with 0x1161, the result is 0xAC00 + (18 * 21 + 0) * 28 = 0xD558.
            return S_BASE + (lIndex * V_COUNT + vIndex) * T_COUNT;
        }
        if (isHangulSyllable(starter)
            && (starter - S_BASE) % T_COUNT == 0
            && cp > T_BASE && cp < T_BASE + T_COUNT)
            return starter + (cp - T_BASE);
        return null;
    }
}
