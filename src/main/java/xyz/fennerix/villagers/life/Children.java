/*
 * Keeps three collections as world saved data: the children born under each parent key, the tick
 * of each parent's last birth, and the villagers taken as heirs. born appends a child, and remove
 * detaches one when it dies or is taken as an heir. growAll back-dates birth ticks so that grown
 * reports true. The save method writes the collections under "children", "lastBirth" and "gone",
 * and load reads the same names back. The static helpers take a character id, prefix it with "c:"
 * to match the keys Keys produces, and look the data up on the server.
 */
package xyz.fennerix.villagers.life;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.fennerix.villagers.Config;

/**
 * Children born to a parent, keyed by the parent's key (a character or an account), not by the
 * villager entity.
 */
public final class Children extends SavedData {

    /**
     * The saved-data name the data is stored and found under; changing it leaves existing saves
     * unread.
     */
    private static final String NAME = "auren_villagers_children";

    /** One child: the young villager in the world, its name, sex, and when it was born. */
    public record Child(UUID villager, String name, boolean female, long born) {
        public boolean grown(long now) {
            // A day counts as 24000 ticks, so with a setting of 2 a child born at tick 1000 is
            // grown from tick 49000 on.
            return now - born >= Config.CHILD_GROWS_DAYS.get() * 24_000L;
        }
    }

    /** Parent key -> children in order. */
    private final Map<String, List<Child>> byParent = new HashMap<>();

    /** Parent key -> the tick of their last birth. */
    private final Map<String, Long> lastBirth = new HashMap<>();

    public static Children get(MinecraftServer server) {
        // Returns one shared instance, loading it from the save or creating an empty one on first
        // use, so every caller works on the same maps.
        return server.m_129783_().m_8895_().m_164861_(Children::load, Children::new, NAME);
    }

    /** The children of a parent key. */
    public List<Child> of(String key) {
        // An unknown key gets an immutable empty list, so callers must not add to the result.
        return byParent.getOrDefault(key, List.of());
    }

    /** The tick a parent last bore a child. Empty if they never have. */
    public Optional<Long> lastBirth(String key) {
        return Optional.ofNullable(lastBirth.get(key));
    }

    /** Record a birth under a parent key. */
    public void born(String key, Child child) {
        byParent.computeIfAbsent(key, k -> new ArrayList<>()).add(child);
        // The last birth tick becomes the new child's born value, which overwrites the earlier one
        // even if the new value is smaller.
        lastBirth.put(key, child.born());
        // Every mutation ends with this call, which flags the data as changed so it is written
        // out.
        m_77762_();
    }

    /** Detach a child from its parent, returning the parent key and the child. */
    public Optional<Map.Entry<String, Child>> remove(UUID villager) {
        for (var e : byParent.entrySet()) {
            for (Child c : e.getValue()) {
                if (c.villager().equals(villager)) {
                    // Removing inside the loop works only because the method returns straight
                    // after; continuing the iteration would throw.
                    e.getValue().remove(c);
                    String key = e.getKey();
                    // An emptied list is dropped, so of() returns its empty default afterwards;
                    // lastBirth is left as it was.
                    if (e.getValue().isEmpty()) byParent.remove(key);
                    m_77762_();
                    return Optional.of(Map.entry(key, c));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Grow every child of a parent at once, returning how many there are. Otherwise a child has to
     * live its {@link Config#CHILD_GROWS_DAYS days}.
     */
    public int growAll(String key, long now) {
        List<Child> mine = byParent.get(key);
        if (mine == null) return 0;
        // Back-dating born to at most grownAt makes now - born at least the growing time. With 3
        // days (72000 ticks) and now 100000, grownAt is 28000: a child born at 90000 becomes
        // 28000, and one born at 10000 keeps its tick.
        long grownAt = now - Config.CHILD_GROWS_DAYS.get() * 24_000L;
        mine.replaceAll(c -> new Child(c.villager(), c.name(), c.female(), Math.min(c.born(), grownAt)));
        m_77762_();
        return mine.size();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        byParent.forEach((key, list) -> {
            ListTag l = new ListTag();
            for (Child c : list) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("villager", c.villager());
                t.m_128359_("name", c.name());
                t.m_128379_("female", c.female());
                t.m_128356_("born", c.born());
                l.add(t);
            }
            all.m_128365_(key, l);
        });
        tag.m_128365_("children", all);

        CompoundTag last = new CompoundTag();
        lastBirth.forEach(last::m_128356_);
        tag.m_128365_("lastBirth", last);
        // gone is stored as uuid tags, so heirs stay barred after a restart.
        ListTag left = new ListTag();
        for (UUID id : gone) left.add(NbtUtils.m_129226_(id));
        tag.m_128365_("gone", left);
        return tag;
    }

    private static Children load(CompoundTag tag) {
        Children c = new Children();
        CompoundTag all = tag.m_128469_("children");
        for (String key : all.m_128431_()) {
            List<Child> list = new ArrayList<>();
            for (Tag raw : all.m_128437_(key, Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) raw;
                // Entries without a villager id are skipped, and a parent left with no valid
                // children is not restored.
                if (t.m_128403_("villager"))
                    list.add(new Child(t.m_128342_("villager"), t.m_128461_("name"),
                            t.m_128471_("female"), t.m_128454_("born")));
            }
            if (!list.isEmpty()) c.byParent.put(key, list);
        }
        CompoundTag last = tag.m_128469_("lastBirth");
        for (String key : last.m_128431_()) c.lastBirth.put(key, last.m_128454_(key));
        for (Tag raw : tag.m_128437_("gone", Tag.TAG_INT_ARRAY)) c.gone.add(NbtUtils.m_129233_(raw));
        return c;
    }


    /** The children of a character, each as "uuid|name|f or m|grown or young". */
    public static List<String> childrenOfCharacter(MinecraftServer server, String characterId) {
        // The current tick, compared against each child's born tick to pick grown or young.
        long now = server.m_129783_().m_46467_();
        List<String> out = new ArrayList<>();
        // Only the character key is searched, so children filed under an account key ("p:") never
        // appear here.
        for (Child c : get(server).of("c:" + characterId))
            out.add(c.villager() + "|" + c.name() + "|" + (c.female() ? "f" : "m") + "|"
                + (c.grown(now) ? "grown" : "young"));
        return out;
    }

    /** Take one grown child of a character as an heir, removing it from the world. Null if unavailable. */
    public static String takeAsHeir(MinecraftServer server, String characterId, String villagerUuid) {
        Children children = get(server);
        UUID id;
        // A malformed uuid string gives null, the same result as an absent or still-young child.
        try { id = UUID.fromString(villagerUuid); } catch (IllegalArgumentException e) { return null; }
        long now = server.m_129783_().m_46467_();
        Child found = children.of("c:" + characterId).stream()
            .filter(x -> x.villager().equals(id) && x.grown(now)).findFirst().orElse(null);
        if (found == null) return null;
        // The record is detached first. The id then goes into gone so the villager is refused if
        // it joins again, and any loaded entity with that id is removed from every level.
        children.remove(id);
        children.gone.add(id);
        children.m_77762_();
        // The villager leaves the world as an heir.
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        return found.name();
    }

    /** Villagers taken as heirs, who must not join the world again. */
    final Set<UUID> gone = new HashSet<>();

    public boolean hasLeft(UUID villager) {
        // The id is removed during the check, so this reports true at most once per id and no
        // longer bars that villager afterwards.
        boolean left = gone.remove(villager);
        if (left) m_77762_();
        return left;
    }
}
