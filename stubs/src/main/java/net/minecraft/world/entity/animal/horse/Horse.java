/* Stand-in for Minecraft's Horse (1.20.1, SRG names): a horse. */
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    private Variant variant = Variant.WHITE;

    public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }

    /** setVariant */
    public void m_28464_(Variant value) { variant = value; }

    /** getVariant */
    public Variant m_28554_() { return variant; }
}
