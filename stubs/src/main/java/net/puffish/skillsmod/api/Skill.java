/* Stand-in for Pufferfish's Skills' Skill: one node of a category's tree, unlocked per player. */
package net.puffish.skillsmod.api;

import net.minecraft.server.level.ServerPlayer;

public final class Skill {
    private final Category category;
    private final String id;

    Skill(Category category, String id) {
        this.category = category;
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public State getState(ServerPlayer player) {
        if (this.category.unlockedIds(player).contains(this.id)) return State.UNLOCKED;
        return this.category.isUnlocked(player) ? State.AVAILABLE : State.LOCKED;
    }

    /** Unlocks the skill for the player, whatever its points, and tells the unlock listeners. */
    public void unlock(ServerPlayer player) {
        if (this.category.unlockedIds(player).contains(this.id)) return;
        this.category.skillsTag(player).add(net.minecraft.nbt.StringTag.m_129297_(this.id));
        this.category.refreshRewards(player);
        SkillsAPI.skillUnlocked(player, this.category.getId(), this.id);
    }

    /** Where a player's skill stands. */
    public enum State {
        AVAILABLE,
        LOCKED,
        UNLOCKED
    }
}
