/* Stand-in for Minecraft's Window (1.20.1, SRG names): the game window, at the default 854x480 scaled by 2. */
package com.mojang.blaze3d.platform;

public class Window {
    /** getGuiScaledWidth */
    public int m_85445_() { return 427; }

    /** getGuiScaledHeight */
    public int m_85446_() { return 240; }
}
