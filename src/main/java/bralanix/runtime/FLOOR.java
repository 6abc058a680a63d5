package bralanix.runtime;

/** The rounding mode {@code FLOOR}. */
public record FLOOR() implements RoundingMode {}
