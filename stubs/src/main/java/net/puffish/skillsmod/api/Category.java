/* Stand-in for Pufferfish's Skills' Category: one skill tree, loaded from a datapack's puffish_skills files, with each player's progress in their persistent data and the attribute rewards of the skills unlocked. */
package net.puffish.skillsmod.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class Category {
    private final Experience experience;
    private final ResourceLocation id;
    /** Each skill's rewards, from its definition. */
    private final Map<String, JsonArray> rewards = new LinkedHashMap<>();
    private final Map<String, Skill> skills = new LinkedHashMap<>();
    private final boolean unlockedByDefault;

    Category(ResourceLocation id, boolean unlockedByDefault, Map<String, JsonArray> skills, JsonObject experience) {
        this.id = id;
        this.unlockedByDefault = unlockedByDefault;
        this.rewards.putAll(skills);
        for (String skill : skills.keySet()) this.skills.put(skill, new Skill(this, skill));
        this.experience = experience == null ? null : new Experience(this, experience);
    }

    /** Forgets the player's experience and skills in this tree, and its lock. */
    public void erase(ServerPlayer player) {
        List<String> had = unlockedIds(player);
        SkillsAPI.playerTag(player).m_128473_(this.id.toString());
        refreshRewards(player);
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
        refreshRewards(player);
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
        refreshRewards(player);
    }

    /**
     * Puts on the player the attribute rewards of the skills unlocked in this tree while it is open, and takes off
     * the others: one modifier per skill and reward, with an id made from the tree, the skill and the reward's place.
     */
    void refreshRewards(ServerPlayer player) {
        boolean open = isUnlocked(player);
        List<String> unlocked = unlockedIds(player);
        this.rewards.forEach((skill, list) -> {
            for (int i = 0; i < list.size(); i++) {
                JsonObject reward = list.get(i).getAsJsonObject();
                if (!"puffish_skills:attribute".equals(reward.get("type").getAsString())) continue;
                JsonObject data = reward.getAsJsonObject("data");
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(data.get("attribute").getAsString()));
                AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
                if (instance == null) continue;
                UUID uuid = UUID.nameUUIDFromBytes((this.id + "/" + skill + "/" + i).getBytes(StandardCharsets.UTF_8));
                instance.m_22120_(uuid);
                if (open && unlocked.contains(skill)) {
                    instance.m_22125_(new AttributeModifier(uuid, "puffish_skills " + skill, data.get("value").getAsDouble(),
                            AttributeModifier.Operation.valueOf(data.get("operation").getAsString().toUpperCase(Locale.ROOT))));
                }
            }
        });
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
