/* Stand-in for Minecraft's CycleButton (1.20.1, SRG names): a button that steps through values, telling its listener each new one. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private int index;
    private final OnValueChange<T> onValueChange;
    private final Function<T, Component> toString;
    private final List<T> values;

    private CycleButton(int x, int y, int width, int height, Component label, List<T> values, int index,
            Function<T, Component> toString, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.values = values;
        this.index = index;
        this.toString = toString;
        this.onValueChange = onValueChange;
    }

    /** builder */
    public static <T> Builder<T> m_168894_(Function<T, Component> toString) { return new Builder<>(toString); }

    /** getValue */
    public T m_168883_() { return values.get(index); }

    /** onPress: the next value. */
    @Override
    public void m_5691_() {
        if (values.isEmpty()) return;
        index = (index + 1) % values.size();
        // Only the value's text becomes the message, whereas Minecraft by default shows the label
        // together with the value and steps backward while Shift is held.
        m_93666_(toString.apply(m_168883_()));
        onValueChange.m_168965_(this, m_168883_());
    }

    public static class Builder<T> {
        private T initial;
        private final Function<T, Component> toString;
        private final List<T> values = new ArrayList<>();

        public Builder(Function<T, Component> toString) { this.toString = toString; }

        /** withValues */
        public Builder<T> m_232502_(Collection<T> values) { this.values.addAll(values); return this; }

        /** withInitialValue */
        public Builder<T> m_168948_(T value) { initial = value; return this; }

        /** create */
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            int i = Math.max(0, values.indexOf(initial));
            // Minecraft throws when no values were given, but this stub builds the button anyway.
            return new CycleButton<>(x, y, width, height, label, List.copyOf(values), i, toString, onValueChange);
        }
    }

    public interface OnValueChange<T> {
        /** onValueChange */
        void m_168965_(CycleButton<T> button, T value);
    }
}
