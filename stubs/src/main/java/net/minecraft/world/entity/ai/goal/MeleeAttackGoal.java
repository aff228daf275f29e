/* Stand-in for Minecraft's MeleeAttackGoal (1.20.1, SRG names): walk to the target and strike it. */
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal extends Goal {
}
