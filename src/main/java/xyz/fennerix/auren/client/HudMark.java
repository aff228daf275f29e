/*
 * The date mark on the HUD: the folk calendar's day, month and season that the server sends as
 * the "date" page (client Pages keeps it), written small in the top-left corner while playing.
 * Nothing is drawn until a date has arrived, nor while the HUD is hidden.
 */
package xyz.fennerix.auren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;

/** The day of the folk calendar, shown on the HUD. */
public final class HudMark {
    private HudMark() {}

    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("date", (gui, g, partialTick, width, height) -> {
            Minecraft mc = Minecraft.m_91087_();
            if (Pages.day <= 0 || mc.f_91066_.f_92062_) return;
            Component mark = Component.m_237110_("hud.auren.date", Pages.day, Pages.month, Pages.season);
            g.m_280614_(mc.f_91062_, mark, 4, 4, Ink.VELLUM, true);
        });
    }
}
