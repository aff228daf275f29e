/*
 * The mana HUD, drawn over the hotbar while the mana feature is on: a bar of the character's mana
 * against its maximum, the numbers beside it, and under it the equipped power or formula with the
 * cast key, greyed while it recovers. The server config's HUD offsets (Config.HUD_X/HUD_Y) move it.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

import xyz.fennerix.wending.Book;
import xyz.fennerix.wending.Config;

public final class Hud {
    static final int WIDTH = 81;

    public static void render(GuiGraphics g, Minecraft mc, CompoundTag data, KeyMapping cast, float partial) {
        CompoundTag s = data.m_128469_("state");
        double max = s.m_128459_("max");
        if (max <= 0) return;
        double mana = Math.max(0, Math.min(max, s.m_128459_("mana")));
        int colour = 0xFF000000 | (data.m_128441_("colour") ? data.m_128451_("colour") : 0xA6B59A);
        int x = mc.m_91268_().m_85445_() / 2 + 10 + Config.HUD_X.get();
        int y = mc.m_91268_().m_85446_() - 52 + Config.HUD_Y.get();
        int filled = (int) Math.round(WIDTH * mana / max);
        g.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + 4, 0xCC211D19);
        g.m_280509_(x, y, x + filled, y + 3, colour);
        g.m_280056_(mc.f_91062_, (int) mana + "/" + (int) max, x + WIDTH + 4, y - 2, 0xFFE8DFCE, true);
        String power = s.m_128461_("equippedPower");
        if (power.isEmpty()) return;
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        boolean ready = Math.max(s.m_128454_("powerLock"), s.m_128469_("powerReady").m_128454_(power)) <= now;
        g.m_280056_(mc.f_91062_, "[" + cast.m_90863_().getString() + "] " + Book.title(power),
                x, y + 6, ready ? 0xFFE8DFCE : 0xFF8A8274, true);
    }

    private Hud() {}
}
