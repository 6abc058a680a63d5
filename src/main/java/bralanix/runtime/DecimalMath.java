package bralanix.runtime;

import java.math.BigDecimal;
import java.util.List;

/**
 * Decimal arithmetic by amount: the scale a {@link BigDecimal} carries is a spelling, so
 * {@code 1.2} and {@code 1.20} are one amount here.
 */
public final class DecimalMath {

    /** Not instantiable. */
    private DecimalMath() {
    }

    /**
     * Orders {@code a} against {@code b} by amount, charging the digits of both to
     * {@code checkpoint}.
     */
    public static int compare(BigDecimal a, BigDecimal b, WorkCheckpoint checkpoint) {
        checkpoint.spend((long) a.precision() + b.precision());
        // compareTo ignores scale, unlike equals.
        return a.compareTo(b);
    }

    /**
     * The same amount in the fewest digits: {@code 1.20} is {@code 1.2}, {@code 1000} is
     * {@code 1E+3}, and every zero is {@code 0}.
     */
    public static BigDecimal leastDigits(BigDecimal d) {
        return leastDigits(d, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #leastDigits(BigDecimal)}, charging the digits read to {@code checkpoint}.
     */
    public static BigDecimal leastDigits(BigDecimal d, WorkCheckpoint checkpoint) {
        checkpoint.spend(d.precision());
        // Every zero, 0.00 or 0E+3, must come out as one spelling for Values.hash; the test says
        // so here rather than lean on stripTrailingZeros doing it.
        return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
    }

    /**
     * The amount's text without exponent, from its least digits: {@code 1.50} is {@code 1.5},
     * {@code 1E+3} is {@code 1000}.
     */
    public static String plainText(BigDecimal d) {
        return plainText(d, WorkCheckpoint.NONE);
    }

    /**
     * As {@link #plainText(BigDecimal)}, charging the digits read and written to
     * {@code checkpoint}.
     */
    public static String plainText(BigDecimal d, WorkCheckpoint checkpoint) {
        BigDecimal least = leastDigits(d, checkpoint);
        // Spelled out without an exponent, 1E+1000000 is a million digits, so they are charged
        // before they are written: the digits themselves, the zeros a negative scale adds, and
        // those a scale past the precision puts before them.
        long scale = least.scale();
        checkpoint.spend(Math.max(least.precision(), scale + 1) + Math.max(0, -scale));
        return least.toPlainString();
    }

    /**
     * The Decimal that {@code text} spells, a text {@link Strings#toDecimal} has checked to be
     * an optional sign, digits, and an optional fraction.
     */
    public static BigDecimal ofDecimalText(String text, WorkCheckpoint checkpoint) {
        checkpoint.spend(text.length());
        return new BigDecimal(text);
    }

    /**
     * The exact sum of {@code list}; {@code 0} when it is empty.
     */
    public static BigDecimal sum(List<BigDecimal> list, WorkCheckpoint checkpoint) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal item : list) {
            checkpoint.spend((long) total.precision() + item.precision());
            // add without a MathContext is exact: the scale grows as far as the terms need.
            total = total.add(item);
        }
        return total;
    }

    /**
     * The exact product of {@code list}; {@code 1} when it is empty.
     */
    public static BigDecimal product(List<BigDecimal> list, WorkCheckpoint checkpoint) {
        BigDecimal total = BigDecimal.ONE;
        for (BigDecimal item : list) {
            checkpoint.spend((long) total.precision() + item.precision());
            total = total.multiply(item);
        }
        return total;
    }
}
