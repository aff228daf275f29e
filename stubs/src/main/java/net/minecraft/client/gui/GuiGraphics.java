/* Stand-in for Minecraft's GuiGraphics (1.20.1, SRG names): the HUD drawing surface; it draws nothing, but keeps the strings drawn so a run can see them. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** The strings drawn, in order (the host's record). */
    public final List<String> drawn = new ArrayList<>();
    /** The colours filled (ARGB), in order (the host's record). */
    public final List<Integer> fills = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    /** The items drawn, in order, each with the tint its layer 0 was drawn with (the host's record). */
    public final java.util.Map<net.minecraft.world.item.ItemStack, Integer> tints = new java.util.LinkedHashMap<>();

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    /** drawString(font, string, x, y, colour, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
        return x + font.m_92895_(text);
    }

    /** drawCenteredString(font, string, x, y, colour) */
    public void m_280137_(Font font, String text, int x, int y, int color) { drawn.add(text); }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** drawCenteredString(font, line, x, y, colour) */
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) { drawn.add(String.valueOf(text)); }

    /** drawString(font, component, x, y, colour) */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        drawn.add(text.getString());
        return x + font.m_92852_(text);
    }

    /** renderItem: the stack's layer 0 is tinted as the mods' colour handlers say. */
    public void m_280480_(net.minecraft.world.item.ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) tints.put(stack, host.Client.tint(stack, 0));
    }

    /** drawString: with a shadow. */
    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { fills.add(color); }

    /** drawWordWrap: the text, wrapped to the width (kept whole). */
    public void m_280554_(Font font, net.minecraft.network.chat.FormattedText text, int x, int y, int width, int color) { drawn.add(text.getString()); }

    /** drawCenteredString(font, component, x, y, colour) */
    public void m_280653_(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }

    /** The text drawn, in order. */
    public final List<String> text = drawn;

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {}

    /** enableScissor */
    public void m_280588_(int x0, int y0, int x1, int y1) {}

    /** drawString(font, Component, x, y, colour, shadow) */
    public int m_280614_(Font font, Component c, int x, int y, int colour, boolean shadow) { return m_280056_(font, c.getString(), x, y, colour, shadow); }

    /** disableScissor */
    public void m_280618_() {}

    /** drawString(font, FormattedCharSequence, x, y, colour, shadow) */
    public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int colour, boolean shadow) { return m_280056_(font, s.text(), x, y, colour, shadow); }

    /** vLine */
    public void m_280315_(int x, int y0, int y1, int colour) {}

    /** renderOutline: nothing is drawn here. */
    public void m_280637_(int x, int y, int width, int height, int colour) {}

    /** hLine */
    public void m_280656_(int x0, int x1, int y, int colour) {}
}
