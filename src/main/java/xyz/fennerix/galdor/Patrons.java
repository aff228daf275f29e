/*
 * Runs a per-player patron path stored on the Soul. Tending acts (planting crops, sleeping under
 * open sky, standing in a storm, laying a tagged item on a grave marker) feed act(), which counts
 * resonance per god and makes the first god to reach its threshold the patron. Waking moves
 * RESONANCE to SIGN, and offerings at the patron's shrine move TRIAL to MARKING and MARKING to
 * AWAKENING, after which use() lets the god's abilities be invoked. use() runs a chain of gates
 * (bound weapon, lent blessing, binding, geas, step, standing, exhaustion, cooldown, Mana) and
 * then hands off to perform() for a named ability or to generic() as the fallback. Cooldowns and
 * storm timers live in static maps keyed by player UUID until forget() clears them.
 */
package xyz.fennerix.galdor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.auren.soul.Souls.Soul;
import xyz.fennerix.galdor.gods.Risen;

/**
 * Patron paths: tending acts draw a god's notice, the sign arrives on
 * waking, offerings at the god's shrine carry the follower through the
 * marking to the awakening, after which the god's abilities can be invoked.
 * Standing gates the stronger abilities; breaches lower it.
 */
public final class Patrons {

    /* Patron path steps, stored on the Soul as patronStep (0 = no patron). */
    public static final int RESONANCE = 1, SIGN = 2, TRIAL = 3, MARKING = 4, AWAKENING = 5;

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private Patrons()
    {
    }

    private static boolean on()
    {
        // act, onWake, tick, onUseBlock, atShrine and use all return early when this is false, so
        // both the config switch and Data.sound() must be true; breach, renounce and forget never
        // consult it.
        return GaldorConfig.PATRONS.get() && Data.sound();
    }

    /* Per-player ability cooldowns (game time at which each ability is ready)
       and the game time of each player's last storm act. */
    private static final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Both maps are static and keyed by UUID, so a player's entries stay after they stop playing
     * until forget() removes them.
     */
    private static final Map<UUID, Long> lastStormAct = new HashMap<>();

    /**
     * Credit a tending act. Every god whose resonance it is gains a count,
     * unless the player already follows another god; the first god whose
     * count reaches its threshold becomes the patron.
     */
    public static void act(ServerPlayer p, String act)
    {
        if (!on()) {
            return;
        }
        Soul s = Souls.of(p);
        if (s == null) {
            return;
        }
        // Several gods may share one resonance. Once the first of them sets s.patron in this loop,
        // the check below skips the rest, so a single act can make at most one god the patron.
        for (Data.God god : Data.gods.values()) {
            if (!act.equals(god.resonance)) {
                continue;
            }
            if (!s.patron.isEmpty() && !s.patron.equals(god.id)) {
                continue; // already bonded to another path
            }
            // The count is stored in the Soul's extra tag under "res:" plus the god id. renounce
            // removes the key built the same way, so the two must stay identical.
            String key = "res:" + god.id;
            // The count is raised before the threshold test, so with signAt 3 the third qualifying
            // act makes the god the patron.
            int count = s.more.m_128451_(key) + 1;
            s.more.m_128405_(key, count);
            // Only an unbonded player can gain a patron. After bonding, the count keeps rising for
            // that god, and once the player is at AWAKENING every tenth act (count 10, 20, 30 and
            // so on) adds one standing, capped at 100; tenths reached before awakening earn
            // nothing.
            if (s.patron.isEmpty() && count >= god.signAt) {
                s.patron = god.id;
                s.patronStep = RESONANCE;
                AurenGaldor.LOG.info("Auren Galdor: {} has {}'s notice", p.m_36316_().getName(), god.name);
            }
            else if (s.patron.equals(god.id) && s.patronStep >= AWAKENING &&
                     count % 10 == 0) {
                // Sustained tending raises standing slowly.
                s.patronStanding = Math.min(100, s.patronStanding + 1);
            }
            // Saved once for every god the act matched, even when only the count changed.
            Souls.changed(p);
        }
    }

    /** Breach: lowers standing with the patron, down to -100. */
    public static void breach(ServerPlayer p, int by)
    {
        Soul s = Souls.of(p);
        // A player without a patron is unaffected, so breaches made before bonding are never
        // recorded.
        if (s == null || s.patron.isEmpty()) {
            return;
        }
        // Because of Math.abs a negative argument still lowers standing. For example, standing 10
        // with by -15 becomes -5, and the floor keeps any result at -100 or above.
        s.patronStanding = Math.max(-100, s.patronStanding - Math.abs(by));
        Souls.changed(p);
    }

    /** Renounce: the bond ends, its resonance count, step and standing clear. */
    public static void renounce(ServerPlayer p)
    {
        Soul s = Souls.of(p);
        if (s == null || s.patron.isEmpty()) {
            return;
        }
        // Only the current patron's count is removed. Counts toward other gods stay in the tag, so
        // later acts for another god resume from their old totals.
        s.more.m_128473_("res:" + s.patron);
        s.patron = "";
        s.patronStep = 0;
        s.patronStanding = 0;
        Souls.changed(p);
        Souls.show(p);
    }

    /* Planting a crop is a tending act. */
    public static void onPlace(BlockEvent.EntityPlaceEvent e)
    {
        // Only server players placing a CropBlock count; placements by other entities are ignored.
        if (e.getEntity() instanceof ServerPlayer p &&
            e.getPlacedBlock().m_60734_() instanceof CropBlock) {
            act(p, "crop_planted");
        }
    }

