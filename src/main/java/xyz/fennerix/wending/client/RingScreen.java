/*
 * A container screen for RingMenu that cycles through the option ids in Client.data "ringOptions".
 * It sends "preview" and "confirm" requests through Network with the selected id and the ring's
 * position. It never computes a preview itself: it clears Client.data "preview" and shows the toll
 * and duration only once that compound holds "toll" again.
 */
package xyz.fennerix.wending.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import xyz.fennerix.wending.Network;
import xyz.fennerix.wending.RingMenu;

/** Configuration screen for a ring: pick an output, preview it and confirm. */
public final class RingScreen extends AbstractContainerScreen<RingMenu> {
    /**
     * This counter only ever goes up; selection() wraps it into range.
     */
    private int selected;

    private String selection() {
        // 8 is the NBT string tag type
        ListTag o = Client.data.m_128437_("ringOptions", 8);
        // An empty option list gives "". Otherwise the index wraps, so with 3 options and selected
        // = 4 the id at index 1 is used.
        return o.isEmpty() ? "" : o.m_128778_(selected % o.size());
    }

    public RingScreen(RingMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97727_ = 236;
        f_97731_ = 142;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A preview left over from an earlier ring is dropped so its toll is not shown for this
        // one.
        Client.data.m_128473_("preview");
        // Moving to the next output also clears the preview, because the stored toll belonged to
        // the old selection.
        m_142416_(Button.m_253074_(Component.m_237113_("Next output"),
            b -> { selected++; Client.data.m_128473_("preview"); })
            .m_252987_(f_97735_ + 8, f_97736_ + 112, 80, 18).m_253136_());
        // Preview and Confirm both send whatever selection() returns at click time, together with
        // f_97732_.ring.m_58899_().
        m_142416_(Button.m_253074_(Component.m_237113_("Preview"),
            b -> Network.request("preview", selection(), f_97732_.ring.m_58899_()))
            .m_252987_(f_97735_ + 90, f_97736_ + 112, 78, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Confirm Wending"),
            b -> Network.request("confirm", selection(), f_97732_.ring.m_58899_()))
            .m_252987_(f_97735_ + 8, f_97736_ + 131, 160, 16).m_253136_());
        // The experiment button appears only when Client.data has experimentsEnabled set, placed 4
        // pixels beyond the panel's right edge at f_97726_ + 4.
        if (Client.data.m_128471_("experimentsEnabled")) {
            m_142416_(Button.m_253074_(Component.m_237115_("auren_wending.experiment.open"),
                b -> f_96541_.m_91152_(new Screens.ExperimentScreen(f_97732_.ring.m_58899_())))
                .m_252987_(f_97735_ + f_97726_ + 4, f_97736_ + 8, 90, 18).m_253136_());
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        g.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFCEBC94);
        // Each slot gets an 18 by 18 dark square that starts one pixel before the slot's
        // coordinates.
        for (Slot s : f_97732_.f_38839_) {
            g.m_280509_(f_97735_ + s.f_40220_ - 1, f_97736_ + s.f_40221_ - 1,
                f_97735_ + s.f_40220_ + 17, f_97736_ + s.f_40221_ + 17, 0xFF5A5142);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280614_(f_96547_, f_96539_, 8, 5, 0x29251E, false);
        String id = selection();
        // Ids longer than 27 characters keep only their last 27, so a 30-character id loses its
        // first 3.
        g.m_280056_(f_96547_, id.length() > 27 ? id.substring(id.length() - 27) : id, 8, 102, 0x29251E, false);
        CompoundTag preview = Client.data.m_128469_("preview");
        if (preview.m_128441_("toll")) {
            // Locale.ROOT keeps a dot as the decimal separator. Ticks divided by 20 gives seconds,
            // so 50 ticks show as "2.5s".
            g.m_280056_(f_96547_, "Toll " + String.format(Locale.ROOT, "%.1f", preview.m_128459_("toll")), 120, 18, 0x29251E, false);
            g.m_280056_(f_96547_, (preview.m_128451_("ticks") / 20d) + "s", 120, 30, 0x29251E, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The background is drawn first, then the screen itself, then tooltips on top.
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
    }
}
