/* Stand-in for Minecraft's BossEvent (1.20.1, SRG names): a boss bar: its id, name, progress, colour and notches. */
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    /**
     * Colour and overlay are fixed at construction here, while Minecraft's BossEvent also has
     * setters for both and for its screen and music flags.
     */
    private final BossBarColor color;
    private final UUID id;
    private Component name;
    private final BossBarOverlay overlay;
    private float progress = 1.0f;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    /** getProgress */
    public float m_142717_() { return progress; }

    /** setProgress */
    public void m_142711_(float value) { progress = value; }

    /** getId */
    public UUID m_18860_() { return id; }

    /** getName */
    public Component m_18861_() { return name; }

    /** getColor */
    public BossBarColor m_18862_() { return color; }

    /** getOverlay */
    public BossBarOverlay m_18863_() { return overlay; }

    /** setName */
    public void m_6456_(Component value) { name = value; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
