/* Stand-in for Minecraft's SoundType (1.20.1, SRG names): the sounds a block makes, by name. */
package net.minecraft.world.level.block;

public class SoundType {
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone");
    private final String name;

    public SoundType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
