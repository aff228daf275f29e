/* Stand-in for Minecraft's GuiGraphics (1.20.1, SRG names): the HUD drawing surface; it draws nothing, but keeps the strings drawn so a run can see them. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** The strings drawn, in order (the host's record). */
    public final List<String> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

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

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    /** drawCenteredString(font, component, x, y, colour) */
    public void m_280653_(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }
}
