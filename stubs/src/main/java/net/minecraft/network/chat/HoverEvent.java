/* Stand-in for Minecraft's HoverEvent (1.20.1, SRG names): what hovering over a text shows. */
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action<?> m_130820_() { return action; }

    /** The shown value. */
    public Object value() { return value; }

    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }
}
