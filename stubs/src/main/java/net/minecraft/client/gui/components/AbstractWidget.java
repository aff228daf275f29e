/* Stand-in for Minecraft's AbstractWidget (1.20.1, SRG names): a widget's box, message and whether it is active; clicks inside an active one reach onClick. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** x */
    private int f_93620_;
    /** y */
    private int f_93621_;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** defaultButtonNarrationText */
    protected void m_168802_(NarrationElementOutput output) {}

    /** updateWidgetNarration */
    protected void m_168797_(NarrationElementOutput output) {}

    /** isHoveredOrFocused */
    public boolean m_198029_() { return false; }

    /** getX */
    public int m_252754_() { return f_93620_; }

    /** getY */
    public int m_252907_() { return f_93621_; }

    /** setTooltip */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    /** getTooltip */
    public Tooltip m_278622_() { return tooltip; }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double x, double y) {
        return f_93623_ && f_93624_ && x >= f_93620_ && y >= f_93621_ && x < f_93620_ + f_93618_ && y < f_93621_ + f_93619_;
    }

    /** onClick */
    public void m_5716_(double x, double y) {}

    /** getMessage */
    public Component m_6035_() { return message; }

    /** mouseClicked */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Unlike Minecraft, which plays the button click sound before calling onClick, this stub
        // only calls onClick.
        if (button != 0 || !m_5953_(x, y)) return false;
        m_5716_(x, y);
        return true;
    }

    /** renderWidget */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }

    /** renderScrollingString: the text, clipped to the box. */
    protected static void m_280138_(net.minecraft.client.gui.GuiGraphics graphics, net.minecraft.client.gui.Font font, Component text,
            int left, int top, int right, int bottom, int color) {
        // The whole text is drawn at the top-left corner without clipping, whereas Minecraft
        // centres text that fits and scrolls text that is too wide.
        graphics.m_280430_(font, text, left, top, color);
    }
}
