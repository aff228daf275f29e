/* Stand-in for Iron's Spells' ChangeManaEvent: a player's mana is about to change; cancelable, and the new value may be changed. */
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ChangeManaEvent extends PlayerEvent {
    private float newMana;
    private final float oldMana;

    public ChangeManaEvent(Player player, float oldMana, float newMana) {
        super(player);
        this.oldMana = oldMana;
        this.newMana = newMana;
    }

    public float getNewMana() {
        return this.newMana;
    }

    public float getOldMana() {
        return this.oldMana;
    }

    public void setNewMana(float newMana) {
        this.newMana = newMana;
    }
}
