package bralanix.runtime;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import bralanix.temporal.TemporalForms;

/**
 * <strong>Guarded calendar and clock arithmetic.</strong> Offsetting a value by whole units, taking spans between
 * values, breaking a date or time into parts, building one from parts, and checking text at the boundary. The value
 * shapes are the {@code java.time} ones.
 */
public final class Temporals {

    /**
     * Not instantiable.
     */
    private Temporals() {
    }

    /**
     * Runs {@code compute}, turning a {@link DateTimeException} or {@link ArithmeticException} into a
     * {@link ConstraintViolation} that names {@code violation} as outside the range it can hold.
     */
    private static <T> T aborting(Supplier<T> compute, String violation) {
        // The failure message is built before the call, whether or not the call fails. Only these
        // two exception types are converted; any other exception passes through unchanged.
        try {
            return compute.get();
        } catch (DateTimeException | ArithmeticException exception) {
            // The cause is dropped, so the message carries only the operation text, such as
            // "2024-01-31 + 5 months is outside the range it can hold".
            throw new ConstraintViolation(violation + " is outside the range it can hold");
        }
    }

    /**
     * {@code day} moved by {@code days}; a result past what a {@link LocalDate} can hold is a
     * {@link ConstraintViolation}, not a {@link NotADate}.
     */
    public static LocalDate addDays(LocalDate day, long days) {
        // A result past LocalDate.MAX or LocalDate.MIN throws DateTimeException inside plusDays,
        // which becomes a ConstraintViolation here.
        return aborting(() -> day.plusDays(days), day + " + " + days + " days");
    }

    /**
     * {@code day} moved by {@code months}, the day-of-month kept when the landing month has it and clamped to its end
     * otherwise ({@code Jan.31 + 1 → Feb.28}).
     */
    public static LocalDate addMonths(LocalDate day, long months) {
        // In a leap year the clamp lands on the 29th: 2024-01-31 + 1 month gives 2024-02-29.
        return aborting(() -> day.plusMonths(months), day + " + " + months + " months");
    }

    /**
     * {@code day} moved by {@code years}.
     */
    public static LocalDate addYears(LocalDate day, long years) {
        // Clamps the same way: 2024-02-29 + 1 year gives 2025-02-28.
        return aborting(() -> day.plusYears(years), day + " + " + years + " years");
    }

    /**
     * {@code at} moved by {@code minutes}.
     */
    public static LocalDateTime addMinutes(LocalDateTime at, long minutes) {
        // Crossing midnight moves the date: 2024-01-01T23:30 + 45 minutes gives 2024-01-02T00:15.
        return aborting(() -> at.plusMinutes(minutes), at + " + " + minutes + " minutes");
    }

    /**
     * {@code at} moved by {@code hours}.
     */
    public static LocalDateTime addHours(LocalDateTime at, long hours) {
        return aborting(() -> at.plusHours(hours), at + " + " + hours + " hours");
    }

    /**
     * {@code at} moved by {@code days}, the wall-clock time kept.
     */
    public static LocalDateTime addDateTimeDays(LocalDateTime at, long days) {
        return aborting(() -> at.plusDays(days), at + " + " + days + " days");
    }

    /**
     * The whole days from {@code earlier} to {@code later} — negative when {@code later} comes before
     * {@code earlier}.
     */
    public static long daysBetween(LocalDate earlier, LocalDate later) {
        // The widest span between two LocalDates still fits a long, so this needs no overflow
        // guard.
        return ChronoUnit.DAYS.between(earlier, later);
    }

    /**
     * The whole minutes from {@code earlier} to {@code later}.
     */
    public static long minutesBetween(LocalDateTime earlier, LocalDateTime later) {
        // A partial minute is dropped: 10:00:59 to 10:01:30 is 31 seconds and counts as 0.
        return ChronoUnit.MINUTES.between(earlier, later);
    }

    /** {@code day}'s year. */
    public static long year(LocalDate day) {
        return day.getYear();
    }

    /** {@code day}'s month, {@code 1..=12}. */
    public static long month(LocalDate day) {
        return day.getMonthValue();
    }

    /** {@code day}'s day of month, {@code 1..=31}. */
    public static long day(LocalDate day) {
        return day.getDayOfMonth();
    }

    /**
     * The {@code Date} naming the calendar coordinates — {@link NotADate#INSTANCE} when they do not name one (month
     * {@code 13}, February {@code 30}).
     */
    public static Object fromDateParts(long year, long month, long day) {
        try {
            // toIntExact refuses a part beyond int range instead of letting it wrap. A plain int
            // cast would turn year 4294969320 into 2024.
            return LocalDate.of(Math.toIntExact(year), Math.toIntExact(month), Math.toIntExact(day));
        } catch (DateTimeException | ArithmeticException outOfRange) {
            return NotADate.INSTANCE;
        }
    }

