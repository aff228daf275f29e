/* Stand-in for Pufferfish's Skills' Category: one skill tree, loaded from a datapack's puffish_skills files, with each player's progress in their persistent data. */
package net.puffish.skillsmod.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class Category {
    private final Experience experience;
    private final ResourceLocation id;
    private final Map<String, Skill> skills = new LinkedHashMap<>();
    private final boolean unlockedByDefault;

    Category(ResourceLocation id, boolean unlockedByDefault, Iterable<String> skillIds, JsonObject experience) {
        this.id = id;
        this.unlockedByDefault = unlockedByDefault;
        for (String skill : skillIds) this.skills.put(skill, new Skill(this, skill));
        this.experience = experience == null ? null : new Experience(this, experience);
    }

    /** Forgets the player's experience and skills in this tree, and its lock. */
    public void erase(ServerPlayer player) {
        List<String> had = unlockedIds(player);
        SkillsAPI.playerTag(player).m_128473_(this.id.toString());
        for (String skill : had) SkillsAPI.skillLocked(player, this.id, skill);
    }

    public Optional<Experience> getExperience() {
        return Optional.ofNullable(this.experience);
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public Optional<Skill> getSkill(String skill) {
        return Optional.ofNullable(this.skills.get(skill));
    }

    public boolean isUnlocked(ServerPlayer player) {
        CompoundTag tag = tag(player);
        return tag.m_128441_("unlocked") ? tag.m_128471_("unlocked") : this.unlockedByDefault;
    }

    public void lock(ServerPlayer player) {
        tag(player).m_128379_("unlocked", false);
    }

    /** The tree's skills, in the order the datapack lists them. */
    public Stream<Skill> streamSkills() {
        return this.skills.values().stream();
    }

    public Stream<Skill> streamUnlockedSkills(ServerPlayer player) {
        return unlockedIds(player).stream().map(this.skills::get).filter(s -> s != null);
    }

    public void unlock(ServerPlayer player) {
        tag(player).m_128379_("unlocked", true);
    }

    /** The player's compound for this tree: unlocked, xp and skills. */
    CompoundTag tag(ServerPlayer player) {
        CompoundTag all = SkillsAPI.playerTag(player);
        if (!all.m_128425_(this.id.toString(), 10)) all.m_128365_(this.id.toString(), new CompoundTag());
        return all.m_128469_(this.id.toString());
    }

    ListTag skillsTag(ServerPlayer player) {
        CompoundTag tag = tag(player);
        if (!tag.m_128425_("skills", 9)) tag.m_128365_("skills", new ListTag());
        return tag.m_128437_("skills", 8);
    }

    List<String> unlockedIds(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (Tag t : skillsTag(player)) out.add(t.m_7916_());
        return out;
    }
}
