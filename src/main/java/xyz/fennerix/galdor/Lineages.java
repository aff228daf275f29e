/*
 * Keeps a player's lineage gifts on them on every call to tick, and removes them once the lineage
 * is gone, the switch is off or the data is not sound. Attribute gifts are modifiers that share
 * one UUID, so each pass can find and replace them. Effects are renewed on every call, and flags
 * act on tick timers or on events. The gifted set lets tick skip players who have nothing to wear
 * or remove; clear and forgetPlayer add players to it and take them out.
 */
package xyz.fennerix.galdor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The gift of the blood, passively: attribute modifiers, effects and flags kept on a
 * player every tick, and taken off again when the lineage is gone.
 */
public final class Lineages {

    private Lineages() {}

    /**
     * One UUID serves every gift modifier, Cold's included. A single lookup or removal per
     * attribute therefore finds whatever gift is worn there, and only one gift modifier can sit on
     * an attribute at a time.
     */
    private static final UUID GIFT = UUID.fromString("7b0a5c1e-9c1d-4f6e-a1f0-0a11e4a6e001");
    private static final String NAME = "auren_galdor.lineage";

    /** Who is wearing a gift, so standing outside the blood still clears it. */
    private static final Set<UUID> gifted = new HashSet<>();

    public static void tick(ServerPlayer p) {
        // Off, or data not sound: no line, and a worn gift is taken off.
        Data.Lineage line = GaldorConfig.LINEAGES.get() && Data.sound() ? Souls.line(p) : null;

        // With no line and nothing worn there is nothing to undo, so the pass over every lineage
        // is skipped. A player without a lineage costs one set lookup per tick.
        if (line == null && !gifted.contains(p.m_20148_())) {
            return;
        }

        // Removing the player here means the cleanup below runs once; from the next tick on, the
        // early return above applies.
        if (line == null) {
            gifted.remove(p.m_20148_());
        } else {
            gifted.add(p.m_20148_());
        }

        // Every attribute any gift could touch, so a gift removed wears off too.
        for (Map.Entry<String, Data.Lineage> e : Data.lineages.entrySet()) {
            for (String attrId : e.getValue().attributes.keySet()) {
                AttributeInstance inst = instance(p, attrId);
                if (inst == null) {
                    continue;
                }

                // An existing modifier is kept only while its amount still equals the wanted one,
                // so an unchanged gift is not removed and re-added every tick. A change from 2.0
                // to 4.0 on the same attribute removes the old modifier and adds the new one.
                AttributeModifier old = inst.m_22111_(GIFT);
                Double want = line == null ? null : line.attributes.get(attrId);

                if (old != null && (want == null || old.m_22218_() != want)) {
                    inst.m_22120_(GIFT);
                }

                // Checking again after the removal above means a GIFT modifier is never added
                // twice. Ids ending in movement_speed or swim_speed multiply the base value, so
                // 0.1 there means a tenth faster; every other id adds its amount flat.
                if (want != null && inst.m_22111_(GIFT) == null) {
                    AttributeModifier.Operation op = attrId.endsWith("movement_speed") || attrId.endsWith("swim_speed")
                        ? AttributeModifier.Operation.MULTIPLY_BASE : AttributeModifier.Operation.ADDITION;
                    inst.m_22118_(new AttributeModifier(GIFT, NAME, want, op));
                }
            }
        }

        // Effects are not taken off here; the last renewed instances run out within their 320
        // ticks.
        if (line == null) {
            Cold.clear(p);
            return;
        }

        // The lineage's effects, renewed each tick as ambient and hidden.
        for (String id : line.effects) {
            // computeIfAbsent stores nothing when the registry returns null, so an unknown effect
            // id is looked up again on every call and skipped each time.
            MobEffect e = EFFECTS.computeIfAbsent(id,
                k -> ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(k)));
            if (e != null) {
                p.m_7292_(new MobEffectInstance(e, 320, 0, true, false, false));
            }
        }

        // The flags the attribute sheet has no word for.
        if (line.flags.contains("regeneration") && p.f_19797_ % 100 < 20) {
            // The enclosing test is true for 20 consecutive ticks in every 100 (counter 100 to
            // 119, 200 to 219 and so on), so this step runs on each of those ticks rather than
            // once per cycle. The hunger step below works the same way with a 600-tick cycle.
            if (p.m_21223_() < p.m_21233_()) {
                p.m_5634_(1.0F);
            }
        }
        if (line.flags.contains("hunger") && p.f_19797_ % 600 < 20) {
            p.m_36399_(1.5F);
        }
        // Strips poison already on the player, such as poison applied before the lineage held;
        // onEffect stops new poison from landing.
        if (line.flags.contains("poison_immune") && p.m_21023_(MobEffects.f_19614_)) {
            p.m_21195_(MobEffects.f_19614_);
        }

