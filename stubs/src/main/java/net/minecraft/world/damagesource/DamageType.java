/* Stand-in for Minecraft's DamageType (1.20.1, SRG names): a kind of harm, named by its message id. */
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
