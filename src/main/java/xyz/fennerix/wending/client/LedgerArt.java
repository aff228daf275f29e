/*
 * Static drawing helpers for the ledger-styled screens: one-pixel frames, filled pixel diamonds, a
 * double page margin with diamond corners, and a heading colour for each branch name. All colours
 * are opaque ARGB.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.gui.GuiGraphics;

final class LedgerArt {
    static final int INK = 0xFF30281E;
    static final int GOLD = 0xFFA37B3E;
    static final int LIGHT = 0xFFF1E0BB;

    private LedgerArt() {
    }

    /**
     * One horizontal line each for the top and bottom edges, and one vertical line each for the
     * left and right edges.
     */
    static void frame(GuiGraphics graphics, int left, int top, int right, int bottom, int colour) {
        graphics.m_280656_(left, right, top, colour);
        graphics.m_280656_(left, right, bottom, colour);
        graphics.m_280315_(left, top, bottom, colour);
        graphics.m_280315_(right, top, bottom, colour);
    }

    static void diamond(GuiGraphics graphics, int cx, int cy, int size, int colour) {
        // Row y has half-width size − |y|; size 4 gives 9 rows, from a single pixel at the tips up
        // to cx±4 in the middle.
        for (int y = -size; y <= size; y++) {
            int width = size - Math.abs(y);
            graphics.m_280656_(cx - width, cx + width, cy + y, colour);
        }
    }

    static void margin(GuiGraphics graphics, int width, int height) {
        // The outer frame is inset 12 px and the inner one 15 px; the extra 1 on the right and
        // bottom keeps the insets equal.
        frame(graphics, 12, 12, width - 13, height - 13, GOLD);
        frame(graphics, 15, 15, width - 16, height - 16, 0xFFB89D6D);
        // Puts a diamond on each of the four corners of the inner frame.
        for (int x : new int[]{16, width - 17}) {
            diamond(graphics, x, 16, 4, GOLD);
            diamond(graphics, x, height - 17, 4, GOLD);
        }
    }

    static int branchColour(String branch) {
        // Heading colour for each branch.
        return switch (branch) {
            case "Flame" -> 0xFF9A4629;
            case "Storm" -> 0xFF4E5D74;
            case "Water" -> 0xFF315C8B;
            case "Ore" -> 0xFF805624;
            case "Stone" -> 0xFF534F56;
            case "Wood" -> 0xFF365C35;
            case "Flesh" -> 0xFF823E49;
            case "Light" -> 0xFFA7832E;
            case "Glass" -> 0xFF3B6173;
            case "Sound" -> 0xFF5E7A63;
            case "Forbidden", "Margins" -> 0xFF694B77;
            // Unknown names and the empty string fall back to a neutral brown.
            default -> 0xFF675436;
        };
    }
}
