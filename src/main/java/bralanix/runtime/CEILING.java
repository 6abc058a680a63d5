package bralanix.runtime;

/** The rounding mode {@code CEILING}. */
public record CEILING() implements RoundingMode {}
