/* Stand-in for Minecraft's SignText (1.20.1, SRG names): the four lines of one side of a sign. */
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] lines;

    public SignText() { this(new Component[] {Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}); }

    private SignText(Component[] lines) { this.lines = lines; }

    /** getMessage(line, filtered) */
    public Component m_277138_(int line, boolean filtered) { return lines[line]; }

    /** setMessage: a new text with that line changed. */
    public SignText m_276913_(int line, Component text) {
        Component[] next = lines.clone();
        next[line] = text;
        return new SignText(next);
    }
}
