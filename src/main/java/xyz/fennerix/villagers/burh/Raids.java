/*
 * Runs brigand raids and reprisals, and turns player kills into standing. On each tick, tick
 * starts a raid for any burh whose raidDueDay is set, but only once a non-spectator player is
 * nearby. It then recounts the tagged brigands still alive and updates the bossbar. The raid ends
 * as repelled when none remain, or as sacked when the configured minutes pass. Live raid state
 * exists only in the static live map keyed by burh id; onDeath adds kills to it, Turns reads it
 * through underWay, and stopAll empties it. band places the mobs for both raids and reprisals.
 */
package xyz.fennerix.villagers.burh;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import xyz.fennerix.villagers.AurenVillagers;

/**
 * Brigand raids. A raid is rolled by {@link Turns}; here it is fought. The
 * brigands are marked with a tag naming the burh they came against.
 *
 * Repelling them builds standing with every house that had someone near the
 * burh, more with those who killed brigands themselves. Letting the raid run
 * too long sacks the burh and empties its stores.
 */
public final class Raids {

    private Raids() {}

    /** Per-burh live raid state, in memory. */
    private static final class Live {
        /** System-time ms the raid began; raids run in wall-clock minutes. */
        long started;
        /** Brigands that came. */
        int raiders;
        /** Per-house brigand kills, collected for crediting at the end. */
        final Map<String, Integer> kills = new HashMap<>();
        /** Bossbar shown to players near the burh. */
        ServerBossEvent bar;
    }
    /**
     * Keyed by burh id. An entry exists exactly while a raid is being fought, so its presence is
     * what stops tick from starting a second raid on the same burh.
     */
    private static final Map<Integer, Live> live = new HashMap<>();

    /**
     * Turns checks this so that a due raid which is being fought is not also treated as unanswered
     * and sacked.
     */
    static boolean underWay(int burh) { return live.containsKey(burh); }

    /** Entry point for the raid and reprisal ticks. */
    public static void tickRaids(ServerLevel level) { tick(level); }

    /**
     * Both the selection in raiders and the prefix parsing in onDeath depend on this form; burh 4
     * gives "auren_raid_4". Changing it means changing the literal in onDeath as well.
     */
    private static String tag(int burh) { return "auren_raid_" + burh; }

    /**
     * Counts only living mobs that carry this burh's tag, inside a box around its position widened
     * by 160 horizontally and 320 vertically. Brigands that stray beyond the box stop counting,
     * and that can end the raid as repelled.
     */
    private static List<Mob> raiders(ServerLevel level, Burhs.Burh b, String tag) {
        return level.m_6443_(Mob.class,
            new AABB(b.pos()).m_82377_(160, 320, 160),
            m -> m.m_6084_() && m.m_19880_().contains(tag));
    }

