package bralanix.runtime;

/** The rounding mode {@code HALF_DOWN}. */
public record HALF_DOWN() implements RoundingMode {}
