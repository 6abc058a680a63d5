/*
 * Checks Temporals: date and clock arithmetic, reading parts out of dates and times and building
 * them from parts, and the refusal checks that read date and time text. Arithmetic that leaves the
 * supported range throws ConstraintViolation, while impossible parts give the NotADate or NotATime
 * marker instead. The refusal methods give null for acceptable input and a message otherwise.
 * Their charged forms charge the text's length before reading it, so a checkpoint that throws
 * stops the read.
 */
package bralanix.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TemporalsTest {

    @Test
    void calendarAndClockArithmetic() {
        var leapDay = LocalDate.of(2024, 2, 29);
        // A month after 31 January is clamped to the last day of February, the 29th in the leap
        // year 2024.
        assertEquals(leapDay, Temporals.addMonths(LocalDate.of(2024, 1, 31), 1));
        // A year after 29 February 2024 lands on 28 February 2025, which has no 29th.
        assertEquals(LocalDate.of(2025, 2, 28), Temporals.addYears(leapDay, 1));
        assertEquals(LocalDate.of(2024, 3, 1), Temporals.addDays(leapDay, 1));
        var late = LocalDateTime.of(2024, 1, 1, 23, 30);
        // 23:30 plus 45 minutes crosses midnight to 00:15 on 2 January.
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 15), Temporals.addMinutes(late, 45));
        assertEquals(LocalDateTime.of(2024, 1, 2, 1, 30), Temporals.addHours(late, 2));
        assertEquals(LocalDateTime.of(2024, 1, 3, 23, 30), Temporals.addDateTimeDays(late, 2));
        // The result is negative when the second date is earlier: 1 January is 30 days before 31
        // January.
        assertEquals(-30L, Temporals.daysBetween(LocalDate.of(2024, 1, 31), LocalDate.of(2024, 1, 1)));
        // Only whole minutes count: 10:00:59 to 10:01:30 is 31 seconds, which gives 0.
        assertEquals(0L, Temporals.minutesBetween(LocalDateTime.of(2024, 1, 1, 10, 0, 59),
                LocalDateTime.of(2024, 1, 1, 10, 1, 30)));
        assertEquals(List.of(2024L, 2L, 29L),
                List.of(Temporals.year(leapDay), Temporals.month(leapDay), Temporals.day(leapDay)));
        var time = LocalTime.of(13, 45, 7);
        assertEquals(List.of(13L, 45L, 7L), List.of(Temporals.hour(time), Temporals.minute(time), Temporals.second(time)));
        assertEquals(leapDay, Temporals.fromDateParts(2024, 2, 29));
        assertEquals(time, Temporals.fromTimeParts(13, 45, 7));
        assertTrue(Temporals.toTheSecond(time));
        // One nanosecond past the second makes toTheSecond false.
        assertTrue(!Temporals.toTheSecond(time.withNano(1)));
    }

    @Test
    void outOfRangeAndImpossiblePartsAreRefused() {
        // A day past LocalDate.MAX has no date, and the refusal's message names the range.
        var pastTheEnd = assertThrows(ConstraintViolation.class, () -> Temporals.addDays(LocalDate.MAX, 1));
        assertTrue(pastTheEnd.getMessage().contains("outside the range"));
        assertThrows(ConstraintViolation.class, () -> Temporals.addMonths(LocalDate.MAX, 1));
        // Adding Long.MAX_VALUE minutes must also end in ConstraintViolation.
        assertThrows(ConstraintViolation.class, () -> Temporals.addMinutes(LocalDateTime.MAX, Long.MAX_VALUE));
        // 2023 is not a leap year, so 29 February gives the NotADate marker, as does month 13.
        assertSame(NotADate.INSTANCE, Temporals.fromDateParts(2023, 2, 29));
        assertSame(NotADate.INSTANCE, Temporals.fromDateParts(2024, 13, 1));
        // A year past int range is refused, not wrapped to 2024.
        assertSame(NotADate.INSTANCE, Temporals.fromDateParts(4294969320L, 1, 1));
        // Hour 24 and second 60 are out of range, so no time is built.
        assertSame(NotATime.INSTANCE, Temporals.fromTimeParts(24, 0, 0));
        assertSame(NotATime.INSTANCE, Temporals.fromTimeParts(23, 59, 60));
    }

    @Test
    void boundaryRefusalsReadTheWireFormsStrictly() {
        assertNull(Temporals.dateRefusal("2024-01-31"));
        assertNull(Temporals.timeRefusal("13:45:00"));
        assertNull(Temporals.dateTimeRefusal("2024-01-31T13:45:00"));
        assertNull(Temporals.instantRefusal("2024-01-31T13:45:00Z"));
        // A value that is not text is never refused.
        assertNull(Temporals.dateRefusal(LocalDate.of(2024, 1, 31)));
        // A date in the right form that names no day and a date not in the form get different
        // messages, and the first mentions Date.
        String namesNoDate = Temporals.dateRefusal("2024-02-30");
        String notInForm = Temporals.dateRefusal("2024-1-31");
        assertNotNull(namesNoDate);
        assertNotNull(notInForm);
        assertNotEquals(namesNoDate, notInForm);
        assertTrue(namesNoDate.contains("Date"));
        assertNotNull(Temporals.timeRefusal("24:00:00"));
        // A space in place of T is refused, and an instant must end in Z: a missing zone or an
        // offset such as +01:00 is refused.
        assertNotNull(Temporals.dateTimeRefusal("2024-01-31 13:45:00"));
        assertNotNull(Temporals.instantRefusal("2024-01-31T13:45:00"));
        assertNotNull(Temporals.instantRefusal("2024-01-31T13:45:00+01:00"));
        // Fullwidth digits are refused, so only ASCII digits are read.
        assertNotNull(Temporals.dateRefusal("２０２４-01-31"));
    }

    @Test
    void meteredRefusalsChargeTheTextBeforeReadingIt() {
        var charges = new ArrayList<Long>();
        assertEquals(Temporals.dateRefusal("2024-02-30"), Temporals.dateRefusal("2024-02-30", charges::add));
        assertNull(Temporals.instantRefusal("2024-01-31T13:45:00Z", charges::add));
        assertNull(Temporals.timeRefusal(12L, charges::add));
        // Each text is charged its length, 10 for the date and 20 for the instant, and the
        // non-text 12L is charged nothing.
        assertEquals(List.of(10L, 20L), charges);
        // A checkpoint that always throws shows the charge comes first: the refusal ends with
        // OutOfRoom instead of an answer.
        WorkCheckpoint spent = work -> {
            throw new OutOfRoom("spent");
        };
        assertThrows(OutOfRoom.class, () -> Temporals.dateTimeRefusal("2024-01-31T13:45:00", spent));
    }
}
