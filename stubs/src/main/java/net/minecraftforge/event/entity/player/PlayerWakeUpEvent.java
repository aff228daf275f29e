/* Stand-in for Forge's PlayerWakeUpEvent: a player getting out of bed. */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean updateLevel;
    private final boolean wakeImmediately;

    public PlayerWakeUpEvent(Player player, boolean wakeImmediately, boolean updateLevel) {
        super(player);
        this.wakeImmediately = wakeImmediately;
        this.updateLevel = updateLevel;
    }

    /** Whether the whole night was slept through (false when woken at once, e.g. by leaving the bed). */
    public boolean updateLevel() { return updateLevel; }

    public boolean wakeImmediately() { return wakeImmediately; }
}
