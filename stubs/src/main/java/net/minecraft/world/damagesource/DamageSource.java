/* Stand-in for Minecraft's DamageSource: what hurt an entity, by name. */
package net.minecraft.world.damagesource;

public class DamageSource {
    public final String id;

    public DamageSource(String id) { this.id = id; }

    @Override
    public String toString() { return "DamageSource[" + id + "]"; }
}
