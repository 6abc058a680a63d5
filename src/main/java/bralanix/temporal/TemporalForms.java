package bralanix.temporal;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The ISO 8601 wire forms that dates and times cross the boundary in, read strictly: a text either is a value of its
 * kind, or is refused as not written in the form, or as written in it but naming no real date or time.
 */
public final class TemporalForms {

    /**
     * Not instantiable.
     */
    private TemporalForms() {
    }

    /** The kinds of value that cross as text, each with its form. */
    public enum Kind {
        DATE("Date", "2024-01-31", "\\d{4}-\\d{2}-\\d{2}", "uuuu-MM-dd"),
        TIME("Time", "13:45:00", "\\d{2}:\\d{2}:\\d{2}", "HH:mm:ss"),
        DATETIME("DateTime", "2024-01-31T13:45:00", "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}", "uuuu-MM-dd'T'HH:mm:ss"),
        INSTANT("Instant", "2024-01-31T13:45:00Z", "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z",
                "uuuu-MM-dd'T'HH:mm:ss'Z'");

        private final String label;
        private final String example;
        // The shape tells a text not written in the form from one that is but names nothing.
        private final Pattern shape;
        // STRICT refuses what the other styles roll over or clamp: February 30, hour 24.
        private final DateTimeFormatter reading;

        Kind(String label, String example, String shape, String reading) {
            this.label = label;
            this.example = example;
            this.shape = Pattern.compile(shape);
            this.reading = DateTimeFormatter.ofPattern(reading).withResolverStyle(ResolverStyle.STRICT);
        }
    }

    /** Why a text is refused. */
    public enum Refusal {
        /** The text is not written in its kind's form. */
        NOT_IN_FORM,
        /** The text is written in the form but names no real date or time. */
        NAMES_NOTHING
    }

    /**
     * The refusal of {@code text} as a {@code kind}: empty when the text is a value of that kind in its wire form.
     */
    public static Optional<Refusal> atBoundary(Kind kind, String text) {
        if (!kind.shape.matcher(text).matches()) {
            return Optional.of(Refusal.NOT_IN_FORM);
        }
        try {
            kind.reading.parse(text);
            return Optional.empty();
        } catch (DateTimeParseException namesNothing) {
            return Optional.of(Refusal.NAMES_NOTHING);
        }
    }

    /** The message a {@code refusal} of a {@code kind} is told by. */
    public static String says(Kind kind, Refusal refusal) {
        return switch (refusal) {
            case NOT_IN_FORM -> "not a " + kind.label + ": a " + kind.label + " is written like " + kind.example;
            case NAMES_NOTHING -> "not a " + kind.label + ": written as one, but it names no real " + kind.label;
        };
    }
}
