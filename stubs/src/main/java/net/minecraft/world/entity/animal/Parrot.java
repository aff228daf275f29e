/* Stand-in for Minecraft's Parrot (1.20.1, SRG names): a parrot. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Keeps a parrot's variant in a plain field, red-blue until set.
 */
public class Parrot extends net.minecraft.world.entity.TamableAnimal {
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }

    /** setVariant */
    public void m_28464_(Variant value) { variant = value; }

    /** getVariant */
    public Variant m_28554_() { return variant; }

    public enum Variant { RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY }
}
