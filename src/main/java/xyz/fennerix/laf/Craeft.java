/*
 * Tracks six per-character skills as experience totals stored in LafData, and turns each total
 * into a level on a square-root curve. Forge event handlers and the per-player tick() call gain()
 * to add experience for labor. They call level() to scale break speed, damage, anvil cost, extra
 * ore drops and the health modifier. level() reads through a per-player cache in seen, and gain()
 * drops that entry after writing, so the next read sees the new total. registerRules() wires the
 * drawing skill into AurenApi's DRAWN and COST hook lists.
 */
package xyz.fennerix.laf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;

import xyz.fennerix.auren.api.AurenApi;

/**
 * Craeft, skill. Six disciplines, climbing to a cap, each bought by the labor you
 * already do, and each making that same labor go better.
 */
public final class Craeft {
    private Craeft() {
    }

    /**
     * gain() checks every call against this list, so a skill name not listed here never earns
     * experience; level() for an unlisted name simply reads 0.
     */
    public static final List<String> SKILLS =
            List.of("mining", "smithing", "fighting", "woodcraft", "seafaring", "drawing");
    /**
     * Caps levelFor(); with the quadratic curve, reaching it takes 2500 times XP_PER_LEVEL_SQUARED
     * experience.
     */
    public static final int MAX_LEVEL = 50;

    /**
     * Every entry point checks this, so turning the config off makes levels read 0 and stops all
     * gains while stored experience stays as it is.
     */
    static boolean on() {
        return LafConfig.CRAEFT.get();
    }

    /** xp -> level. Level = floor(sqrt(xp / k)), capped at MAX_LEVEL. */
    public static int levelFor(double xp) {
        // Example with XP_PER_LEVEL_SQUARED at 10: 4000 xp gives sqrt(400) = 20, so level 20.
        // Level n starts at n*n*k, so each further level costs more; zero xp gives level 0.
        return (int) Math.min(MAX_LEVEL,
                Math.floor(Math.sqrt(xp / LafConfig.XP_PER_LEVEL_SQUARED.get())));
    }

    /**
     * Skill is read often (every blow, every cost), so each player's skill map is
     * cached for up to 20 ticks.
     */
    private record Seen(int tick, Map<String, Double> mine) {
    }

    /**
     * Keyed by the player's m_20148_ value rather than by character id; an entry lives until it
     * ages out, or until gain() or forget() removes it.
     */
    private static final Map<UUID, Seen> seen = new HashMap<>();

    public static int level(ServerPlayer p, String skill) {
        if (!on())
            return 0;
        Seen s = seen.get(p.m_20148_());
        // Refreshes when there is no entry, when 20 or more ticks have passed since the reading,
        // or when the current tick is below the stored one, so a counter that moved backwards
        // never leaves a reading stuck.
        if (s == null || p.f_8924_.m_129921_() - s.tick() >= 20
                || p.f_8924_.m_129921_() < s.tick()) {
            String who = AurenApi.characterId(p);
            // A player with no character id, or a character with no skill data yet, caches an
            // empty map, so every skill reads level 0 until the next refresh.
            var mine = who == null ? null : LafData.get(p.f_8924_).craeft.get(who);
            s = new Seen(p.f_8924_.m_129921_(), mine == null ? Map.of() : mine);
            seen.put(p.m_20148_(), s);
        }
        return levelFor(s.mine().getOrDefault(skill, 0.0));
    }

    /** Drops this player's cached reading; the next read takes a fresh one. */
    static void forget(ServerPlayer p) {
        seen.remove(p.m_20148_());
    }

    /**
     * Hooks returning a multiplier on gained xp. Several compose by multiplying; a
     * negative result counts as zero, and a hook that throws is left out rather than
     * breaking everyone's gains.
     */
    public static final List<BiFunction<ServerPlayer, String, Double>> BONUS =
            new CopyOnWriteArrayList<>();

