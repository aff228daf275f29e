/*
 * Supplies a fixed colour palette, an outline helper and a button class so that screens share one
 * look. The outline helper traces a rectangle's four edges, and Button reuses both the helper and
 * the palette to paint itself. Button shades its plate and outline from its selected flag and from
 * f_93623_ and m_198029_(), and it can show an optional colour chip before its label.
 */
package xyz.fennerix.auren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The shared "ink on paper" palette and the widget that wears it: a hard-edged parchment
 * plate with a gold outline and ink-coloured type.
 */
final class Ink {

    static final int VELLUM = -1055027;
    static final int VELLUM_DEEP = -1845322;
    static final int GOLD = -5733332;
    static final int GOLD_LIT = -3562422;
    static final int RULE_SOFT = -2636394;
    static final int INK = -14016490;
    static final int INK_FAINT = -6648198;
    static final int GREY = -8949142;
    static final int BARK = -11911378;
    static final int GOLD_INK = -9612004;
    static final int OXBLOOD = -7722466;
    static final int DIM = 0x99000000;

    private Ink() {
    }

    /**
     * Each edge ends at x + w - 1 or y + h - 1, so the outline stays inside the box: at x = 0 with
     * w = 10, the edges cover columns 0 to 9.
     */
    static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.m_280656_(x, x + w - 1, y, colour);
        g.m_280656_(x, x + w - 1, y + h - 1, colour);
        g.m_280315_(x, y, y + h - 1, colour);
        g.m_280315_(x + w - 1, y, y + h - 1, colour);
    }

    /**
     * A parchment button. A text button paints its label centred; a button given a {@link #swatch}
     * shows a colour sample at the left with its label beside it.
     */
    static class Button extends AbstractButton {

        /**
         * Runs on every press; the button has no other press behaviour.
         */
        private final Runnable action;

        /** True when this choice is the one made. */
        boolean selected;

        /** A colour sampled in the chip, or 0 for a plain text button. */
        int swatch;

        Button(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        @Override
        public void m_5691_() {
            action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Draw order: plate, outline, the selected strip, the chip, then the label last so
            // nothing covers it.
            int x = m_252754_();
            int y = m_252907_();
            boolean lit = selected || (f_93623_ && m_198029_());
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, lit ? VELLUM_DEEP : VELLUM);
            outline(g, x, y, f_93618_, f_93619_, selected ? GOLD_LIT : m_198029_() && f_93623_ ? GOLD_LIT : GOLD);
            if (selected) {
                // A selected button gets a two-pixel GOLD_LIT strip along its left edge, drawn
                // over the outline.
                g.m_280509_(x, y, x + 2, y + f_93619_, GOLD_LIT);
            }
            Font f = Minecraft.m_91087_().f_91062_;
            // Centred by default: with width 108 and a label 40 wide, textX = x + 34.
            int textX = x + (f_93618_ - f.m_92852_(m_6035_())) / 2;
            // Because 0 means "no chip", a swatch of pure 0x000000 can never be shown.
            if (swatch != 0) {
                int sw = y + f_93619_ - 3;
                // The chip runs from x + 4 to x + h - 1 and is inset 3 pixels top and bottom.
                // ORing with 0xff000000 sets the top eight bits, so a swatch given as 0x336699 is
                // filled as 0xff336699.
                g.m_280509_(x + 4, y + 3, x + f_93619_ - 1, sw, 0xff000000 | swatch);
                // The label is only pushed right when centring would overlap the chip: with h =
                // 18, a label 100 wide in a 108 button starts at x + 4 and is moved to x + 20.
                textX = Math.max(textX, x + f_93619_ + 2);
            }
            // (h - 8) / 2 centres an eight-pixel line vertically, so it sits at y + 5 for a button
            // 18 high.
            g.m_280614_(f, m_6035_(), textX, y + (f_93619_ - 8) / 2, f_93623_ ? INK : INK_FAINT, false);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
