// A small stand-in for the outside package net.unit8.notation199x (no registry serves it), written
// from its callers: the members they call only, doing the real work.
package net.unit8.notation199x;

/// The Unicode White_Space property.
public final class WhiteSpace {
    private WhiteSpace() {
    }

    /// Whether the code point has the White_Space property — the code points PropList.txt lists
    /// for it (Unicode 15.0).
    public static boolean contains(int codePoint) {
        return switch (codePoint) {
            case 0x0020, 0x0085, 0x00A0, 0x1680, 0x2028, 0x2029, 0x202F, 0x205F, 0x3000 -> true;
            default -> codePoint >= 0x0009 && codePoint <= 0x000D
                || codePoint >= 0x2000 && codePoint <= 0x200A;
        };
    }
}
