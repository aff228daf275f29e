/* Stand-in for Iron's Spells' SpellOnCastEvent: a spell is being cast; listeners may change its mana cost. */
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player's spell cast, with its id and school; listeners may overwrite the mana cost.
 */
public class SpellOnCastEvent extends PlayerEvent {
    private int manaCost;
    private final SchoolType schoolType;
    private final String spellId;

    public SpellOnCastEvent(Player player, String spellId, int manaCost, SchoolType schoolType) {
        super(player);
        this.spellId = spellId;
        this.manaCost = manaCost;
        this.schoolType = schoolType;
    }

    public int getManaCost() {
        return this.manaCost;
    }

    public SchoolType getSchoolType() {
        return this.schoolType;
    }

    public String getSpellId() {
        return this.spellId;
    }

    public void setManaCost(int manaCost) {
        this.manaCost = manaCost;
    }
}
