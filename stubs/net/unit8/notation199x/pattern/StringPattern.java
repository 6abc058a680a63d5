// A small stand-in for the outside package net.unit8.notation199x.pattern (no registry serves
// it), written from its callers: the members they call only, doing the real work.
package net.unit8.notation199x.pattern;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/// Text patterns written as `java.util.regex` expressions.
public final class StringPattern {
    private StringPattern() {
    }

    /// The predicate that holds for a text when the whole text matches one of the patterns.
    public static Predicate<String> of(List<String> patterns) {
        // Each pattern is compiled once, here, rather than at every test.
        List<Pattern> compiled = patterns.stream().map(Pattern::compile).toList();
        return text -> compiled.stream().anyMatch(pattern -> pattern.matcher(text).matches());
    }
}
