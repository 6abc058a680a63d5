package bralanix.runtime;

/** The rounding mode {@code HALF_UP}. */
public record HALF_UP() implements RoundingMode {}
