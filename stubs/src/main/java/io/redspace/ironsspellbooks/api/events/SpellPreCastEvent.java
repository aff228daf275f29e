/* Stand-in for Iron's Spells' SpellPreCastEvent: a player is about to cast a spell; cancelable. */
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class SpellPreCastEvent extends PlayerEvent {
    public SpellPreCastEvent(Player player) {
        super(player);
    }
}
