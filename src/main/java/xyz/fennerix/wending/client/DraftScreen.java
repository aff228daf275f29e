/*
 * Lets the player turn four glyphs on a ring and sends their encoding to the server as a draft.
 * The centre label comes from Glyphs.purpose on the same encoding, so it follows each glyph
 * change.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import xyz.fennerix.wending.Network;
import xyz.fennerix.wending.core.Glyphs;

public final class DraftScreen extends WendingScreen {
    /**
     * Each slot holds a glyph index from 0 to 3, starting as 0, 1, 2, 3. Slots run top, right,
     * bottom, left.
     */
    private final int[] glyphs = {0, 1, 2, 3};
    public DraftScreen() { super("Ring Drafting"); }

    @Override protected void m_7856_() {
        super.m_7856_();
        for (int i = 0; i < 4; i++) {
            int slot = i;
            // Slots sit on an ellipse 65 wide and 38 tall around the centre. Slot 0, at angle
            // -π/2, lands at x = width/2 - 13 and y = height/2 - 52.
            double angle = -Math.PI / 2 + i * Math.PI / 2;
            m_142416_(Button.m_253074_(Component.m_237113_(Glyphs.SYMBOLS.get(glyphs[i])), b -> {
                glyphs[slot] = (glyphs[slot] + 1) % 4;
                b.m_93666_(Component.m_237113_(Glyphs.SYMBOLS.get(glyphs[slot])));
            }).m_252987_(f_96543_ / 2 + (int)(Math.cos(angle) * 65) - 13, f_96544_ / 2 - 1 + (int)(Math.sin(angle) * 38) - 13, 26, 26).m_257505_(Tooltip.m_257550_(Component.m_237113_("Turn this glyph"))).m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Draw Ring"), b -> Network.request("draft", Glyphs.encode(glyphs), BlockPos.f_121853_)).m_252987_(f_96543_ / 2 - 55, f_96544_ - 58, 110, 20).m_253136_());
    }

    @Override public void m_88315_(GuiGraphics g, int x, int y, float delta) {
        super.m_88315_(g, x, y, delta);
        // Alpha is forced to opaque so a stored colour without alpha still draws.
        int colour = 0xFF000000 | Client.data.m_128451_("colour");
        for (int i = 0; i < 240; i++) {
            double a = i * Math.PI / 120;
            int px = f_96543_ / 2 + (int)(Math.cos(a) * 59), py = f_96544_ / 2 + (int)(Math.sin(a) * 44);
            g.m_280509_(px, py, px + 1, py + 1, colour);
        }
        String purpose = Glyphs.purpose(Glyphs.encode(glyphs));
        // A null purpose means the encoding matches no known draft.
        g.m_280137_(this.f_96547_, purpose == null ? "Unstable draft" : purpose, f_96543_ / 2, f_96544_ / 2 - 4, 0xFF29251E);
        g.m_280137_(this.f_96547_, "I V O X: Reshape   I O V X: Separate", f_96543_ / 2, 43, 0xFF29251E);
        g.m_280137_(this.f_96547_, "X V O I: Combine   V I X O: Mend", f_96543_ / 2, 55, 0xFF29251E);
    }
}
