package bralanix.runtime;

/** The rounding mode {@code DOWN}. */
public record DOWN() implements RoundingMode {}
