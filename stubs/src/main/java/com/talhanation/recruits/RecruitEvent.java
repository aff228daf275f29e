/* Stand-in for Villager Recruits' RecruitEvent: Hired, posted when a player hires a recruit; cancelling it refuses the hire. */
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RecruitEvent extends Event {
    @Cancelable
    public static class Hired extends RecruitEvent {
        private final Player player;
        private final AbstractRecruitEntity recruit;

        public Hired(AbstractRecruitEntity recruit, Player player) {
            this.recruit = recruit;
            this.player = player;
        }

        public Player getPlayer() { return player; }

        public AbstractRecruitEntity getRecruit() { return recruit; }
    }
}
