/* Stand-in for Minecraft's NarrationElementOutput (1.20.1): where a widget's narration goes; the stand-in narrates nothing. */
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
