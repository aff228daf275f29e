/*
 * Stores, as world saved data, at most one villager spouse per player key, along with the spouse's
 * name. wed sets or replaces the spouse, and part drops it by key. partVillager drops it by
 * villager when that villager dies. Everything is saved under "marriages", with one compound per
 * key.
 */
package xyz.fennerix.villagers.life;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Married couples: one person, one spouse. The key is a character when linked, an account when not. */
public final class Marriages extends SavedData {

    private static final String NAME = "auren_villagers_marriages";

    public record Spouse(UUID villager, String name) {}

    private final Map<String, Spouse> byKey = new HashMap<>();

    public static Marriages get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Marriages::load, Marriages::new, NAME);
    }

    public Optional<Spouse> spouseOf(String key) {
        return Optional.ofNullable(byKey.get(key));
    }

    public void wed(String key, UUID villager, String name) {
        // An existing spouse for the key is replaced without notice.
        byKey.put(key, new Spouse(villager, name));
        m_77762_();
    }

    public void part(String key) {
        // The data is flagged as changed only when something was actually removed.
        if (byKey.remove(key) != null) m_77762_();
    }

    /** Drop whoever was wed to this villager, returning who that was. */
    public Optional<String> partVillager(UUID villager) {
        // Only the first key wed to this villager is removed and returned; removing inside the
        // loop works only because the method returns at once.
        for (var e : byKey.entrySet()) {
            if (e.getValue().villager().equals(villager)) {
                String key = e.getKey();
                byKey.remove(key);
                m_77762_();
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        byKey.forEach((k, s) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("villager", s.villager());
            t.m_128359_("name", s.name());
            all.m_128365_(k, t);
        });
        tag.m_128365_("marriages", all);
        return tag;
    }

    private static Marriages load(CompoundTag tag) {
        Marriages m = new Marriages();
        CompoundTag all = tag.m_128469_("marriages");
        for (String k : all.m_128431_()) {
            CompoundTag t = all.m_128469_(k);
            // Entries without a villager id are dropped on load.
            if (t.m_128403_("villager"))
                m.byKey.put(k, new Spouse(t.m_128342_("villager"), t.m_128461_("name")));
        }
        return m;
    }
}
