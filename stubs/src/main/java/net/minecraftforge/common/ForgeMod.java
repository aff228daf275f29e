/* Stand-in for Forge's ForgeMod: the attributes Forge adds to living entities and players. */
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class ForgeMod {
    private static final Attribute blockReach = new RangedAttribute("forge.block_reach", 4.5, 0, 1024);
    private static final Attribute entityReach = new RangedAttribute("forge.entity_reach", 3, 0, 1024);
    private static final Attribute stepHeight = new RangedAttribute("forge.step_height", 0, -512, 512);
    private static final Attribute swimSpeed = new RangedAttribute("forge.swim_speed", 1, 0, 1024);

    /**
     * These suppliers hand back attributes made at class load; Forge's are RegistryObjects, filled
     * in once registration has run.
     */
    public static final Supplier<Attribute> BLOCK_REACH = () -> blockReach;
    public static final Supplier<Attribute> ENTITY_REACH = () -> entityReach;
    public static final Supplier<Attribute> STEP_HEIGHT_ADDITION = () -> stepHeight;
    public static final Supplier<Attribute> SWIM_SPEED = () -> swimSpeed;

    private ForgeMod() {}
}
