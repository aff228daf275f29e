/*
 * The four drafting glyphs of a ring and the arrangements that hold. A draft is the four glyphs
 * read top, right, bottom, left, encoded as their symbols in that order ("IVOX"); purpose names
 * the working that an arrangement draws, or null when it is unstable.
 */
package xyz.fennerix.wending.core;

import java.util.List;
import java.util.Map;

public final class Glyphs {
    public static final List<String> SYMBOLS = List.of("I", "V", "O", "X");

    private static final Map<String, String> PURPOSES = Map.of(
            "IVOX", "Reshape",
            "IOVX", "Separate",
            "XVOI", "Combine",
            "VIXO", "Mend");

    /** The symbols of the given glyph indices, joined. */
    public static String encode(int[] glyphs) {
        StringBuilder out = new StringBuilder();
        for (int g : glyphs) out.append(SYMBOLS.get(g));
        return out.toString();
    }

    /** Reshape, Separate, Combine or Mend; null for any other string. */
    public static String purpose(String encoded) {
        return encoded == null ? null : PURPOSES.get(encoded);
    }

    private Glyphs() {}
}
