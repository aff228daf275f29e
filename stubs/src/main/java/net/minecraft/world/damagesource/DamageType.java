/* Stand-in for Minecraft's DamageType (1.20.1): a kind of harm, known by its id (a DamageSource's id). */
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
