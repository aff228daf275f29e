/* Stand-in for Minecraft's GuiGraphics (1.20.1, SRG names): the HUD drawing surface; it draws nothing. */
package net.minecraft.client.gui;

public class GuiGraphics {
}
