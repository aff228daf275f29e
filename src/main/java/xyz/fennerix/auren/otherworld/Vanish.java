/*
 * Counts down a tick budget for each entity on every server tick, and discards the entity when the
 * budget runs out or sooner on the entity's own check. The map is not persisted, so joined covers
 * chunk reloads instead: entities whose persistent data carries auren_wild_until are refused when
 * they load from disk. clear, called by OwEvents when the server stops, discards everything still
 * pending.
 */
package xyz.fennerix.auren.otherworld;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entities that are discarded after a number of ticks.
 */
@Mod.EventBusSubscriber(modid = "auren")
public final class Vanish {

    private Vanish() {}

    /** Not persisted, and weakly held: ticks left per entity. */
    private static final Map<Entity, Integer> LEFT = new WeakHashMap<>();

    /**
     * A second add for the same entity replaces its remaining count.
     */
    public static void add(Entity e, int ticks) { LEFT.put(e, ticks); }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || LEFT.isEmpty()) return;
        Iterator<Map.Entry<Entity, Integer>> it = LEFT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, Integer> n = it.next();
            // An entity added with 3 ticks goes to 2, then 1, and is discarded on the third
            // end-of-tick when the count hits 0.
            int left = n.getValue() - 1;
            if (left <= 0 || n.getKey().m_213877_()) {
                n.getKey().m_146870_();
                // Removal goes through the iterator, so the map can be edited during the walk
                // without a concurrent modification error.
                it.remove();
            } else {
                n.setValue(left);
            }
        }
    }

    /**
     * An entity carrying the wild's departure stamp that comes back off the disk is refused, so it
     * does not return after the chunk reloads.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Only server-side loads from disk are checked; a freshly spawned entity carrying the
        // stamp joins normally.
        if (e.getLevel().f_46443_ || !e.loadedFromDisk()) return;
        if (e.getEntity().getPersistentData().m_128441_("auren_wild_until")) e.setCanceled(true);
    }

    /** Server stopping: everything still pending is discarded now. */
    public static void clear() {
        LEFT.keySet().forEach(Entity::m_146870_);
        // Cleared after discarding, so no entry outlives the server.
        LEFT.clear();
    }
}