    /**
     * Lay xp into one discipline of yours, level up with a word in your ear. The one
     * way in for the other mods.
     */
    public static void gain(ServerPlayer p, String skill, double xp) {
        // Non-positive amounts, names outside SKILLS and players for whom m_7500_ or m_5833_ is
        // true earn nothing; this check runs before the bonus hooks, so hooks are never asked
        // about rejected gains.
        if (!on() || xp <= 0 || !SKILLS.contains(skill) || p.m_7500_() || p.m_5833_())
            return;
        // scale by each registered bonus
        for (var f : BONUS)
            try {
                // Example: hooks returning 1.5 and 0.5 turn 4 xp into 3. A hook returning -2 makes
                // the factor 0, so the gain is written as zero and cannot raise a level.
                xp *= Math.max(0, f.apply(p, skill));
            } catch (RuntimeException ignored) {
            }
        String who = AurenApi.characterId(p);
        if (who == null)
            return; // nobody
        LafData data = LafData.get(p.f_8924_);
        // Totals are stored per character id, so one player's different characters keep separate
        // skills.
        var mine = data.craeft.computeIfAbsent(who, k -> new HashMap<>());
        double before = mine.getOrDefault(skill, 0.0);
        double after = before + xp;
        mine.put(skill, after);
        data.m_77762_();
        seen.remove(p.m_20148_()); // this player's cached reading is stale now
        // Comparing levels before and after means a single large gain that jumps several levels
        // announces once, with the final level.
        int was = levelFor(before), now = levelFor(after);
        if (now > was) {
            p.m_213846_(Component.m_237110_("auren_laf.craeft.rose",
                    Component.m_237115_("auren_laf.craeft." + skill), now).m_130940_(ChatFormatting.GOLD));
            p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12275_,
                    SoundSource.PLAYERS, 0.5F, 0.8F);
        }
    }

    // ---- the disciplines, laid by the labor you already do ----

    /** Mining ore gives xp and, above level 25, a chance of a second drop; stone and logs give less. */
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || !on())
            return;
        BlockState st = e.getState();
        if (st.m_204336_(Tags.Blocks.ORES)) {
            gain(p, "mining", 4);
            int lvl = level(p, "mining");
            // The extra-drop chance is (level - 25) percent: at level 30 the 0–99 roll must fall
            // below 5, so 5%, and level 50 gives 25%. gain() has already run and dropped the
            // cache, so this ore's own xp can lift the level used.
            if (lvl > 25 && p.m_217043_().m_188503_(100) < lvl - 25
                    && !p.m_7500_()
                    // silk touch already pays ore for ore
                    && EnchantmentHelper.m_44843_(Enchantments.f_44985_, p.m_21205_()) == 0) {
                Block.m_49881_(st, (ServerLevel) p.m_9236_(), e.getPos(), null, p, p.m_21205_());
            }
        } else if (st.m_204336_(BlockTags.f_144282_) && p.m_21205_().m_41720_() instanceof PickaxeItem) {
            // The f_144282_ branch pays only with a PickaxeItem in hand; the f_13106_ branch,
            // which pays woodcraft, has no tool check.
            gain(p, "mining", 0.5); // a day's stoneworking is a slow lesson
        } else if (st.m_204336_(BlockTags.f_13106_)) {
            gain(p, "woodcraft", 1.5);
        }
    }

    /** Mining and woodcraft quicken the pickaxe and the axe. */
    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on())
            return;
        var st = e.getState();
        // Mining 50 multiplies pickaxe speed on f_144282_ blocks by 1.3, and woodcraft 50
        // multiplies axe speed on f_13106_ blocks by 1.4. Level 0 leaves the speed unchanged, and
        // the factor applies on top of whatever getNewSpeed() already holds.
        if (st.m_204336_(BlockTags.f_144282_) && p.m_21205_().m_41720_() instanceof PickaxeItem)
            e.setNewSpeed(e.getNewSpeed() * (1f + 0.006f * level(p, "mining")));
        else if (st.m_204336_(BlockTags.f_13106_) && p.m_21205_().m_41720_() instanceof AxeItem)
            e.setNewSpeed(e.getNewSpeed() * (1f + 0.008f * level(p, "woodcraft")));
    }

    /** Fighting strengthens the player's own direct blows. */
    public static void onHurt(LivingHurtEvent e) {
        // Both source getters, m_7639_ and m_7640_, must be the same player, which restricts the
        // boost to the player's own direct blows; fighting 50 multiplies damage by 1.2.
        if (e.getSource().m_7639_() instanceof ServerPlayer p && on()
                && e.getSource().m_7640_() == p) {
            e.setAmount(e.getAmount() * (1f + 0.004f * level(p, "fighting")));
        }
    }

    /** Fighting is laid by what you actually hit: the harder the blow lands, the more you learn. */
    public static void onDamage(LivingDamageEvent e) {
        // Only hits on entities implementing Enemy teach fighting; damage to anything else pays
        // nothing.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p) || !on() || !(e.getEntity() instanceof Enemy))
            return;
        // The amount is capped by the target's m_21223_ value, so a 10-point blow on a target at 4
        // yields 4 * 0.4 = 1.6 xp.
        gain(p, "fighting", Math.min(e.getAmount(), e.getEntity().m_21223_()) * 0.4);
    }

    /** Smithing: every tool, weapon and suit of armour off your own hammer. */
    public static void onCrafted(PlayerEvent.ItemCraftedEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !on())
            return;
        // Only a crafted TieredItem or ArmorItem pays; any other crafted result earns nothing.
        if (e.getCrafting().m_41720_() instanceof TieredItem || e.getCrafting().m_41720_() instanceof ArmorItem)
            gain(p, "smithing", 8);
    }

    /**
     * Each anvil repair event pays a flat 5 smithing xp, whatever item was worked.
     */
    public static void onAnvil(AnvilRepairEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && on())
            gain(p, "smithing", 5);
    }

    public static void onAnvilUpdate(AnvilUpdateEvent e) {
        // Costs of 1 or less are left alone. The cut uses integer division, so level 37 takes 3
        // off and a cost of 10 becomes 7; the result never falls below 1.
        if (!(e.getPlayer() instanceof ServerPlayer p) || !on() || e.getCost() <= 1)
            return;
        // a sure hand keeps more of its edge: level/10 off the anvil's bill
        e.setCost(Math.max(1, e.getCost() - level(p, "smithing") / 10));
    }

    // ---- every tick: fighting hearts and seafaring ----

    private static final UUID HEARTS = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a61a01");

    /** Fighting 30+ hardens the body: up to three extra hearts for the very skilled. */
    static void tick(ServerPlayer p) {
        // If the player has no such attribute instance, the hearts step is skipped but seafaring
        // still runs.
        AttributeInstance health = p.m_21051_(Attributes.f_22276_);
        if (health != null) {
            int lvl = on() ? level(p, "fighting") : 0;
            // Integer division steps the bonus: levels 30–39 give 2, 40–49 give 4 and 50 gives 6,
            // the cap that the min enforces; below 30 the bonus is 0.
            double want = lvl >= 30
                    ? Math.min(6, 2 * ((lvl - 20) / 10)) : 0;
            AttributeModifier had = health.m_22111_(HEARTS);
            // The modifier is replaced only when its amount differs from want, so the attribute is
            // not rebuilt every tick. When the config is off, want is 0 and any existing modifier
            // is removed, which is why this step runs before the on() check.
            if ((had == null && want > 0) || (had != null && had.m_22218_() != want)) {
                if (had != null)
                    health.m_22120_(HEARTS);
                if (want > 0)
                    health.m_22118_(
                            new AttributeModifier(HEARTS, "auren_laf.wigcraeft", want,
                                    AttributeModifier.Operation.ADDITION));
            }
        }
        // seafaring: time in a boat on the water; rain or thunder doubles it
        if (!on())
            return;
        // Pays on each call while the player rides a Boat for which m_20069_ is true: 1 xp per
        // call, or 2 when either weather test holds.
        if (p.m_20202_() instanceof Boat boat && boat.m_20069_()) {
            boolean foul = p.m_9236_().m_46758_(p.m_20183_().m_7494_())
                    || p.m_9236_().m_46470_();
            gain(p, "seafaring", foul ? 2 : 1);
        }
    }

    /** Drawing is laid by the casting itself, the mana you actually draw. */
    static void registerRules() {
        // Each cast pays a tenth of the mana drawn as drawing xp, so 50 mana gives 5. The COST
        // hook returns a multiplier: drawing 50 gives 1 - 0.2 = 0.8, and it returns 1 while the
        // feature is off.
        AurenApi.DRAWN.add((p, mana) -> gain(p, "drawing", mana * 0.1));
        // and drawing lowers the cost of casting
        AurenApi.COST.add(p -> on() ? 1d - 0.004 * level(p, "drawing") : 1d);
    }
}