    /**
     * The {@code Time} naming the clock coordinates — {@link NotATime#INSTANCE} when they do not name one (hour
     * {@code 24}).
     */
    public static Object fromTimeParts(long hour, long minute, long second) {
        try {
            // Minute 60 and second 60 are refused too, so a leap second gives NotATime.
            return LocalTime.of(Math.toIntExact(hour), Math.toIntExact(minute), Math.toIntExact(second));
        } catch (DateTimeException | ArithmeticException outOfRange) {
            return NotATime.INSTANCE;
        }
    }

    /** {@code at}'s hour, {@code 0..=23}. */
    public static long hour(LocalTime at) {
        return at.getHour();
    }

    /** {@code at}'s minute, {@code 0..=59}. */
    public static long minute(LocalTime at) {
        return at.getMinute();
    }

    /** {@code at}'s second, {@code 0..=59}. */
    public static long second(LocalTime at) {
        return at.getSecond();
    }

    /**
     * Whether {@code value} carries no fraction of the second. Anything that is neither a {@link LocalTime} nor a
     * {@link LocalDateTime} always qualifies.
     */
    public static boolean toTheSecond(Object value) {
        // There is no null case, so a null value throws NullPointerException rather than
        // qualifying.
        return switch (value) {
            case LocalTime at -> at.getNano() == 0;
            case LocalDateTime at -> at.getNano() == 0;
            default -> true;
        };
    }

    /**
     * The boundary refusal for a {@code Date} wire value — the refusal message when {@code value} is text that
     * {@link TemporalForms} refuses, {@code null} otherwise.
     */
    public static @Nullable String dateRefusal(Object value) {
        // A null result means either acceptable text or a value that is not text at all.
        return refusal(TemporalForms.Kind.DATE, value);
    }

    /** The boundary refusal for a {@code Time} wire value — see {@link #dateRefusal}. */
    public static @Nullable String timeRefusal(Object value) {
        return refusal(TemporalForms.Kind.TIME, value);
    }

    /** The boundary refusal for a {@code DateTime} wire value — see {@link #dateRefusal}. */
    public static @Nullable String dateTimeRefusal(Object value) {
        return refusal(TemporalForms.Kind.DATETIME, value);
    }

    /** The boundary refusal for an {@code Instant} wire value — see {@link #dateRefusal}. */
    public static @Nullable String instantRefusal(Object value) {
        return refusal(TemporalForms.Kind.INSTANT, value);
    }

    /**
     * The metered form of {@link #dateRefusal}: text costs one unit a character, spent before the scan.
     */
    public static @Nullable String dateRefusal(Object value, WorkCheckpoint checkpoint) {
        // Charging comes first, so if spend throws, no character of the text is examined.
        payForReading(value, checkpoint);
        return dateRefusal(value);
    }

    /** The metered form of {@link #timeRefusal} — see {@link #dateRefusal}. */
    public static @Nullable String timeRefusal(Object value, WorkCheckpoint checkpoint) {
        payForReading(value, checkpoint);
        return timeRefusal(value);
    }

    /** The metered form of {@link #dateTimeRefusal} — see {@link #dateRefusal}. */
    public static @Nullable String dateTimeRefusal(Object value, WorkCheckpoint checkpoint) {
        payForReading(value, checkpoint);
        return dateTimeRefusal(value);
    }

    /** The metered form of {@link #instantRefusal} — see {@link #dateRefusal}. */
    public static @Nullable String instantRefusal(Object value, WorkCheckpoint checkpoint) {
        payForReading(value, checkpoint);
        return instantRefusal(value);
    }

    /**
     * The reading charge: only text is charged, one unit a character.
     */
    private static void payForReading(Object value, WorkCheckpoint checkpoint) {
        if (value instanceof String text) {
            // The length is counted in UTF-16 units, not code points. Empty text costs nothing.
            checkpoint.spend(text.length());
        }
    }

    /**
     * Shared body: a non-text value is never refused; text is checked against the {@code kind}'s form.
     */
    private static @Nullable String refusal(TemporalForms.Kind kind, Object value) {
        if (value instanceof String text) {
            // An empty Optional from atBoundary means the text is accepted, which maps to null.
            return TemporalForms.atBoundary(kind, text)
                    .map(refusal -> TemporalForms.says(kind, refusal))
                    .orElse(null);
        }
        return null;
    }
}
