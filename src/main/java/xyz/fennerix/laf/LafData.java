/*
 * Keeps all server-wide Lāf state in one saved-data object. get fetches it under NAME, passing
 * load to read an existing save and the no-argument constructor to make a fresh one, and m_7176_
 * writes the five maps back as nested tags. load and m_7176_ use the same section keys (craeft,
 * rolled, errands, gafol and pressure), so a key changed in one must be changed in the other. The
 * maps are public and mutable, so any code that holds the instance can change them in place.
 */
package xyz.fennerix.laf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide data: skills, rolled chests, errands, levy and pressure per House. */
public final class LafData extends SavedData {

    public static final String NAME = "auren_laf";

    /** character → skill key → xp. */
    public final Map<String, Map<String, Double>> craeft = new HashMap<>();

    /** chest id → its stored roll. */
    public final Map<UUID, CompoundTag> rolled = new HashMap<>();

    /** character → errand state. */
    public final Map<String, CompoundTag> errands = new HashMap<>();

    /** House → when its levy was last paid. */
    public final Map<String, Long> gafolPaid = new HashMap<>();

    /** House → pressure count. */
    public final Map<String, Integer> pressure = new HashMap<>();

    public static LafData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(LafData::load, LafData::new, NAME);
    }

    static LafData load(CompoundTag tag) {
        LafData d = new LafData();
        CompoundTag c = tag.m_128469_("craeft");
        for (String who : c.m_128431_()) {
            // Each character's skills go into a fresh inner map, which mirrors the nested tag that
            // m_7176_ writes for craeft.
            Map<String, Double> mine = new HashMap<>();
            CompoundTag t = c.m_128469_(who);
            for (String skill : t.m_128431_()) mine.put(skill, t.m_128459_(skill));
            d.craeft.put(who, mine);
        }
        CompoundTag r = tag.m_128469_("rolled");
        // Keys were written with UUID.toString, so UUID.fromString reverses them; a key not in
        // UUID form throws IllegalArgumentException and stops the load.
        for (String id : r.m_128431_()) d.rolled.put(UUID.fromString(id), r.m_128469_(id));
        CompoundTag e = tag.m_128469_("errands");
        for (String who : e.m_128431_()) d.errands.put(who, e.m_128469_(who));
        CompoundTag g = tag.m_128469_("gafol");
        for (String house : g.m_128431_()) d.gafolPaid.put(house, g.m_128454_(house));
        CompoundTag p = tag.m_128469_("pressure");
        for (String house : p.m_128431_()) d.pressure.put(house, p.m_128451_(house));
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag c = new CompoundTag();
        // One inner tag per character, with each skill stored under its own key and its xp as the
        // value.
        craeft.forEach((who, mine) -> {
            CompoundTag t = new CompoundTag();
            mine.forEach(t::m_128347_);
            c.m_128365_(who, t);
        });
        tag.m_128365_("craeft", c);

        CompoundTag r = new CompoundTag();
        // UUIDs are stored in their string form because tag keys are strings.
        rolled.forEach((id, t) -> r.m_128365_(id.toString(), t));
        tag.m_128365_("rolled", r);

        CompoundTag e = new CompoundTag();
        errands.forEach(e::m_128365_);
        tag.m_128365_("errands", e);

        CompoundTag g = new CompoundTag();
        gafolPaid.forEach(g::m_128356_);
        tag.m_128365_("gafol", g);

        CompoundTag p = new CompoundTag();
        pressure.forEach(p::m_128405_);
        tag.m_128365_("pressure", p);
        return tag;
    }
}
