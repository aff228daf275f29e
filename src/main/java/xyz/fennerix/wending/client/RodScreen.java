/*
 * A screen for the branded focus with two buttons that send "tree" and "focusWend" requests at
 * BlockPos.f_121853_. It shows the brand, tier and a hint read from the Client.data "focus"
 * compound.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import xyz.fennerix.wending.Network;

/** Branded focus screen: skill tree and quick wend. */
public final class RodScreen extends WendingScreen {
    public RodScreen() { super("Branded focus"); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(Button.m_253074_(Component.m_237113_("Study the Skill Tree"),
            b -> Network.request("tree", "", BlockPos.f_121853_))
            .m_252987_(f_96543_ / 2 - 95, 115, 190, 20).m_253136_());
        // Quick Wend sends the focus's "hand" string.
        Button quick = Button.m_253074_(Component.m_237113_("Quick Wend"),
            b -> Network.request("focusWend", Client.data.m_128469_("focus").m_128461_("hand"), BlockPos.f_121853_))
            .m_252987_(f_96543_ / 2 - 95, 140, 190, 20).m_253136_();
        // The brand is read only when the screen initialises, so a brand that arrives while the
        // screen is open does not change f_93623_ until the next init.
        quick.f_93623_ = !Client.data.m_128469_("focus").m_128461_("brand").isEmpty();
        m_142416_(quick);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The base screen draws first so the centred text lands on top of it.
        super.m_88315_(g, mx, my, pt);
        CompoundTag focus = Client.data.m_128469_("focus");
        String brand = focus.m_128461_("brand");
        g.m_280137_(f_96547_, brand.isEmpty() ? "No brand carved" : brand, f_96543_ / 2, 55, 0xFF29251E);
        // The stored tier counts from zero, so a stored 0 is shown as "Tier 1".
        g.m_280137_(f_96547_, "Tier " + (focus.m_128451_("tier") + 1), f_96543_ / 2, 73, 0xFF29251E);
        g.m_280137_(f_96547_, "Hold matter in the other hand.", f_96543_ / 2, 91, 0xFF29251E);
    }
}
