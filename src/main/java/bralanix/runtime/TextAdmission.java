package bralanix.runtime;

/**
 * The three-way outcome of admitting a value as text.
 */
public sealed interface TextAdmission {

    /** The value was admitted as {@code text}. */
    record Admitted(String text) implements TextAdmission {}

    /** The value is not text; {@code at} is the position reported with that verdict. */
    record NotText(int at) implements TextAdmission {}

    /** No verdict to give. */
    record NoPlace() implements TextAdmission {}
}