    /**
     * Starting comes first, so a raid begun on this tick is already handled by the loop below on
     * the same tick.
     */
    static void tick(ServerLevel level) {
        if (!BurhConfig.RAIDS.get()) return;
        Burhs roll = Burhs.get(level);
        long today = Burhs.today();

        for (Burhs.Burh b : roll.all()) {
            // A raidDueDay below zero means no raid is due.
            if (b.raidDueDay < 0 || live.containsKey(b.id)) continue;
            if (level.m_46791_() == Difficulty.PEACEFUL) continue;
            // Someone has to be close enough to know a raid is happening.
            if (level.m_6443_(ServerPlayer.class,
                    new AABB(b.pos()).m_82377_(96, 64, 96), p -> !p.m_5833_())
                .isEmpty()) continue;
            // If start places nobody, nothing enters live and the raid stays due. It is retried on
            // later ticks, and Turns sacks the burh on a later day if it is still unfought.
            start(level, roll, b);
        }

        // An explicit iterator lets finished raids be removed while the map is walked.
        for (var it = live.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Burhs.Burh b = roll.byId(e.getKey());
            Live l = e.getValue();
            // If the burh no longer exists, the raid is dropped together with its bar.
            if (b == null) { l.bar.m_7706_(); it.remove(); continue; }
            // While the burh's chunk is unloaded its brigands cannot be counted, so the raid waits.
            if (!level.m_46805_(b.pos())) continue;
            // The count in left drives both the bossbar and the end check. With 6 brigands at the
            // start and 2 left, the bar reads 2/6, about 0.33; it is clamped to 0..1, and the
            // divisor is at least 1.
            List<Mob> left = raiders(level, b, tag(b.id));
            List<ServerPlayer> near = level.m_6443_(ServerPlayer.class,
                new AABB(b.pos()).m_82377_(96, 64, 96), p -> !p.m_5833_());

            // Bossbar: how much of the band still stands, shown to those close.
            l.bar.m_142711_(Math.max(0f, Math.min(1f, left.size() / (float) Math.max(1, l.raiders))));
            for (ServerPlayer p : near) l.bar.m_6543_(p);
            // Players who have left the range lose the bar. The player set is copied first because
            // it is changed while the loop runs.
            for (ServerPlayer p : List.copyOf(l.bar.m_8324_())) if (!near.contains(p)) l.bar.m_6539_(p);

            if (left.isEmpty()) {
                // Repelled.
                b.raidDueDay = -1;
                // Stores are capped at 100, so a burh at 97 ends at 100.
                b.stores = Math.min(100, b.stores + 5);
                // Credit: everyone who stood with the burh, more for those who killed.
                Map<String, Integer> credit = new HashMap<>(l.kills);
                // Nearby players add their house with zero kills, so simply standing near still
                // earns the base credit. Houses that only appear in kills are credited even if
                // none of their members are still near.
                for (ServerPlayer p : near) credit.merge(Burhs.houseOf(p), 0, Integer::sum);
                credit.remove("");
                // Each house gains 15, plus 2 per kill with that bonus capped at 10. So 3 kills
                // give 21, and 5 or more give 25.
                credit.forEach((house, kills) -> b.shift(house, 15 + Math.min(10, kills * 2)));
                b.note(today, "repelled", "Brigands came against " + b.name
                    + " and were broken." + (credit.isEmpty() ? "" : " The burh remembers who stood with it."));
                for (ServerPlayer p : near) p.m_213846_(
                    Component.m_237113_("The brigands are broken. " + b.name + " will remember this."));
                l.bar.m_7706_(); it.remove();
                roll.m_77762_();
                continue;
            }
            // Has it run long?
            long ms = System.currentTimeMillis() - l.started;
            // A setting of 10 minutes means 600000 ms.
            if (ms > BurhConfig.RAID_MINUTES.get() * 60_000L) {
                for (Mob m : left) m.m_146870_();
                b.raidDueDay = -1;
                // Stores drop by 30 but never go below 0.
                b.stores = Math.max(0, b.stores - 30);
                // Sacked through tomorrow: no store growth, raids or reprisals until then.
                b.sackedUntilDay = today + 1;
                b.tithe = 0;
                b.note(today, "sacked", "Brigands fell on " + b.name + " and carried off its stores.");
                for (ServerPlayer p : near) p.m_213846_(
                    Component.m_237113_("The brigands have what they came for. " + b.name + " is sacked."));
                l.bar.m_7706_(); it.remove();
                roll.m_77762_();
            }
        }

        // Reprisals: those the burh holds its enemies.
        if (BurhConfig.REPRISALS.get() && level.m_46791_() != Difficulty.PEACEFUL) {
            reprisals(level, roll, today);
        }
    }

