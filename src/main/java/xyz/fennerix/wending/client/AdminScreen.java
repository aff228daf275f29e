/*
 * Builds a staff panel whose buttons each send one Network.request with a verb, a string argument
 * and a block position, and draws read-only figures from Client.data. Switch buttons come from the
 * "switches" compound and are paged five at a time. Buttons that act on a target read the client's
 * hit result when clicked, not when they are built.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import xyz.fennerix.wending.Network;

public final class AdminScreen extends WendingScreen {
    /**
     * Picks which slice of the sorted switch names is shown, in steps of five. It cycles through
     * as many pages as the switches fill.
     */
    private int page;
    public AdminScreen() { super("Staff ledger"); }

    @Override protected void m_7856_() {
        super.m_7856_();
        CompoundTag switches = Client.data.m_128469_("switches");
        int row = 0;
        // Keys are sorted so each page shows a stable slice; on page 1, five names are skipped and
        // the next five are taken. row counts the buttons placed.
        for (String key : switches.m_128431_().stream().sorted().skip(page * 5L).limit(5).toList()) {
            m_142416_(Button.m_253074_(Component.m_237113_(key + ": " + switches.m_128471_(key)), b -> Network.request("toggle", key, BlockPos.f_121853_)).m_252987_(20, 45 + row++ * 23, 150, 20).m_253136_());
        }
        // m_232761_ is called after the page changes so that m_7856_ runs again and lays out the
        // new slice.
        m_142416_(Button.m_253074_(Component.m_237113_("Next switches"), b -> { page = (page + 1) % Math.max(1, (switches.m_128440_() + 4) / 5); this.m_232761_(); }).m_252987_(20, f_96544_ - 60, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Bind NPC: Shift / Alt"), b -> {
            HitResult hitResult = this.f_96541_.f_91077_;
            if (hitResult instanceof EntityHitResult hit)
                Network.request("bindNpc", hit.m_82443_().m_20148_() + (m_96638_() ? "|teacher" : m_96639_() ? "|crown" : ""), BlockPos.f_121853_);
        }).m_252987_(180, f_96544_ - 60, Math.max(90, f_96543_ - 200), 20).m_253136_());
        // Shown only on the third page, in the row just below the last switch button.
        if (page == 2) m_142416_(Button.m_253074_(Component.m_237113_("Public / private Ring"), b -> {
            HitResult hitResult = this.f_96541_.f_91077_;
            if (hitResult instanceof BlockHitResult hit) Network.request("publicRing", "", hit.m_82425_());
        }).m_252987_(20, 45 + row * 23, 150, 20).m_253136_());
        EditBox reason = new EditBox(this.f_96547_, 180, 45, Math.max(90, f_96543_ - 200), 20, Component.m_237113_("Character | mark | written reason"));
        // Caps input at 128 characters; the whole text is sent unparsed as the removeMark
        // argument.
        reason.m_94199_(128);
        reason.m_257771_(Component.m_237113_("character | mark | reason"));
        m_142416_(reason);
        m_142416_(Button.m_253074_(Component.m_237113_("Remove Toll mark"), b -> Network.request("removeMark", reason.m_94155_(), BlockPos.f_121853_)).m_252987_(180, 70, Math.max(90, f_96543_ - 200), 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh House styles"), b -> Network.request("refresh", "", BlockPos.f_121853_)).m_252987_(180, 96, Math.max(90, f_96543_ - 200), 20).m_253136_());
    }

    @Override public void m_88315_(GuiGraphics g, int x, int y, float dt) {
        super.m_88315_(g, x, y, dt);
        g.m_280056_(this.f_96547_, "Registered stones: " + Client.data.m_128451_("stoneCount"), 180, 122, 0xFF29251E, false);
        int row = 0;
        for (var t : Client.data.m_128437_("totals", 8)) {
            // Stops before a line would come within 65 pixels of the bottom. With height 240 the
            // limit is 175, so rows at 138, 148, 158 and 168 are drawn and the fifth is dropped.
            if (138 + row * 10 > f_96544_ - 65) break;
            g.m_280056_(this.f_96547_, t.m_7916_(), 180, 138 + row++ * 10, 0xFF29251E, false);
        }
    }
}