    /** sleep_open_sky when the sky is open above the sleeper, then the Sign
        arrives at waking, in chat. */
    public static void onWake(PlayerWakeUpEvent e)
    {
        // A wake flagged as immediate earns nothing: no open-sky act and no sign.
        if (!(e.getEntity() instanceof ServerPlayer p) || !on() || e.wakeImmediately()) {
            return;
        }
        // The open-sky act runs before the step check, so an act that completes the resonance can
        // deliver the sign on this same waking.
        if (p.m_9236_().m_45527_(p.m_20183_().m_7494_())) {
            act(p, "sleep_open_sky");
        }
        Soul s = Souls.of(p);
        // Only RESONANCE advances here; a player already past the sign gets nothing more from
        // waking.
        if (s != null && s.patronStep == RESONANCE) {
            Data.God god = Data.gods.get(s.patron);
            // If the stored patron id no longer names a known god, the step stays at RESONANCE.
            if (god != null) {
                s.patronStep = SIGN;
                Souls.changed(p);
                p.m_213846_(Component.m_237110_("auren_galdor.sign", god.symbol, god.animal)
                    .m_130944_(ChatFormatting.ITALIC, ChatFormatting.DARK_AQUA));
            }
        }
    }

    /** stood_in_storm under open sky, at most once every 12000 ticks. */
    public static void tick(ServerPlayer p)
    {
        if (!on()) {
            return;
        }
        // Game time in ticks; both the storm interval and the mark's timing use this value.
        long now = p.m_9236_().m_46467_();
        // The default of -12000 lets a player with no record pass on the first check at any
        // non-negative time. For example, now 500 gives 500 + 12000 = 12500, which is not below
        // 12000.
        if (now - lastStormAct.getOrDefault(p.m_20148_(), -12000L) < 12000L) {
            // still within the last storm act's interval
        }
        else if (p.m_9236_().m_45527_(p.m_20183_()) && Bridge.stormStage(p, 96.0) >= 2) {
            // The time is recorded only when the act fires, so the 12000-tick interval counts from
            // the last credited storm, not from the last check.
            lastStormAct.put(p.m_20148_(), now);
            act(p, "stood_in_storm");
        }

        /* From the marking on, the patron's particle shows above the player. */
        Soul s = Souls.of(p);
        // Shown on every pass (each ten seconds), whether or not the storm branch fired.
        if (s != null && s.patronStep >= MARKING) {
            mark(p, s.patron);
        }
    }

