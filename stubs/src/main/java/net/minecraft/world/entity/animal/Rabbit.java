/* Stand-in for Minecraft's Rabbit (1.20.1, SRG names): a rabbit. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Keeps a rabbit's variant in a plain field, brown until set.
 */
public class Rabbit extends Animal {
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) { super(type, level); }

    /** setVariant */
    public void m_28464_(Variant value) { variant = value; }

    /** getVariant */
    public Variant m_28554_() { return variant; }

    public enum Variant { BROWN, WHITE, BLACK, WHITE_SPLOTCHED, GOLD, SALT, EVIL }
}
