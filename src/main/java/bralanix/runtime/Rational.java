package bralanix.runtime;

import java.math.BigInteger;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * An exact fraction, kept in lowest terms with a positive denominator, so that equal amounts
 * are equal objects: {@code 2/4} is {@code 1/2}, and {@code -1/-2} is {@code 1/2}.
 */
public final class Rational implements Comparable<Rational> {

    private static final Rational ZERO = new Rational(BigInteger.ZERO, BigInteger.ONE);
    private static final Rational ONE = new Rational(BigInteger.ONE, BigInteger.ONE);

    private final BigInteger numerator;
    /** Always positive. */
    private final BigInteger denominator;

    private Rational(BigInteger numerator, BigInteger denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * The fraction {@code numerator/denominator} in lowest terms.
     *
     * @throws ConstraintViolation when {@code denominator} is zero
     */
    public static Rational of(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() == 0) {
            throw new ConstraintViolation("Rational: the denominator of " + numerator + "/0 is zero");
        }
        // The sign moves onto the numerator and the common factor is divided out, which leaves
        // one spelling per amount; equals and hashCode rest on that. A zero numerator has gcd
        // |denominator| and so becomes 0/1.
        BigInteger common = numerator.gcd(denominator);
        if (denominator.signum() < 0) {
            common = common.negate();
        }
        return new Rational(numerator.divide(common), denominator.divide(common));
    }

    /**
     * Orders this amount against {@code other}.
     */
    @Override
    public int compareTo(Rational other) {
        return compareTo(other, WorkCheckpoint.NONE);
    }

    /**
     * Orders this amount against {@code other}, charging the reading of both to {@code checkpoint}.
     */
    public int compareTo(Rational other, WorkCheckpoint checkpoint) {
        checkpoint.spend(HostWork.read(stored(), other.stored()));
        // Both denominators are positive, so cross-multiplying keeps the order.
        return numerator.multiply(other.denominator).compareTo(other.numerator.multiply(denominator));
    }

    /**
     * The exact sum of {@code list}; {@code 0/1} when it is empty.
     */
    public static Rational sum(List<Rational> list, WorkCheckpoint checkpoint) {
        Rational total = ZERO;
        for (Rational item : list) {
            checkpoint.spend(HostWork.read(total.stored(), item.stored()));
            total = of(total.numerator.multiply(item.denominator).add(item.numerator.multiply(total.denominator)),
                    total.denominator.multiply(item.denominator));
        }
        return total;
    }

    /**
     * The exact product of {@code list}; {@code 1/1} when it is empty.
     */
    public static Rational product(List<Rational> list, WorkCheckpoint checkpoint) {
        Rational total = ONE;
        for (Rational item : list) {
            checkpoint.spend(HostWork.read(total.stored(), item.stored()));
            total = of(total.numerator.multiply(item.numerator), total.denominator.multiply(item.denominator));
        }
        return total;
    }

    /**
     * The size of what this fraction holds, in bits, for {@link HostWork#read}.
     */
    public long stored() {
        return (long) numerator.bitLength() + denominator.bitLength();
    }

    /**
     * Equal amounts are equal, since both sides are kept in lowest terms.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof Rational peer && numerator.equals(peer.numerator) && denominator.equals(peer.denominator);
    }

    /**
     * A hash that agrees with {@link #equals}.
     */
    @Override
    public int hashCode() {
        return 31 * numerator.hashCode() + denominator.hashCode();
    }

    /**
     * The fraction as {@code 3/4}; a whole amount keeps its denominator, as {@code 2/1}.
     */
    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