    /** grave_tended: a tagged item laid on a grave marker. */
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e)
    {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on()) {
            return;
        }
        // The block is recognised by its registry name, so any block registered as
        // auren:grave_marker qualifies whatever its class.
        ResourceLocation id =
            ForgeRegistries.BLOCKS.getKey(e.getLevel().m_8055_(e.getPos()).m_60734_());
        if (id == null || !id.toString().equals("auren:grave_marker")) {
            return;
        }
        // The held item must carry the tag.
        if (!e.getItemStack().m_204117_(net.minecraft.tags.ItemTags.f_13145_)) {
            return;
        }
        Soul s = Souls.of(p);
        if (s == null) {
            return;
        }
        // The world day number comes from day time divided by 24000; for example, a day time of
        // 50000 gives day 2.
        long day = p.m_9236_().m_46468_() / 24000L;
        // The stored day must both exist and equal today to refuse, so a player with no record is
        // never turned away.
        if (s.more.m_128454_("grave_day") == day && s.more.m_128441_("grave_day")) {
            return; // once per world day
        }
        // The day is recorded and one item consumed before the act is credited; the act itself
        // then goes through act() as usual.
        s.more.m_128356_("grave_day", day);
        e.getItemStack().m_41774_(1);
        Arts.burst(p.m_284548_(), Vec3.m_82512_(e.getPos()).m_82520_(0, 0.6, 0),
            net.minecraft.core.particles.ParticleTypes.f_123746_, 6);
        act(p, "grave_tended");
    }

    /* ------------------------------------------------------------------ */
    /* Shrine interaction                                                  */
    /* ------------------------------------------------------------------ */

    /** God numbering for the blockstate: 1-based in Data.gods order, 0 if unknown. */
    static int indexOf(String god)
    {
        // This must walk Data.gods in the same order as byIndex, so that a number written into a
        // shrine's state resolves back to the same god. For example, the third god gets 3, while
        // an unknown id gets 0, the value an unclaimed shrine carries.
        int i = 1;
        for (String id : Data.gods.keySet()) {
            if (id.equals(god)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Nullable
    static Data.God byIndex(int index)
    {
        // The inverse of indexOf: 0, negative numbers and numbers past the last god all return
        // null.
        int i = 1;
        for (Data.God g : Data.gods.values()) {
            if (i == index) {
                return g;
            }
            i++;
        }
        return null;
    }

    /**
     * Shrine use-with-item. Unclaimed: a god's offering claims it.
     * Claimed: offerings advance the patron's path or count as the tithe.
     * Returns whether something happened.
     */
    static boolean atShrine(ServerPlayer p, BlockPos pos, BlockState st, ItemStack held)
    {
        /* Any use with an item counts as tending the shrine. */
        if (!held.m_41619_()) {
            // Shrine tending is reported before the on() check, so it happens for any non-empty
            // held stack even when patrons are disabled.
            Risen.tended(p, pos);
        }
        if (!on()) {
            return false;
        }
        // This may be null; every comparison below guards against that, so an unregistered item
        // never counts as an offering.
        ResourceLocation heldId = ForgeRegistries.ITEMS.getKey(held.m_41720_());
        // 0 means unclaimed; any other value is a 1-based index produced by indexOf.
        int gi = st.m_61143_(ShrineBlock.GOD);

        if (gi == 0) {
            // Unclaimed: the first matching god's offering claims it.
            for (Data.God g : Data.gods.values()) {
                // The loop stops at the first god, in map order, whose offering string equals the
                // held item's registry name. Gods past the 24th can never claim a shrine, because
                // of the index test.
                if (heldId != null && heldId.toString().equals(g.offering) &&
                    indexOf(g.id) <= 24) {
                    held.m_41774_(1);
                    // Claiming writes the god's index into the block state and needs no patron
                    // bond; any player holding the offering can claim.
                    p.m_9236_().m_46597_(pos, st.m_61124_(ShrineBlock.GOD, indexOf(g.id)));
                    Arts.burst(p.m_284548_(), Vec3.m_82512_(pos).m_82520_(0, 0.8, 0),
                        net.minecraft.core.particles.ParticleTypes.f_123810_, 12);
                    return true;
                }
            }
            return false;
        }

        // Null if the stored number no longer names a god, in which case the use does nothing.
        Data.God god = byIndex(gi);
        Soul s = Souls.of(p);
        if (god == null || s == null) {
            return false;
        }
        boolean offering = heldId != null && heldId.toString().equals(god.offering);

        // Not this player's patron: the offering is still accepted, nothing more.
        if (!s.patron.equals(god.id)) {
            // A non-follower's offering uses one item and shows a smaller burst, but changes no
            // Soul data.
            if (offering) {
                held.m_41774_(1);
                Arts.burst(p.m_284548_(), Vec3.m_82512_(pos).m_82520_(0, 0.8, 0),
                    net.minecraft.core.particles.ParticleTypes.f_123810_, 4);
                return true;
            }
            return false;
        }

        // The follower's steps at the shrine of their own patron.
        if (s.patronStep == TRIAL && offering) {
            held.m_41774_(1);
            s.patronStep = MARKING;
            Souls.changed(p);
            Souls.show(p);
            p.m_213846_(Component.m_237110_("auren_galdor.marking", god.name)
                .m_130944_(ChatFormatting.ITALIC, ChatFormatting.DARK_AQUA));
            Arts.burst(p.m_284548_(), p.m_20182_().m_82520_(0, 1, 0),
                particle(god.id), 40);
            return true;
        }
        if (s.patronStep == MARKING && offering) {
            held.m_41774_(1);
            // AWAKENING is the step use() requires before any patron ability is allowed.
            s.patronStep = AWAKENING;
            Souls.changed(p);
            p.m_213846_(Component.m_237110_("auren_galdor.patron_awakening",
                god.abilities.get(0).name).m_130944_(ChatFormatting.ITALIC, ChatFormatting.DARK_AQUA));
            Arts.sound(p, net.minecraft.sounds.SoundEvents.f_11736_, 1.2f);
            return true;
        }
        if (s.patronStep >= AWAKENING && offering) {
            // The tithe: once a day it counts toward standing.
            long day = p.m_9236_().m_46468_() / 24000L;
            // The tithe adds at most one standing per world day, capped at 100. A second offering
            // on the same day, for example day 4 when 4 is already stored, still uses an item and
            // shows particles but earns no standing.
            if (!s.more.m_128441_("offer_day") || s.more.m_128454_("offer_day") != day) {
                s.more.m_128356_("offer_day", day);
                s.patronStanding = Math.min(100, s.patronStanding + 1);
                Souls.changed(p);
            }
            // The item is consumed whether or not the tithe counted today.
            held.m_41774_(1);
            Arts.burst(p.m_284548_(), Vec3.m_82512_(pos).m_82520_(0, 0.8, 0),
                particle(god.id), 8);
            return true;
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /* Invocation                                                          */
    /* ------------------------------------------------------------------ */

    private static boolean nearShrine(ServerPlayer p, String god)
    {
        // An unknown god gives 0, the same number an unclaimed shrine carries.
        int want = indexOf(god);
        // One mutable position is reused for every probe instead of allocating a new position per
        // block.
        net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
        net.minecraft.core.BlockPos c = p.m_20183_();
        // Scans 17 by 17 by 7, or 2023, positions around the player and returns at the first
        // matching shrine. This search runs on every cast that reaches the power step.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    at.m_122178_(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                    BlockState st = p.m_9236_().m_8055_(at);
                    if (st.m_60734_() instanceof ShrineBlock &&
                        st.m_61143_(ShrineBlock.GOD) == want) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Invoke a patron ability: 3 and 4 are the god's abilities, 5 the
     * ultimate. Standing gates abilities 4 and 5; each has a cooldown and
     * a Mana cost.
     */
    public static void use(ServerPlayer p, int which)
    {
        // Spectators and dead players cannot invoke anything.
        if (!on() || p.m_5833_() || !p.m_6084_()) {
            return;
        }
        // s may be null; the bound-weapon path below does not use it.
        Soul s = Souls.of(p);
        // A bound weapon's god grants its ultimate regardless of the path.
        String bound = xyz.fennerix.galdor.gods.Binding.holds(p);
        // A bound weapon answers only the ultimate slot. It returns before the Mana, standing,
        // cooldown and exhaustion checks, so none of those apply to it.
        if (which == AWAKENING && !bound.isEmpty() && Data.gods.containsKey(bound)) {
            Data.God g = Data.gods.get(bound);
            // A false result means perform() has no named effect for this id, so generic() casts
            // by the god's affinity at power 1 as an ultimate.
            if (!perform(p, g.ultimate.id, 1f)) {
                generic(p, g, g.ultimate, 1f, true);
            }
            return;
        }
        Data.God god = s == null ? null : Data.gods.get(s.patron);

        /* A lent blessing casts the lending god's first ability at its
           ordinary cost while it lasts, unless a sworn patron takes the slot. */
        if (which == TRIAL && s != null && s.more.m_128454_("blessUntil") > p.m_9236_().m_46467_() &&
            (god == null || s.patronStep < AWAKENING)) {
            // blessAbility holds a god id and an ability id joined by a colon. A value without
            // exactly one colon gives a null lent god, and the slot then does nothing.
            String[] parts = s.more.m_128461_("blessAbility").split(":");
            Data.God lent = parts.length == 2 ? Data.gods.get(parts[0]) : null;
            // Mana is charged at the lent god's first ability cost even when parts[1] names a
            // different ability. No cooldown is set, so the blessing can be cast as often as Mana
            // allows.
            if (lent != null && !lent.abilities.isEmpty() &&
                Mana.spend(p, lent.abilities.get(0).cost)) {
                if (!perform(p, parts[1], 1f)) {
                    generic(p, lent, lent.abilities.get(0), 1f, false);
                }
            }
            // During a blessing, slot 3 always ends here, even when the lent god was not found or
            // Mana ran short.
            return;
        }

        /* A binding can silence the patron. */
        if (god != null && xyz.fennerix.galdor.gods.Binding.suspended(p, god.id)) {
            p.m_5661_(Component.m_237110_("galdor.otherworld.silent_bound", god.name)
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        /* A broken geas silences the patron as well. */
        if (god != null && xyz.fennerix.galdor.gods.Ladder.geasBroken(p)) {
            p.m_5661_(Component.m_237115_("galdor.otherworld.geas_broken")
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // s cannot be null here when god is non-null, because god is only looked up when s exists.
        if (god == null || s.patronStep < AWAKENING) {
            // No awakened patron: the god stays silent.
            p.m_5661_(Component.m_237115_("auren_galdor.art.silent").m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Slot 3 takes the first listed ability, slot 4 the second and slot 5 the ultimate. A god
        // with a single ability leaves slot 4 null, and the call returns without a message.
        Data.Ability a = which == AWAKENING ? god.ultimate
                       : (which - 3 < god.abilities.size() ? god.abilities.get(which - 3) : null);
        if (a == null) {
            return;
        }

        // Standing gates: too low withholds, not yet high enough stays silent.
        boolean withheld = (which == AWAKENING && s.patronStanding < 0) || (which == 4 && s.patronStanding < -50);
        // Slot 3 has no standing gate. Slot 4 is withheld below -50 and silent from -50 to 19; the
        // ultimate is withheld below 0 and silent from 0 to 49. For example, standing -30 on slot
        // 4 is silent, -60 is withheld, and 30 on the ultimate is silent.
        boolean unearned = (which == 4 && s.patronStanding < 20 && !withheld) || (which == AWAKENING && s.patronStanding < 50 && !withheld);
        if (withheld || unearned) {
            p.m_5661_(Component.m_237110_(withheld ? "auren_galdor.patron.withheld" : "auren_galdor.art.silent",
                god.name).m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Both the effect and a stored deadline still in the future are required, so the same
        // effect from another source does not block, and neither does an expired deadline. This
        // gate applies to every patron slot, not only the ultimate.
        if (p.m_21023_(MobEffects.f_19613_) &&
            p.getPersistentData().m_128454_("auren_galdor_exhausted") > p.m_9236_().m_46467_()) {
            p.m_5661_(Component.m_237115_("auren_galdor.patron.exhausted")
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        long now = p.m_9236_().m_46467_();
        // The per-player map is created on the first cast; keys are ability ids and values are the
        // tick at which each ability is ready again.
        Map<String, Long> mine = cooldowns.computeIfAbsent(p.m_20148_(), k -> new HashMap<>());
        // The cooldown is checked before Mana, so a refusal here costs nothing.
        if (mine.getOrDefault(a.id, 0L) > now) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.spent").m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        int cost = a.cost;
        // Mana is spent only once every gate has passed, and a failed spend sets no cooldown.
        if (!Mana.spend(p, cost)) {
            p.m_5661_(Component.m_237115_("auren_galdor.art.dry").m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // A nearby shrine of the god and the god's domain raise the power.
        float power = (nearShrine(p, god.id) ? GaldorConfig.SHRINE_BOOST.get().floatValue() : 1f)
            * xyz.fennerix.galdor.gods.Ladder.domain(p, god);
        // Power is SHRINE_BOOST when a shrine claimed by this god lies near, otherwise 1,
        // multiplied by Ladder.domain. For example, a boost of 1.5 and a domain of 1.2 give 1.8,
        // which perform() and generic() use to scale damage, radius and duration.
        if (!perform(p, a.id, power)) {
            generic(p, god, a, power, which == AWAKENING);
        }
        // The cooldown counts in seconds and is turned into ticks; for example, 30 makes the
        // ability ready at now + 600. It is set after casting, whichever path handled the cast.
        mine.put(a.id, now + a.cooldown * 20L);

        // The ultimate leaves weakness and mining fatigue behind, unless
        // the player has godsblood.
        if (which == AWAKENING) {
            // A setting of 0 or less turns the aftermath off entirely.
            int secs = GaldorConfig.EXHAUST_SECONDS.get();
            if (secs > 0 && !xyz.fennerix.galdor.gods.Ladder.godsblood(p)) {
                int t = secs * 20;
                p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, t, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, t, 0));
                // Stores the deadline that the exhaustion gate above compares with. For example,
                // 30 seconds cast at tick 1000 blocks every patron slot until tick 1600, as long
                // as the effect is present.
                p.getPersistentData().m_128356_("auren_galdor_exhausted", now + t);
            }
        }
    }

    /** Clears the player's cooldowns and storm timer. */
    public static void forget(ServerPlayer p)
    {
        // Without this call the static maps keep an entry for every player who has cast or been
        // credited a storm act.
        cooldowns.remove(p.m_20148_());
        lastStormAct.remove(p.m_20148_());
    }

    private static List<LivingEntity> foes(ServerPlayer p, Vec3 at, double r)
    {
        // The search box is a cube of half-width r around the point, so its corners reach about
        // 1.7 times r. A mob counts as a foe when it is an Enemy or is currently targeting the
        // caster.
        return p.m_9236_().m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(r),
            e -> e != p && e.m_6084_() && (e instanceof Enemy || (e instanceof Mob m && m.m_5448_() == p)));
    }

    private static List<Player> allies(ServerPlayer p, Vec3 at, double r)
    {
        // The caster is not excluded, so every ally effect also lands on the caster; the result is
        // copied into a new list.
        return new ArrayList<>(p.m_9236_().m_6443_(Player.class,
            new AABB(at, at).m_82400_(r), e -> e.m_6084_() && !e.m_5833_()));
    }

    private static void visualBolt(ServerLevel level, Vec3 at)
    {
        net.minecraft.world.entity.LightningBolt bolt =
            net.minecraft.world.entity.EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return;
        }
        bolt.m_20219_(at);
        bolt.m_20874_(true); // visual only
        level.m_7967_(bolt);
    }

    /** Perform a NAMED ability. @return whether a bespoke one exists. */
    private static boolean perform(ServerPlayer p, String id, float power)
    {
        ServerLevel level = p.m_284548_();
        Vec3 here = p.m_20182_();
        // For example, power 1 gives 20 ticks and power 1.5 gives 30, so 10 * dur at power 1.5 is
        // 300 ticks.
        int dur = Math.round(20f * power); // one second of effect, scaled by power
        switch (id) {
            case "unveiling" -> { // strips invisibility nearby and makes everyone glow
                // The radius is 24 * power, and every living entity in it is affected, players and
                // allies included, not only foes.
                for (LivingEntity e : level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(24f * power),
                    x -> x != p)) {
                    e.m_21195_(MobEffects.f_19609_);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10 * dur, 0, true, false));
                }
                Arts.burst(level, here.m_82520_(0, 1.5, 0), ParticleTypes.f_123810_, 40);
            }
            case "sun_lance" -> { // a line of light along the look; undead take more and all burn
                Vec3 eye = p.m_146892_();
                Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(24));
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    new AABB(eye, end).m_82400_(1.0), x -> x != p && x.m_6084_())) {
                    Vec3 c = e.m_20191_().m_82399_();
                    Vec3 ab = end.m_82546_(eye);
                    // t is the projection of the entity's centre onto the eye-to-end segment,
                    // clamped to 0..1. For example, a centre 12 blocks ahead and 1 block to the
                    // side gives t 0.5 and a distance of 1, which is within the 1.2 reach.
                    double t = Math.max(0, Math.min(1,
                        c.m_82546_(eye).m_82526_(ab) / ab.m_82556_()));
                    if (c.m_82554_(eye.m_82549_(ab.m_82490_(t))) <= 1.2) {
                        // Damage is 12 or 8 times power, so at power 1.5 it is 18 or 12.
                        e.m_6469_(p.m_269291_().m_269104_(p, p),
                            (e.m_6336_() == net.minecraft.world.entity.MobType.f_21641_ ? 12f : 8f) * power);
                        e.m_20254_(4);
                    }
                }
                Arts.trail(level, eye, end, ParticleTypes.f_123810_);
            }
            case "judgement" -> { // foes around glow, lose invisibility and are struck
                // The radius is 10 * power; damage is 14 * power per foe.
                for (LivingEntity e : foes(p, here, 10f * power)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 300, 0)); // 15s
                    e.m_21195_(MobEffects.f_19609_);
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 14f * power);
                    Arts.trail(level, e.m_20182_().m_82520_(0, 12, 0), e.m_20182_(),
                        ParticleTypes.f_123810_);
                }
                Arts.sound(p, net.minecraft.sounds.SoundEvents.f_11739_, 0.6f);
            }
            case "veil" -> { // invisibility, and mobs targeting the caster lose the target
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 12 * dur, 0, true, false));
                // Any mob within a fixed 24 blocks that targets the caster drops its target; only
                // the invisibility length scales with power.
                for (Mob m : level.m_6443_(Mob.class, p.m_20191_().m_82400_(24), x -> x.m_5448_() == p)) {
                    m.m_6710_(null);
                }
                Arts.burst(level, here.m_82520_(0, 1, 0), ParticleTypes.f_123765_, 20);
            }
            case "false_self" -> { // misdirection, mobs lose their target
                // Only Enemy mobs within 10 * power are affected, not neutral mobs that target the
                // caster.
                for (Mob m : level.m_6443_(Mob.class, p.m_20191_().m_82400_(10f * power),
                    x -> x instanceof Enemy)) {
                    m.m_6710_(null);
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5 * dur, 2));
                }
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 5 * dur, 1));
                Arts.burst(level, here.m_82520_(0, 1, 0), ParticleTypes.f_123796_, 30);
            }
            case "thousandfold_dream" -> { // blinds, slows and weakens foes around
                // The radius is a fixed 12 whatever the power; only the durations scale.
                for (LivingEntity e : foes(p, here, 12)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 12 * dur, 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12 * dur, 3));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 12 * dur, 1));
                    if (e instanceof Mob m) {
                        m.m_6710_(null);
                    }
                }
                for (int i = 0; i < 80; i++) { // particles scattered over the radius
                    // A random angle and a random radius up to 12 per particle, at heights from 1
                    // to 3 above the caster.
                    double a = level.f_46441_.m_188500_() * Math.PI * 2, r = level.f_46441_.m_188500_() * 12;
                    level.m_8767_(ParticleTypes.f_123760_, here.f_82479_ + Math.cos(a) * r,
                        here.f_82480_ + 1 + level.f_46441_.m_188500_() * 2, here.f_82481_ + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                Arts.sound(p, net.minecraft.sounds.SoundEvents.f_11689_.get(), 0.6f);
            }
            case "quicken" -> { // bonemeals crops around the caster, up to 24 * power
                int grown = 0;
                net.minecraft.core.BlockPos c = p.m_20183_();
                for (net.minecraft.core.BlockPos at : net.minecraft.core.BlockPos.m_121940_(
                    c.m_7918_(-4, -1, -4), c.m_7918_(4, 2, 4))) {
                    BlockState st = level.m_8055_(at);
                    // The cap is round(24 * power), for example 24 at power 1 or 36 at power 1.5,
                    // over a 9 by 4 by 9 box from one below to two above the caster. A block must
                    // be both a BonemealableBlock and a CropBlock and report that it can grow.
                    if (grown < Math.round(24 * power)
                        && st.m_60734_() instanceof net.minecraft.world.level.block.BonemealableBlock b
                        && st.m_60734_() instanceof CropBlock && b.m_7370_(level, at, st, false)) {
                        b.m_214148_(level, level.f_46441_, at.m_7949_(), st);
                        level.m_8767_(ParticleTypes.f_123748_, at.m_123341_() + .5, at.m_123342_() + .5,
                            at.m_123343_() + .5, 3, .2, .2, .2, 0);
                        grown++;
                    }
                }
            }
            case "root_snare" -> { // slows and hurts foes five blocks ahead
                // The box is centred five blocks along the look, with a half-width of 4.
                for (LivingEntity e : foes(p, here.m_82549_(p.m_20154_().m_82490_(5)), 4)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5 * dur, 6));
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 2f * power);
                    Arts.burst(level, e.m_20182_(), ParticleTypes.f_123749_, 10);
                }
            }
            case "worldroot" -> { // a ring of raised earth, allies inside heal
                // Two blocks high, radius five, only into replaceable and
                // unoccupied spots the caster may build in.
                net.minecraft.core.BlockPos c = p.m_20183_();
                // 32 points on a radius-5 circle are rounded to whole blocks, so neighbouring
                // angles can land on the same column, and that column is then checked again.
                for (int i = 0; i < 32; i++) {
                    double a = Math.PI * 2 * i / 32;
                    net.minecraft.core.BlockPos at = c.m_7918_(
                        (int) Math.round(Math.cos(a) * 5), 0, (int) Math.round(Math.sin(a) * 5));
                    for (int h = 0; h < 2; h++) {
                        net.minecraft.core.BlockPos up = at.m_6630_(h);
                        // Each block must be replaceable, buildable by the caster and free of
                        // living entities, so no one is sealed inside the ring.
                        if (level.m_8055_(up).m_247087_() && level.m_7966_(p, up)
                            && level.m_45976_(LivingEntity.class,
                                new net.minecraft.world.phys.AABB(up)).isEmpty()) {
                            level.m_46597_(up,
                                xyz.fennerix.galdor.AurenGaldor.RAISED_EARTH.get().m_49966_());
                        }
                    }
                }
                // Allies within 5 blocks, the caster included, heal 10 * power.
                for (Player ally : allies(p, here, 5)) {
                    ally.m_5634_(10f * power);
                    ally.m_7292_(new MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19605_, 10 * dur, 1));
                }
                Arts.sound(p, net.minecraft.sounds.SoundEvents.f_144206_, 0.5f);
            }
            case "wind_dash" -> { // forward dash with a safe landing
                // Speed is 1.6 * power along the look, with the vertical part raised to at least
                // 0.2 so a level or downward look still lifts the player.
                Vec3 v = p.m_20154_().m_82490_(1.6 * power);
                p.m_5997_(v.f_82479_, Math.max(0.2, v.f_82480_), v.f_82481_);
                p.f_19864_ = true;
                p.f_19789_ = 0; // the dash earns its landing
                p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, true, false));
                Arts.burst(level, here.m_82520_(0, .5, 0),
                    net.minecraft.core.particles.ParticleTypes.f_123796_, 12);
            }
            case "bolt" -> { // visual bolt, 9 damage to the nearest target along the look
                Vec3 eye = p.m_146892_();
                Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(24));
                LivingEntity best = null;
                // The box spans from the eye to the point 24 blocks ahead, inflated by 2. The
                // living thing nearest the caster inside it is struck, not the one nearest the
                // look line; with nothing found, the bolt lands harmlessly at the end point.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(eye, end).m_82400_(2.0),
                    x -> x != p && x.m_6084_())) {
                    if (best == null || e.m_20280_(p) < best.m_20280_(p)) {
                        best = e;
                    }
                }
                Vec3 at = best == null ? end : best.m_20182_();
                visualBolt(level, at);
                if (best != null) {
                    best.m_6469_(p.m_269291_().m_269104_(p, p), 9f * power);
                }
            }
            case "heavenbreak" -> { // bolts twelve blocks ahead, foes there are struck and thrown
                Vec3 centre = p.m_146892_().m_82549_(p.m_20154_().m_82490_(12));
                for (int i = 0; i < 5; i++) {
                    // Five visual bolts are scattered around the centre by gaussian offsets scaled
                    // by 4.
                    visualBolt(level, centre.m_82520_(
                        level.f_46441_.m_188583_() * 4, 0, level.f_46441_.m_188583_() * 4));
                }
                for (LivingEntity e : foes(p, centre, 8)) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 12f * power);
                    Vec3 away = e.m_20182_().m_82546_(centre).m_82541_();
                    // Each foe is thrown outward from the centre at 1.5 horizontally, with a fixed
                    // 0.6 upward.
                    e.m_5997_(away.f_82479_ * 1.5, 0.6, away.f_82481_ * 1.5);
                    e.f_19864_ = true;
                }
                Bridge.aim(p, centre.f_82479_, centre.f_82481_, "severe");
            }
            case "water_shield" -> { // absorption and resistance, puts out fire
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 10 * dur, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10 * dur, 0));
                p.m_20095_();
                Arts.burst(level, here.m_82520_(0, 1, 0), ParticleTypes.f_123769_, 40);
            }
            case "turn_aside" -> { // turns back projectiles not fired by the caster
                for (Projectile pr : level.m_6443_(Projectile.class,
                    p.m_20191_().m_82400_(6f * power), x -> x.m_19749_() != p)) {
                    pr.m_20256_(pr.m_20184_().m_82490_(-1));
                    pr.m_5602_(p);
                    pr.f_19864_ = true;
                }
                Arts.burst(level, here.m_82520_(0, 1, 0), ParticleTypes.f_123772_, 30);
            }
            case "returning_current" -> { // pushes foes ahead away, shields allies
                // The look is flattened to horizontal and normalised, so pushes and the particle
                // line stay level whatever the pitch.
                Vec3 look = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
                // Foes in a box five blocks ahead with a half-width of 7 are pushed 2 * power
                // along the look and damaged 6 * power.
                for (LivingEntity e : foes(p, here.m_82549_(look.m_82490_(5)), 7)) {
                    e.m_5997_(look.f_82479_ * 2 * power, 0.5, look.f_82481_ * 2 * power);
                    e.f_19864_ = true;
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 6f * power);
                    e.m_20095_();
                }
                for (Player ally : allies(p, here, 8)) {
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 15 * dur, 2));
                }
                // Ten bursts, one block apart, along the flattened look.
                for (int i = 1; i <= 10; i++) { // the line the water draws
                    Arts.burst(level, here.m_82549_(look.m_82490_(i)).m_82520_(0, .5, 0),
                        net.minecraft.core.particles.ParticleTypes.f_123769_, 20);
                }
                Arts.sound(p, net.minecraft.sounds.SoundEvents.f_12278_, 0.7f);
            }
            case "spirit_sight" -> { // night vision for the caster
                p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 30 * dur, 0, true, false));
                // Undead and invisible entities nearby glow.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(32), x -> x != p && (x.m_6336_()
                        == net.minecraft.world.entity.MobType.f_21641_ || x.m_20145_()))) {
                    // Undead or invisible entities within a fixed 32 blocks glow for 30 * dur.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 30 * dur, 0, true, false));
                }
            }
            case "ward_door" -> { // throws back, weakens and hurts undead
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(8f * power), x -> x.m_6336_()
                        == net.minecraft.world.entity.MobType.f_21641_)) {
                    // The push is directed away from the caster, at 1.2 horizontally and 0.3
                    // upward.
                    Vec3 away = e.m_20182_().m_82546_(here).m_82541_();
                    e.m_5997_(away.f_82479_ * 1.2, 0.3, away.f_82481_ * 1.2);
                    e.f_19864_ = true;
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 15 * dur, 2));
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 6f * power);
                }
                Arts.burst(level, here.m_82520_(0, 1, 0), ParticleTypes.f_123746_, 30);
            }
            case "procession" -> { // shields allies, hurts undead
                // Allies within 10 blocks, the caster included, gain resistance and absorption for
                // 20 * dur.
                for (Player ally : allies(p, here, 10)) {
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20 * dur, 1));
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * dur, 3));
                }
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(10), x -> x.m_6336_()
                        == net.minecraft.world.entity.MobType.f_21641_)) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), 8f * power);
                }
                for (int i = 0; i < 7; i++) { // seven pillars in a ring
                    double a = Math.PI * 2 * i / 7;
                    Arts.trail(level, here.m_82520_(Math.cos(a) * 3, 0, Math.sin(a) * 3),
                        here.m_82520_(Math.cos(a) * 3, 2.2, Math.sin(a) * 3),
                        net.minecraft.core.particles.ParticleTypes.f_123745_);
                }
                // Optional hook into the Blot mod, when it is installed.
                try {
                    // The class and method are looked up by name on every cast. When either is
                    // absent, the ReflectiveOperationException is swallowed; an exception thrown
                    // inside the hook also arrives wrapped as one and is swallowed too.
                    Class.forName("xyz.fennerix.blot.BlotApi").getMethod("procession", ServerPlayer.class).invoke(null, p);
                } catch (ReflectiveOperationException ignore) { }
                Arts.sound(p, net.minecraft.sounds.SoundEvents.f_11700_, 0.6f);
            }
            case "foresight" -> { // foes around glow, the caster gains resistance
                // The radius is a fixed 24; glow and the caster's resistance last 15 * dur.
                for (LivingEntity e : foes(p, here, 24)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 15 * dur, 0, true, false));
                }
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 15 * dur, 0, true, false));
            }
            case "sidestep" -> { // short back-step
                // The step goes opposite the flattened look at 1.2 * power, with a fixed 0.25
                // lift.
                Vec3 back = p.m_20154_().m_82542_(-1, 0, -1).m_82541_().m_82490_(1.2 * power);
                p.m_5997_(back.f_82479_, 0.25, back.f_82481_);
                p.f_19864_ = true;
                p.f_19802_ = 15; // brief invulnerability
                Arts.burst(level, here.m_82520_(0, 1, 0),
                    net.minecraft.core.particles.ParticleTypes.f_123809_, 20);
            }
            case "unwritten_second" -> { // nearby non-players and projectiles all but stop
                // A fixed 8-block radius and a fixed 100 ticks whatever the power; other players
                // are spared.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(8), x -> x != p && !(x instanceof Player))) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 6));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 4));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 4));
                }
                // Every projectile within 8 blocks is stopped, including the caster's own.
                for (Projectile pr : level.m_45976_(Projectile.class, p.m_20191_().m_82400_(8))) {
                    pr.m_20256_(Vec3.f_82478_);
                    pr.f_19864_ = true;
                }
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 2));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 100, 1));
                Arts.burst(level, here.m_82520_(0, 1, 0),
                    net.minecraft.core.particles.ParticleTypes.f_123809_, 120);
                Arts.sound(p, net.minecraft.sounds.SoundEvents.f_11699_, 0.4f);
            }
            default -> {
                // false tells callers that no named effect exists, so they fall back to generic().
                return false;
            }
        }
        return true;
    }

    private static net.minecraft.core.particles.ParticleOptions particle(String god)
    {
        // God ids without their own entry share one default particle; marks, shrine bursts and
        // generic() all draw from this table.
        return switch (god) {
            case "vaelthar" -> ParticleTypes.f_123810_;
            case "othmira" -> ParticleTypes.f_123760_;
            case "thalara" -> ParticleTypes.f_123749_;
            case "kharovel" -> ParticleTypes.f_175830_;
            case "eryndor" -> ParticleTypes.f_123803_;
            case "morveth" -> ParticleTypes.f_123746_;
            case "selythra" -> ParticleTypes.f_123809_;
            default -> ParticleTypes.f_175827_;
        };
    }

    /** The mark: the patron's particle above the head, hidden while invisible or spectating. */
    private static void mark(ServerPlayer p, String god)
    {
        if (p.m_20145_() || p.m_5833_()) {
            return;
        }
        // Emits one particle per call, 2.1 above the feet with a small horizontal jitter; tick()
        // calls this only inside its ten-tick window.
        p.m_284548_().m_8767_(particle(god), p.m_20185_(), p.m_20186_() + 2.1,
            p.m_20189_(), 1, 0.15, 0.05, 0.15, 0);
    }

    /**
     * Generic rite by the god's affinity, for abilities without a bespoke
     * effect. Radius and duration scale with power up to 1.5; the ultimate
     * is wider and lasts longer.
     */
    static void generic(ServerPlayer p, Data.God god, Data.Ability a, float power, boolean ultimate)
    {
        ServerLevel level = p.m_284548_();
        // For example, power 2 on an ultimate gives r = 12 * 1.5 = 18 and ticks = 60 * 20 * 1.5 =
        // 1800; power 1 on an ordinary ability gives r 6 and 400 ticks.
        double r = (ultimate ? 12 : 6) * Math.min(1.5, power);
        int ticks = (int) ((ultimate ? 60 : 20) * 20 * Math.min(1.5, power));
        // Both lists are gathered once before the switch, and the ally list includes the caster.
        List<LivingEntity> near = foes(p, p.m_20182_(), r);
        List<Player> friends = allies(p, p.m_20182_(), r);
        switch (god.affinity) {
            case "Light" -> { // foes glow, night vision, weakness on the ultimate
                near.forEach(e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0)));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, ticks, 0));
                if (ultimate) {
                    near.forEach(e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1)));
                }
            }
            case "Trade" -> { // saturation for allies
                // Trade uses a fixed 40 or 10 ticks rather than the scaled ticks.
                friends.forEach(a2 -> a2.m_7292_(new MobEffectInstance(MobEffects.f_19618_, ultimate ? 40 : 10, 0)));
            }
            case "Wilderness" -> { // speed, strength on the ultimate
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, ultimate ? 2 : 1));
                if (ultimate) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1));
                }
            }
            case "Story" -> { // foes glow
                near.forEach(e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0)));
            }
            case "Healing" -> {
                friends.forEach(ally -> {
                    ally.m_5634_(ultimate ? 16f : 6f);
                    // The heal comes before the clear, and because allies include the caster, the
                    // caster's own effects are cleared as well.
                    ally.m_21219_(); // clears all effects
                });
            }
            case "Love" -> { // heals and regenerates allies
                friends.forEach(ally -> {
                    ally.m_5634_(ultimate ? 12f : 4f);
                    // Regeneration lasts half the scaled ticks, at level 1 on the ultimate and
                    // level 0 otherwise.
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ticks / 2, ultimate ? 1 : 0));
                });
            }
            case "Wind" -> { // throws foes outward
                near.forEach(e -> {
                    Vec3 d = e.m_20182_().m_82546_(p.m_20182_()).m_82541_();
                    // Foes are launched at 3 or 1.5 horizontally, away from the caster, with a
                    // fixed 0.6 upward.
                    e.m_5997_(d.f_82479_ * (ultimate ? 3 : 1.5), 0.6, d.f_82481_ * (ultimate ? 3 : 1.5));
                    e.f_19864_ = true;
                });
                if (ultimate) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, ticks, 0));
                }
            }
            case "Water" -> { // heals allies, water breathing, puts out fire
                friends.forEach(a2 -> {
                    a2.m_5634_(ultimate ? 10f : 3f);
                    a2.m_7292_(new MobEffectInstance(MobEffects.f_19608_, ticks, 0));
                    a2.m_20095_();
                });
            }
            case "Craft" -> { // repairs the held item, haste
                net.minecraft.world.item.ItemStack hand = p.m_21205_();
                if (hand.m_41763_()) {
                    // Integer division with a floor at 0. For example, with max 250 and damage
                    // 200, an ordinary cast repairs 62 to leave 138, while the ultimate sets
                    // damage to 0.
                    hand.m_41721_(Math.max(0, hand.m_41773_() - (ultimate ? hand.m_41776_() : hand.m_41776_() / 4)));
                }
                p.m_7292_(new MobEffectInstance(MobEffects.f_19598_, ticks, ultimate ? 2 : 1));
            }
            // Any affinity not listed above falls here.
            default -> { // absorption
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, ticks, ultimate ? 2 : 0));
            }
        }
        // Emits 80 or 30 particles, spread horizontally by r / 3 so the cloud widens with the
        // radius.
        level.m_8767_(particle(god.id), p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
            ultimate ? 80 : 30, r / 3, 0.6, r / 3, 0.02);
    }
}
