/*
 * Draws a parchment-style title card centred near the top of the screen, and a custom boss bar
 * whose colour and notch marks come from a server spec. render is called every frame with a
 * fractional age and derives its own fade and slide from it, so the caller only needs to keep the
 * age running. Its 140-tick timing matches the lifetime ShowClient enforces. bar paints at the
 * coordinates the boss-bar event supplies.
 */
package xyz.fennerix.auren.show.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

/** Title cards and custom boss bars. */
public final class TitleCards {

    static final int VELLUM = 0xE9DCC0;
    static final int GOLD = 0xD9B44A;
    static final int INK = 0x2B241C;
    static final int GREEN = 0x2F7D55;

    public static void render(GuiGraphics g, Minecraft mc, int sw, int sh, String key, boolean strike, float age) {
        // Fades in over the first 12 ticks and out over the last 20 before 140. Age 6 gives 0.5,
        // and age 130 also gives 0.5.
        float alpha = Math.min(Mth.m_14036_(age / 12f, 0f, 1f), Mth.m_14036_((140f - age) / 20f, 0f, 1f));
        if (alpha <= 0.02f) return;
        MutableComponent folk = Component.m_237115_(key + ".folk");
        MutableComponent crown = Component.m_237115_(key + ".crown");
        MutableComponent lore = Component.m_237115_(key + ".lore");

        // The folk line is drawn at double scale, so its width is doubled, with 30 px of margin
        // each side. The 220 floor wins even on narrow screens: a 100 px folk line gives 260, a
        // 240 px screen caps that at 200, and the floor lifts it back to 220.
        int width = Math.max(220, Math.min(sw - 40, mc.f_91062_.m_92852_(folk) * 2 + 60));
        int height = 74;
        int x = (sw - width) / 2;
        // Sits 18% down the screen and starts 10 px higher, sliding into place by age 12.
        int y = (int) (sh * 0.18f - (1f - Mth.m_14036_(age / 12f, 0f, 1f)) * 10);
        // The panel is at most 230 alpha, so it stays slightly translucent at full fade.
        int argb = (int) (alpha * 230) << 24;

        g.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, argb | GOLD);
        g.m_280509_(x, y, x + width, y + height, argb | VELLUM);
        g.m_280509_(x + 4, y + 4, x + width - 4, y + 5, argb | GOLD);
        g.m_280509_(x + 4, y + height - 5, x + width - 4, y + height - 4, argb | GOLD);

        // Text alpha is kept at least 4 so that its alpha byte is never near zero, which the font
        // renderer would draw as fully opaque.
        int a = Math.max(4, (int) (alpha * 255)) << 24;
        // The push and pop must stay paired so the double scale affects only the folk line.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sw / 2f, y + 12, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280653_(mc.f_91062_, folk, 0, 0, a | INK);
        g.m_280168_().m_85849_();
        g.m_280653_(mc.f_91062_, Component.m_237113_("").m_7220_(crown)
                        .m_130944_(strike ? new ChatFormatting[] {ChatFormatting.ITALIC, ChatFormatting.STRIKETHROUGH}
                                : new ChatFormatting[] {ChatFormatting.ITALIC}),
                sw / 2, y + 34, a | 0x6A5D4A);
        // Lore wraps to the card width less 24 px, and only its first two lines are drawn, at y+48
        // and y+58, inside the 74 px card.
        List<FormattedCharSequence> loreLines = mc.f_91062_.m_92923_(lore, width - 24);
        int ly = y + 48;
        for (FormattedCharSequence line : loreLines.subList(0, Math.min(2, loreLines.size()))) {
            g.m_280364_(mc.f_91062_, line, sw / 2, ly, a | GREEN);
            ly += 10;
        }
    }

    /**
     * Any unrecognised or empty style falls back to the default colour.
     */
    public static int barColour(String style) {
        return switch (style) {
            case "stone" -> 0x8C8478;
            case "flesh" -> 0x9A3B3B;
            case "water" -> 0x3A7FBF;
            case "flame" -> 0xE8742A;
            case "gold" -> GOLD;
            default -> 0x6B4FA0;
        };
    }

    public static void bar(GuiGraphics g, Minecraft mc, int x, int y, BossEvent bar, CompoundTag spec) {
        int width = 182;
        int colour = barColour(spec.m_128461_("style"));
        g.m_280653_(mc.f_91062_, bar.m_18861_(), x + width / 2, y - 9, 0xFFE8E2D4);
        g.m_280509_(x - 2, y - 1, x + width + 2, y + 8, 0xFF1A1610);
        g.m_280509_(x - 1, y, x + width + 1, y + 7, 0xFF3A3226);
        // Progress is clamped to 0–1 before scaling, so 0.5 fills 91 of the 182 px.
        int filled = (int) (width * Mth.m_14036_(bar.m_142717_(), 0f, 1f));
        g.m_280509_(x, y + 1, x + filled, y + 6, 0xFF000000 | colour);
        g.m_280509_(x, y + 1, x + filled, y + 2, 0x60FFFFFF);
        // Each notch is a float fraction of the bar width, so 0.25 lands 45 px from the left edge.
        for (Tag notch : spec.m_128437_("notches", 5)) {
            int nx = x + (int) (width * ((FloatTag) notch).m_7057_());
            g.m_280509_(nx, y - 1, nx + 1, y + 8, 0xFFD9B44A);
        }
    }

    private TitleCards() {
    }
}
