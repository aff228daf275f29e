/*
 * Registers Forge listeners that award trade XP and tag some mobs with NOJOB. Place events record
 * player-placed logs in PlacedLogs. The break listener removes that record and pays woodcutter XP
 * only when no record existed. Catches pay fisher XP per item, limited by a rolling one-hour count
 * per player kept in CATCHES. Breeding pays farmer XP, and the breed, spawn and join listeners tag
 * mobs that must never get a job. Nothing here runs until register is called.
 */
package xyz.fennerix.auren.trades;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** Trade XP sources: breaking natural wood, fishing, breeding. */
final class TradeXp {
    private TradeXp() {}

    /** Entity tag marking mobs that never get a job. */
    static final String NOJOB = "auren_nojob";

    /**
     * Catch timestamps in milliseconds for each player. They are appended in time order, so the
     * oldest is always at the front. Map entries are never removed.
     */
    private static final Map<UUID, ArrayDeque<Long>> CATCHES = new HashMap<>();

    static void register() {
        MinecraftForge.EVENT_BUS.addListener(TradeXp::onPlace);
        MinecraftForge.EVENT_BUS.addListener(TradeXp::onMultiPlace);
        // LOWEST priority with receiveCanceled false means these run after other listeners and are
        // skipped for cancelled events. A cancelled break or catch therefore pays nothing and
        // leaves the records unchanged.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                BlockEvent.BreakEvent.class, TradeXp::onBreak);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                ItemFishedEvent.class, TradeXp::onFished);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                BabyEntitySpawnEvent.class, TradeXp::onBreed);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                MobSpawnEvent.FinalizeSpawn.class, TradeXp::onSpawn);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                EntityJoinLevelEvent.class, TradeXp::onJoin);
    }

    // --- Woodcutter: track player-placed logs, pay XP only for natural wood, incl. trees grown from saplings ---

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // The multi-place event is a subclass, so this listener also receives it. Returning here
        // leaves those placements to onMultiPlace.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent) return; // handled below
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getPlacedBlock().m_204336_(BlockTags.f_13106_))
            PlacedLogs.get(level).add(event.getPos());
    }

    // Multi-block placements, which the single-place handler skips.
    private static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Snapshots hold the replaced blocks, so the level is queried for the block now at each
        // position.
        for (BlockSnapshot snap : event.getReplacedBlockSnapshots())
            if (level.m_8055_(snap.getPos()).m_204336_(BlockTags.f_13106_))
                PlacedLogs.get(level).add(snap.getPos());
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getState().m_204336_(BlockTags.f_13106_)) return;
        // The record is removed on every log break, even when the breaker is not a ServerPlayer.
        // For example, a player places a log and breaks it: remove returns true and no XP is paid.
        // A later log at the same spot will pay.
        boolean placed = PlacedLogs.get(level).remove(event.getPos());
        if (!placed && event.getPlayer() instanceof ServerPlayer player)
            Trades.addXp(player, "woodcutter", TradesConfig.WOOD_XP_PER_LOG.get());
    }

    /** Whether the log at this position was placed by a player. */
    static boolean isPlacedLog(ServerLevel level, BlockPos pos) {
        return PlacedLogs.get(level).isPlaced(pos);
    }

    // --- Fisher: XP per caught item by kind; rolling hourly cap on counted catches ---

    private static void onFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Players without an active fisher trade neither earn XP nor use up their cap.
        if (!Trades.active(player, "fisher")) return;
        long now = System.currentTimeMillis();
        ArrayDeque<Long> times = CATCHES.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
        // The check is a strict comparison, so a catch exactly one hour old still counts toward
        // the cap.
        while (!times.isEmpty() && times.peekFirst() < now - 3_600_000L)
            times.pollFirst();
        // A capped catch is not recorded. For example, with a cap of 20 and 20 catches in the last
        // hour, the catch pays nothing until the oldest one ages out.
        if (times.size() >= TradesConfig.fishCap()) return;
        times.addLast(now);
        // XP is summed over all drops. One item in the tag plus one unlisted item gives 15 + 3 =
        // 18.
        int xp = 0;
        for (ItemStack stack : event.getDrops())
            xp += catchXp(stack);
        Trades.addXp(player, "fisher", xp);
    }

    /** XP for one caught item: fish 15, the listed rare items 30, anything else 3. */
    static int catchXp(ItemStack stack) {
        // The tag is checked first, so an item in the tag scores 15 even if it also matches the
        // items below.
        if (stack.m_204117_(ItemTags.f_13156_)) return 15;
        if (stack.m_150930_(Items.f_42690_)
                || stack.m_150930_(Items.f_42656_)
                || stack.m_150930_(Items.f_42450_)
                || stack.m_150930_(Items.f_42715_)
                || ((stack.m_150930_(Items.f_42411_) || stack.m_150930_(Items.f_42523_)) && stack.m_41793_()))
            return 30;
        return 3;
    }

    // --- Farmer: player breeding pays XP; bred and spawner-spawned mobs get no job ---

    private static void onBreed(BabyEntitySpawnEvent event) {
        AgeableMob child = event.getChild();
        // The child is tagged whatever caused the breeding. XP is paid only when a ServerPlayer
        // caused it.
        if (child != null) child.m_20049_(NOJOB);
        if (event.getCausedByPlayer() instanceof ServerPlayer player && child != null)
            Trades.addXp(player, "farmer", TradesConfig.BREED_XP.get());
    }

    private static void onSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Only spawner spawns are tagged. Other spawn types pass untouched.
        if (event.getSpawnType() == MobSpawnType.SPAWNER)
            event.getEntity().m_20049_(NOJOB);
    }

    // --- Non-player living entities outside the hostile, animal, water and ambient groups get no job ---

    private static void onJoin(EntityJoinLevelEvent event) {
        // Returns when m_5776_ is true, so tagging happens only on the other side.
        if (event.getLevel().m_5776_()) return;
        Entity e = event.getEntity();
        if (!(e instanceof LivingEntity) || e instanceof Player) return;
        // Players, non-living entities and entities in these four groups keep no tag. Every other
        // living entity is tagged each time it joins a level.
        if (e instanceof Enemy || e instanceof Animal || e instanceof WaterAnimal
                || e instanceof AmbientCreature) return;
        e.m_20049_(NOJOB);
    }
}
