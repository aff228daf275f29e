/* Stand-in for Minecraft's GuiGraphics (1.20.1, SRG names): draws nothing; the text it was given is kept. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    /** The text drawn, in order. */
    public final List<String> text = new ArrayList<>();

    /** drawString(font, String, x, y, colour, shadow) */
    public int m_280056_(Font font, String s, int x, int y, int colour, boolean shadow) { text.add(s); return x + font.m_92895_(s); }

    /** drawCenteredString(font, String, x, y, colour) */
    public void m_280137_(Font font, String s, int x, int y, int colour) { text.add(s); }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {}

    /** fill */
    public void m_280509_(int x0, int y0, int x1, int y1, int colour) {}

    /** enableScissor */
    public void m_280588_(int x0, int y0, int x1, int y1) {}

    /** drawString(font, Component, x, y, colour, shadow) */
    public int m_280614_(Font font, Component c, int x, int y, int colour, boolean shadow) { return m_280056_(font, c.getString(), x, y, colour, shadow); }

    /** disableScissor */
    public void m_280618_() {}

    /** drawString(font, FormattedCharSequence, x, y, colour, shadow) */
    public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int colour, boolean shadow) { return m_280056_(font, s.text(), x, y, colour, shadow); }

    /** drawCenteredString(font, Component, x, y, colour) */
    public void m_280653_(Font font, Component c, int x, int y, int colour) { text.add(c.getString()); }

    /** vLine */
    public void m_280315_(int x, int y0, int y1, int colour) {}

    /** renderOutline: nothing is drawn here. */
    public void m_280637_(int x, int y, int width, int height, int colour) {}

    /** hLine */
    public void m_280656_(int x0, int x1, int y, int colour) {}
}
