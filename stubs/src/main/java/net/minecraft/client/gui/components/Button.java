/* Stand-in for Minecraft's Button (1.20.1, SRG names): a button that runs its action when pressed (and active). */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    private final OnPress onPress;

    /** DEFAULT_NARRATION */
    protected static final CreateNarration f_252438_ = message -> message.get();

    /**
     * The narration argument is ignored, whereas Minecraft's Button keeps it to build its
     * narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this(x, y, width, height, message, onPress);
    }

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** onPress: nothing happens while inactive. */
    @Override
    public void m_5691_() { if (f_93623_) onPress.m_93750_(this); }

    public static class Builder {
        private int height = 20;
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int width = 150;
        private int x;
        private int y;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public Button m_253136_() {
            Button b = new Button(x, y, width, height, message, onPress);
            b.m_257544_(tooltip);
            return b;
        }

        /** tooltip */
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }
    }

    public interface OnPress {
        /** onPress */
        void m_93750_(Button button);
    }

    /** The narration of a button from its default narration. */
    public interface CreateNarration {
        /** createNarrationMessage */
        net.minecraft.network.chat.MutableComponent m_253229_(java.util.function.Supplier<net.minecraft.network.chat.MutableComponent> message);
    }
}
