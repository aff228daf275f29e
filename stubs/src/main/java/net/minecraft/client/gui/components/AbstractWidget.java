/* Stand-in for Minecraft's AbstractWidget (1.20.1, SRG names): a widget's box and whether it is active. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** active */
    public boolean f_93623_ = true;
    protected int height;
    private final Component message;
    protected int width;
    protected int x;
    protected int y;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** getMessage */
    public Component m_6035_() { return message; }
}
