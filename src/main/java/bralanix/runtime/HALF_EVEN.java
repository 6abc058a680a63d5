package bralanix.runtime;

/** The rounding mode {@code HALF_EVEN}. */
public record HALF_EVEN() implements RoundingMode {}
