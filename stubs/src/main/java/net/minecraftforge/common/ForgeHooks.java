/* Stand-in for Forge's ForgeHooks: the checks Forge runs around vanilla actions. */
package net.minecraftforge.common;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ForgeHooks {
    private ForgeHooks() {}

    /** onPlayerAttackTarget: false when a listener cancels the attack (AttackEntityEvent). */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(player, target));
    }
}
