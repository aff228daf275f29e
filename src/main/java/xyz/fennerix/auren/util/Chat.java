/*
 * Builds the mod's chat lines and converts colours and durations to and from text. Lines start
 * with a green "Auren · " mark, followed by a grey body for information or a red body for errors.
 * The colour parser and the duration formatter are plain static helpers with no shared state.
 */
package xyz.fennerix.auren.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;

/** Chat helpers: branded lines, colours and durations. */
public final class Chat {
    /** The gold colour, 0xA8842C. */
    public static final int GOLD = 0xA8842C;
    /** What a faction carries before anyone has named one. */
    public static final int NO_COLOUR = 0x6D551C;

    private Chat() {}

    /** "Auren · " in the brand colour. */
    private static MutableComponent mark() {
        // The mark is built new on each call, so styling a line never changes another line's
        // prefix.
        return Component.m_237113_("Auren · ")
                .m_130938_(s -> s.m_131148_(TextColor.m_131266_(0x7FA36B)));
    }

    /** An informational line. */
    public static Component info(Component body) {
        // The body is set to grey and appended after the mark, so the mark keeps its own colour.
        return mark().m_7220_(body.m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    public static Component info(String body) {
        return info(Component.m_237113_(body));
    }

    /** An error line. */
    public static Component error(String body) {
        return mark().m_7220_(Component.m_237113_(body).m_130940_(ChatFormatting.RED));
    }

    /** Sends a chat line to a player as a system message. */
    public static void tell(ServerPlayer player, Component line) {
        player.m_213846_(line);
    }

    /** A coloured component — used to paint faction names in their own colour. */
    public static MutableComponent coloured(String text, int rgb) {
        // The whole text takes one RGB colour, for example coloured("Vale", 0xA8842C) for a gold
        // name.
        return Component.m_237113_(text).m_130938_(s -> s.m_131148_(TextColor.m_131266_(rgb)));
    }

    /** Parses a "#112244" or "112244" into 0x112244. Falls back to {@link #NO_COLOUR}. */
    public static int parseColour(String hex) {
        if (hex == null) return NO_COLOUR;
        // Example: "  #A8842C " is trimmed, loses its '#', passes the six-digit check and parses
        // to 0xA8842C.
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Exactly six hex digits are accepted, so "#FFF", "12345G" and "AABBCCDD" all fall back to
        // NO_COLOUR. Six digits always fit in an int, so parseInt cannot throw here.
        if (!s.matches("[0-9a-fA-F]{6}")) return NO_COLOUR;
        return Integer.parseInt(s, 16);
    }

    /** Seconds as the largest useful unit: "2d 4h", "3h 5m", "40m 2s". */
    public static String duration(long seconds) {
        // Negative input is clamped to zero, so it prints "0s".
        long s = Math.max(0, seconds);
        // Example: 93784 gives d=1, h=(7384)/3600=2, m=184/60=3, sec=4. Only the two largest
        // non-zero units are shown, so the output is "1d 2h".
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60, sec = s % 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + sec + "s";
        return sec + "s";
    }
}
