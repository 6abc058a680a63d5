package bralanix.runtime;

/** The rounding mode {@code UP}. */
public record UP() implements RoundingMode {}
