/* Stand-in for Minecraft's Screen (1.20.1, SRG names): a screen with a title, a size and its widgets. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen implements net.minecraft.client.gui.components.events.GuiEventListener {
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;
    /** title */
    protected final Component f_96539_;
    /** The widgets added, in order. */
    public final List<AbstractWidget> widgets = new ArrayList<>();

    private net.minecraft.client.gui.components.events.GuiEventListener focused;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** clearWidgets */
    protected void m_169413_() {
        widgets.clear();
        focused = null;
    }

    /** setInitialFocus */
    protected void m_264313_(net.minecraft.client.gui.components.events.GuiEventListener listener) { focused = listener; }

    /** mouseReleased */
    public boolean m_6348_(double x, double y, int button) { return false; }

    /** children */
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() { return widgets; }

    /** mouseScrolled */
    @Override
    public boolean m_6050_(double x, double y, double delta) { return false; }

    /** mouseClicked: the first widget under the mouse takes the click and the focus */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        for (AbstractWidget w : new ArrayList<>(widgets)) {
            if (w.m_6375_(x, y, button)) {
                focused = w;
                return true;
            }
        }
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() { return true; }

    /** getFocused */
    public net.minecraft.client.gui.components.events.GuiEventListener m_7222_() { return focused; }

    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }

    /** setFocused */
    public void m_7522_(net.minecraft.client.gui.components.events.GuiEventListener listener) { m_264313_(listener); }

    /** removed: the screen was closed. */
    public void m_7861_() {}

    /** keyPressed: escape (256) closes when the screen allows it */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** rebuildWidgets */
    protected void m_232761_() {
        m_169413_();
        m_7856_();
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {}

    /** init(minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_232761_();
    }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** init */
    protected void m_7856_() {}

    /** mouseDragged */
    public boolean m_7979_(double x, double y, int button, double dx, double dy) { return false; }

    /** tick */
    public void m_86600_() {}

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** getTitle */
    public Component m_96636_() { return f_96539_; }

    /** hasControlDown: no key is held in the stand-in. */
    public static boolean m_96637_() { return false; }

    /** hasShiftDown */
    public static boolean m_96638_() { return false; }

    /** hasAltDown */
    public static boolean m_96639_() { return false; }
}
