/* Stand-in for Minecraft's HitResult (1.20.1, SRG names): where a look or shot hit. */
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) { f_82445_ = location; }

    /** getType */
    public abstract Type m_6662_();

    /** getLocation */
    public Vec3 m_82450_() { return f_82445_; }

    /** What was hit. */
    public enum Type { MISS, BLOCK, ENTITY }
}
