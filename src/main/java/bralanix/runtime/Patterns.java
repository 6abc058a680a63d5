package bralanix.runtime;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.function.Predicate;

import net.unit8.notation199x.pattern.StringPattern;

/** Text patterns: reads them into predicates and matches text against them within the room. */
public final class Patterns {
    private Patterns() {}

    /**
     * Reads the given pattern strings into a predicate through {@code StringPattern}.
     *
     * @param lookup the caller's lookup; unused here
     * @param name the requested name; unused here
     * @param pattern the requested type; unused here
     * @param patterns the pattern strings
     * @return the predicate the patterns form
     */
    public static Predicate<String> read(
            MethodHandles.Lookup lookup, String name, Class<?> pattern, String... patterns) {
        // The leading three parameters have the shape of a bootstrap method's lookup, name and
        // type. Only the pattern strings reach StringPattern, as one list in the order given.
        return StringPattern.of(List.of(patterns));
    }

    /**
     * Tests a text against a pattern, the work counted toward the room.
     *
     * @param pattern the pattern to test with
     * @param witness the text to test
     * @param checkpoint the room the test is counted against
     * @return whether the text matches
     */
    public static boolean matches(Predicate<String> pattern, String witness,
            WorkCheckpoint checkpoint) {
        return TextRules.matches(pattern, witness, checkpoint);
    }
}
