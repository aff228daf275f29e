/* Stand-in for Minecraft's MobEffect: a kind of status effect. */
package net.minecraft.world.effect;

public class MobEffect {
    public final String id;

    public MobEffect(String id) { this.id = id; }
}
