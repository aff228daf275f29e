/* Stand-in for Minecraft's DamageSource (1.20.1, SRG names): the cause of some damage. */
package net.minecraft.world.damagesource;

public class DamageSource {
}
