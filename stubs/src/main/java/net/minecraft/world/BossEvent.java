/* Stand-in for Minecraft's BossEvent (1.20.1, SRG names): a boss bar: its id, name, progress, colour and style. */
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final BossBarColor color;
    private final UUID id;
    private final Component name;
    private final BossBarOverlay overlay;
    private float progress = 1.0f;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    /** setProgress */
    public void m_142711_(float progress) { this.progress = progress; }

    /** getProgress */
    public float m_142717_() { return progress; }

    /** getId */
    public UUID m_18860_() { return id; }

    /** getName */
    public Component m_18861_() { return name; }

    /** The bar's colours. */
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    /** The bar's notches. */
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