        // cold_immune: no freezing, and Cold Sweat's resistance where that mod is present.
        if (line.flags.contains("cold_immune")) {
            Cold.keepWarm(p);
        } else {
            Cold.clear(p);
        }
    }

    // Kept as Optional so a missing attribute is not looked up every tick.
    private static final Map<String, Optional<Attribute>> ATTRIBUTES = new HashMap<>();

    private static final Map<String, MobEffect> EFFECTS = new HashMap<>();

    private static AttributeInstance instance(ServerPlayer p, String id) {
        Optional<Attribute> attr = ATTRIBUTES.computeIfAbsent(id,
            k -> Optional.ofNullable(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(k))));

        // An unknown attribute id is cached as empty and yields null, so tick and clear skip
        // attributes that no loaded mod registers.
        return attr.isEmpty() ? null : p.m_21051_(attr.get());
    }

    /** Cold immunity: frozen ticks reset, plus Cold Sweat's cold resistance if it exists. */
    static final class Cold {

        /**
         * The attribute is looked up once, on the first keepWarm call. Until then clear does
         * nothing, which is correct because no modifier can have been added before that call.
         */
        private static Attribute resistance;
        private static boolean looked;

        static void keepWarm(ServerPlayer p) {
            if (!looked) {
                looked = true;
                resistance = ForgeRegistries.ATTRIBUTES.getValue(
                    new ResourceLocation("cold_sweat", "cold_resistance"));
            }

            // Frozen ticks are reset to 0 on every call, so freezing never builds up.
            p.m_146917_(0);

            if (resistance == null) {
                return;
            }

            AttributeInstance inst = p.m_21051_(resistance);
            // A fixed flat +1.0, added only when absent, so repeated calls keep a single modifier.
            if (inst != null && inst.m_22111_(GIFT) == null) {
                inst.m_22118_(new AttributeModifier(GIFT, "auren_galdor.lineage", 1.0, AttributeModifier.Operation.ADDITION));
            }
        }

        static void clear(ServerPlayer p) {
            if (resistance == null) {
                return;
            }
            AttributeInstance inst = p.m_21051_(resistance);
            if (inst != null) {
                inst.m_22120_(GIFT);
            }
        }
    }

    /** Forget that the player wore a gift, so `gifted` does not keep them. */
    static void forgetPlayer(ServerPlayer p) {
        gifted.remove(p.m_20148_());
    }

    /**
     * Removes every lineage gift from the player, and marks them as gifted so the
     * next tick checks them again.
     */
    public static void clear(ServerPlayer p) {
        // Marking the player as gifted makes the next tick run the full pass, which puts the gift
        // back if the lineage still holds.
        gifted.add(p.m_20148_());

        for (Map.Entry<String, Data.Lineage> e : Data.lineages.entrySet()) {
            for (String id : e.getValue().attributes.keySet()) {
                AttributeInstance inst = instance(p, id);
                if (inst != null) {
                    inst.m_22120_(GIFT);
                }
            }
        }

        Cold.clear(p);
    }

    /** The mining_speed flag breaks blocks a quarter faster. */
    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !GaldorConfig.LINEAGES.get()
            || !Data.sound()) {
            return;
        }
        Data.Lineage line = Souls.line(p);
        // A quarter faster: a break speed of 8.0 becomes 10.0.
        if (line != null && line.flags.contains("mining_speed")) e.setNewSpeed(e.getNewSpeed() * 1.25f);
    }

    /** The poison_immune flag refuses poison before it lands. */
    public static void onEffect(MobEffectEvent.Applicable e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !GaldorConfig.LINEAGES.get()
            || !Data.sound()) {
            return;
        }
        // Only poison is weighed here; every other effect returns before the lineage lookup.
        if (e.getEffectInstance().m_19544_() != MobEffects.f_19614_) return;
        Data.Lineage line = Souls.line(p);
        if (line != null && line.flags.contains("poison_immune")) {
            e.setResult(Event.Result.DENY);
        }
    }
}
