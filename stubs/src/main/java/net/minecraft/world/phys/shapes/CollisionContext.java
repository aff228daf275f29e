/* Stand-in for Minecraft's CollisionContext (1.20.1, SRG names): who asks for a collision shape. */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() { return new CollisionContext() {}; }
}
