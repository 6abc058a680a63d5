package bralanix.unicode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// The facts of the Unicode Character Database, version 15.0 (the one JDK 21 normalizes by),
/// that [Normalization] works from: canonical decompositions, composition exclusions and
/// canonical combining classes.
///
/// They are read once from the plain text resources beside this class, stripped copies of
/// `UnicodeData.txt` and `CompositionExclusions.txt`: arrays this large, written as literals,
/// would not fit the 64 KB a class initializer may hold.
final class NormalizationTables
{
    /// Code points and their one-level canonical decompositions, index for index.
    ///
    /// @param codePoints ascending
    /// @param mapped each code point's decomposition, one level deep
    record Decompositions(int[] codePoints, int[][] mapped) {}

    /// Every canonical decomposition but Hangul's, which is left to the arithmetic.
    static final Decompositions DECOMP;

    /// The uncommented exclusions of `CompositionExclusions.txt`, ascending: the script-specific
    /// ones and the post-composition-version ones (such as the musical symbols) alike. Singletons
    /// and decompositions that open with a non-starter are left out there, as Normalization's own
    /// rules catch them.
    static final int[] COMPOSITION_EXCLUSIONS;

    /// Ascending code points with a non-zero canonical combining class.
    static final int[] CCC_KEYS;

    /// The class of each of [#CCC_KEYS], index for index.
    static final int[] CCC_VALUES;

    static
    {
        // Each line is `code point;class;decomposition`, the decomposition empty when there is
        // none; the file is ascending, so the arrays come out ascending too.
        List<String[]> rows = lines("unicode-data.txt").stream().map(line -> line.split(";", -1)).toList();
        List<String[]> decomposing = rows.stream().filter(row -> !row[2].isEmpty()).toList();
        List<String[]> classed = rows.stream().filter(row -> !row[1].equals("0")).toList();
        DECOMP = new Decompositions(
            decomposing.stream().mapToInt(row -> hex(row[0])).toArray(),
            decomposing.stream()
                .map(row -> Arrays.stream(row[2].split(" ")).mapToInt(NormalizationTables::hex).toArray())
                .toArray(int[][]::new));
        CCC_KEYS = classed.stream().mapToInt(row -> hex(row[0])).toArray();
        CCC_VALUES = classed.stream().mapToInt(row -> Integer.parseInt(row[1])).toArray();
        COMPOSITION_EXCLUSIONS = lines("composition-exclusions.txt").stream()
            .mapToInt(NormalizationTables::hex).toArray();
    }

    private NormalizationTables() {}

    private static int hex(String codePoint)
    {
        return Integer.parseInt(codePoint, 16);
    }

    // The resource's lines, without its `#` header.
    private static List<String> lines(String name)
    {
        try (var reader = new BufferedReader(new InputStreamReader(
            NormalizationTables.class.getResourceAsStream(name), StandardCharsets.UTF_8)))
        {
            var lines = new ArrayList<String>();
            for (String line; (line = reader.readLine()) != null; )
                if (!line.startsWith("#"))
                    lines.add(line);
            return lines;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
