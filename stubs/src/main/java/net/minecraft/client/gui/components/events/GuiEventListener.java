/* Stand-in for Minecraft's GuiEventListener (1.20.1, SRG names): a screen part that takes mouse and key input. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** isMouseOver */
    default boolean m_5953_(double x, double y) { return false; }

    /** mouseScrolled */
    default boolean m_6050_(double x, double y, double delta) { return false; }

    /** mouseClicked */
    default boolean m_6375_(double x, double y, int button) { return false; }

    /** keyPressed */
    default boolean m_7933_(int key, int scanCode, int modifiers) { return false; }
}