    /**
     * Bring the brigands up. Returns the number that came; when none came,
     * no raid starts.
     */
    static int start(ServerLevel level, Burhs roll, Burhs.Burh b) {
        // The band grows by one per 15 stores on top of RAIDERS_BASE, and is capped at RAIDERS_MAX
        // but never goes below the base. With base 4 and max 10, stores of 60 give 8 and stores of
        // 100 give 10.
        int want = Math.max(BurhConfig.RAIDERS_BASE.get(),
            Math.min(BurhConfig.RAIDERS_MAX.get(), BurhConfig.RAIDERS_BASE.get() + b.stores / 15));
        String tag = tag(b.id);
        // The band is set in a ring 38 blocks out that converges on the burh itself, and its first
        // member is made captain.
        int came = band(level, b.pos(), want, 38, tag, b.pos(), true);
        // When nobody could be placed, nothing is recorded and the burh's raid stays as it was.
        if (came == 0) return 0;
        Live l = new Live();
        l.started = System.currentTimeMillis();
        l.raiders = came;
        l.bar = new ServerBossEvent(Component.m_237113_("Brigands at " + b.name),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        live.put(b.id, l);
        // A raid started while none was due gets today as its due day.
        if (b.raidDueDay < 0) b.raidDueDay = Burhs.today();
        b.note(Burhs.today(), "raid", "Brigands are at " + b.name + ".");
        roll.m_77762_();
        AurenVillagers.LOG.info("Burhs: {} brigands have come against {} (#{})", came, b.name, b.id);
        return came;
    }

    /**
     * Set a ring of hostiles around a point, converging on {@code target}.
     * Positions come from the heightmap; columns in unloaded chunks are skipped.
     *
     * @return how many actually arrived
     */
    private static int band(ServerLevel level, BlockPos centre, int want,
                            int radius, String tag, BlockPos target, boolean horned) {
        int came = 0;
        // A loose crescent from one direction, as though they rode together.
        double heading = level.f_46441_.m_188500_() * Math.PI * 2;
        for (int i = 0; i < want; i++) {
            double a = heading + (level.f_46441_.m_188500_() - 0.5) * 0.9;
            int wx = centre.m_123341_() + (int) Math.round(Math.cos(a) * (radius + level.f_46441_.m_188503_(8)));
            int wz = centre.m_123343_() + (int) Math.round(Math.sin(a) * (radius + level.f_46441_.m_188503_(8)));
            var col = new BlockPos(wx, 0, wz);
            // Columns that are skipped are not counted, so came can end up short of want or be
            // zero; callers treat zero as nothing happening.
            if (!level.m_46805_(col)) continue;
            BlockPos at = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
            // Every third member (i = 2, 5, 8 and so on) is of the first type named here; the rest
            // are of the second.
            EntityType<?> t = (i % 3 == 2) ? EntityType.f_20493_ : EntityType.f_20513_;
            Mob m = (Mob) t.m_20615_(level);
            // A failed creation skips this member without counting it.
            if (m == null) continue;
            m.m_7678_(at.m_123341_() + 0.5, (double) at.m_123342_(), at.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360f, 0);
            m.m_6518_(level, level.m_6436_(at),
                MobSpawnType.EVENT, null, null);
            // The captain is the first member actually placed, not index 0, because earlier
            // columns may have been skipped.
            if (horned && came == 0) {
                // The first of a raiding band is marked as its captain.
                m.m_8061_(EquipmentSlot.HEAD, Raid.m_37779_());
                m.m_21409_(EquipmentSlot.HEAD, 0f);
            }
            m.m_21530_();
            // This tag is how raiders and onDeath recognise members of the band.
            m.m_20049_(tag);
            level.m_7967_(m);
            // Each member is given its goal only after it has been added to the level.
            m.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
            came++;
        }
        return came;
    }

    // ── Reprisals ───────────────────────────────────────────────

    private static void reprisals(ServerLevel level, Burhs roll, long today) {
        for (ServerPlayer p : level.m_6907_()) {
            // Players excluded by either check are never targeted.
            if (p.m_5833_() || p.m_7500_()) continue;
            String house = Burhs.houseOf(p);
            if (house.isEmpty()) continue;
            // Only the nearest burh within reach sends men.
            Burhs.Burh b = roll.nearest(p.m_20185_(), p.m_20189_(), 220);
            if (b == null) continue;
            if (b.reprisalDay == today) continue;            // one reprisal a day per burh
            // Only a standing of -50 or lower draws men; -49 does not.
            if (b.standingOf(house) > -50) continue;
            if (today <= b.sackedUntilDay) continue;
            // The band is 3 plus one per 6 population, capped at 6, so a population of 12 gives 5.
            // It appears 22 blocks out, converges on the player and has no captain. Its tag has a
            // different prefix, so raiders and onDeath never count these men.
            int came = band(level, p.m_20183_(),
                3 + Math.min(3, b.population / 6), 22,
                "auren_reprisal_" + b.id, p.m_20183_(), false);
            if (came == 0) continue;   // nobody could be placed

            // The day is recorded only after someone was placed, so a failed attempt is tried
            // again on a later tick.
            b.reprisalDay = today;
            b.note(today, "reprisal", b.name + " sent men after those it holds its enemies.");
            p.m_213846_(Component.m_237113_("Men of " + b.name + " have come for you."));
            roll.m_77762_();
        }
    }

    // ── Deaths ──────────────────────────────────────────────────

    public static void onDeath(LivingDeathEvent event) {
        if (!BurhConfig.ENABLED.get()) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        // Only deaths whose source resolves to a player count for anything here.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        LivingEntity dead = event.getEntity();
        String house = Burhs.houseOf(killer);

        // Brigand kills count toward the killer's house in the raid's credit.
        for (String t : dead.m_19880_()) {
            // A raid tag names its burh. A kill counts only while that burh's raid is live and the
            // killer has a house.
            if (!t.startsWith("auren_raid_")) continue;
            try {
                Live l = live.get(Integer.parseInt(t.substring("auren_raid_".length())));
                if (l != null && !house.isEmpty()) l.kills.merge(house, 1, Integer::sum);
            } catch (NumberFormatException ignored) {}
        }

        // Killing a villager costs standing with the nearest burh.
        if (dead instanceof Villager) {
            Burhs roll = Burhs.get(level);
            // Only a burh within 80 blocks of the dead villager is affected.
            Burhs.Burh b = roll.nearest(dead.m_20185_(), dead.m_20189_(), 80);
            if (b == null) return;
            b.shift(house, -25);
            b.note(Burhs.today(), "blood", "Blood was spilled in " + b.name + " by one who came as a guest.");
            // Blood spilled by the sworn house can break the oath.
            if (!house.isEmpty() && house.equals(b.sworn) && b.standingOf(house) < 30) {
                b.sworn = "";
                b.note(Burhs.today(), "oath", b.name + " has thrown off its oath.");
            }
            killer.m_213846_(Component.m_237113_(b.name + " will not forget that."));
            roll.m_77762_();
        }
    }

    /** On stop. */
    public static void stopAll() {
        // Each bar is ended the way a finished raid's bar is, then all live state is dropped. The
        // due days stay on the burhs, so the same raids can start again.
        for (Live l : live.values()) l.bar.m_7706_();
        live.clear();
    }
}
