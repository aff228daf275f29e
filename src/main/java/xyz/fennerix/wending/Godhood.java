/*
 * Keeps each online player's powers in step with the godhood marks stored on their active
 * character. The marks are a granted flag, a shown flag and an aspect, held in the shared
 * character state and changed by staff commands and by the player's own veil toggle. On each tick
 * the code either applies the gifts (attribute modifiers, scale, flight, effects, full mana) or
 * strips them. Each gift is also recorded with a flag in the player's persistent data, so
 * stripping removes only what godhood itself added. Any change is pushed to compatible clients by
 * broadcast, and separate Forge event handlers cover mining, falls, damage and logout.
 */
package xyz.fennerix.wending;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;
import xyz.fennerix.wending.core.PowerSpec;

/**
 * Godhood: a mark on a character that lifts them above the Toll. Gods gain extra health and
 * footing, a new scale, flight, granted effects and an aura that clients are told about; they
 * may veil it away and bring it back.
 *
 * <p>The marks live on the character state (set by staff through the {@code god} command), so
 * they travel with the character rather than the player.</p>
 */
public final class Godhood {

    /**
     * A fixed id lets modifier() find its own health modifier on the attribute and replace or
     * remove it without touching modifiers from anywhere else.
     */
    private static final java.util.UUID HEALTH_ID =
            java.util.UUID.fromString("6a0d2a8e-4c1b-4f6e-9b0e-a5e1b0d0c0de");
    private static final java.util.UUID KNOCKBACK_ID =
            java.util.UUID.fromString("6a0d2a8e-4c1b-4f6e-9b0e-a5e1b0d0c0df");
    /** Marks that godhood has been applied to this player. */
    private static final String FLAG = "auren_wending_god";
    /**
     * Set only when godhood switched flight on, so dropFlight never takes away flight that
     * creative mode or another source granted.
     */
    private static final String FLIGHT = "auren_wending_god_flight";
    /**
     * Set only when godhood changed the flying speed, so restoreSpeed leaves speeds set by others
     * alone.
     */
    private static final String SPEED = "auren_wending_god_speed";
    /** Marks the invisibility put on a veiled god. */
    private static final String HIDDEN = "auren_wending_god_hidden";
    /**
     * Set only when godhood scaled the player; kept in the PlayerPersisted compound.
     */
    private static final String SCALED = "auren_wending_god_scaled";
    /** Scaling needs Pehkui. */
    static final boolean PEHKUI = ModList.get() != null && ModList.get().isLoaded("pehkui");
    /**
     * The default flying speed, used both as the base for the configured multiplier and as the
     * value restored.
     */
    private static final float CREATIVE_FLY_SPEED = 0.05f;
    /**
     * Granted effects last 400 ticks and are renewed once under 300 remain, so a gap only opens if
     * ticking stops for about 100 ticks.
     */
    private static final int EFFECT_TICKS = 400;
    public static final int CAST_LOCK_TICKS = 5;
    /**
     * At 20 ticks a second, as the toggle message assumes, this is a three-second wait.
     */
    static final int TOGGLE_COOLDOWN_TICKS = 60;

    /** Whether the character holds godhood and the god switch is on. */
    public static boolean granted(CompoundTag state) {
        // Null-safe; because the god switch is checked here, turning it off makes every god
        // ungranted without touching the stored mark.
        return state != null && state.m_128471_("god") && Config.on("god");
    }

    /**
     * Godhood both {@link #granted} and shown: a god who folds it away is without its powers
     * until they bring it back. See {@link #unveiled}.
     */
    public static boolean is(CompoundTag state) {
        return granted(state) && unveiled(state);
    }

    private static boolean unveiled(CompoundTag state) {
        // A missing godActive key counts as shown; only an explicit false veils the character.
        return !state.m_128441_("godActive") || state.m_128471_("godActive");
    }

    /** Godhood held and shown. */
    public static boolean active(ServerPlayer p) {
        // Same answer as is(ServerPlayer).
        return is(p);
    }

    public static boolean is(ServerPlayer p) {
        // The switch is checked before any state lookup; a player with no active character is
        // never a god.
        if (!Config.on("god")) return false;
        String id = Mana.id(p);
        return id != null && is(State.get(p.f_8924_).characters.get(id));
    }

    /** Shown godhood with the infinite option on. */
    public static boolean infinite(CompoundTag state) {
        return is(state) && Config.GOD_INFINITE.get();
    }

    /**
     * Formulas open to a character: what they know, plus for infinite gods every formula that
     * is not forbidden, or every power when grammar is off.
     */
    public static java.util.Set<String> castable(CompoundTag state) {
        // The new LinkedHashSet keeps the known formulas first, in their order, and never alters
        // the collection Formulas.known returned.
        java.util.Set<String> out = new java.util.LinkedHashSet<>(Formulas.known(state));
        // A finite god, or anyone not shown, gets exactly what they know.
        if (!Godhood.infinite(state)) return out;
        if (Config.on("grammar"))
            xyz.fennerix.wending.Formulas.all().forEach((id, f) -> {
                if (!f.forbidden()) out.add(id);
            });
        else
            out.addAll(PowerSpec.ALL.keySet());
        return out;
    }

    /** Brings the player in line with their character's godhood. */
    public static void tick(ServerPlayer p) {
        // With the switch off, every player is stripped on every tick, which is cheap because
        // strip exits early without its flags.
        if (!Config.on("god")) {
            strip(p);
            return;
        }
        String id = Mana.id(p);
        CompoundTag state = id == null ? null : State.get(p.f_8924_).characters.get(id);
        // Shown gods lose any veil invisibility before the gifts go on, so unveiling and
        // reappearing happen on the same tick.
        if (is(state)) {
            unhide(p);
            apply(p, state);
        } else {
            // Veiled, revoked and ordinary players all pass through strip, which only undoes what
            // the flags record.
            strip(p);
            // Veiled but still granted: optionally invisible.
            if (granted(state) && Config.GOD_VEIL_INVISIBLE.get()) hide(p);
            else unhide(p);
        }
    }

    /** The player's PlayerPersisted compound, created on first use. */
    private static CompoundTag kept(ServerPlayer p) {
        // getPersistentData is Forge's per-entity compound; the code reads and writes the
        // PlayerPersisted child inside it.
        CompoundTag data = p.getPersistentData();
        if (!data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    /**
     * A no-op without Pehkui, so GodScale is never called when that mod is absent.
     */
    private static void scale(ServerPlayer p, float target) {
        if (!PEHKUI) return;
        CompoundTag kept = kept(p);
        if (target == 1f) {
            if (!kept.m_128471_(SCALED)) return;   // never reset a scale godhood didn't set
            GodScale.set(p, 1f, 20);
            kept.m_128473_(SCALED);
        } else {
            kept.m_128379_(SCALED, true);
            GodScale.set(p, target, 30);
        }
    }

    /**
     * Without Pehkui every entity reports the normal scale of 1.
     */
    public static float scaleOf(Entity e) {
        return PEHKUI ? GodScale.get(e) : 1f;
    }

    /** Keeps a veiled god invisible, refreshing the effect before it runs out. */
    private static void hide(ServerPlayer p) {
        // The flag goes on before the effect, so unhide can later tell this invisibility apart
        // from one given by others.
        p.getPersistentData().m_128379_(HIDDEN, true);
        MobEffectInstance current = p.m_21124_(MobEffects.f_19609_);
        // Renews only when no invisibility is present, or when the present one is ambient, hidden
        // and under 300 ticks; a visible or longer effect from elsewhere is left running.
        if (current == null || current.m_19571_() && !current.m_19572_() && current.m_19557_() < 300)
            p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, EFFECT_TICKS, 0, true, false, false));
    }

    /** Lifts the invisibility if and only if godhood put it there. */
    private static void unhide(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        // Nothing is removed unless hide set the flag.
        if (!data.m_128471_(HIDDEN)) return;
        data.m_128473_(HIDDEN);
        MobEffectInstance current = p.m_21124_(MobEffects.f_19609_);
        // An invisibility that is visible, not ambient or longer than 400 ticks is treated as
        // another source's and survives.
        if (current != null && current.m_19571_() && !current.m_19572_() && current.m_19557_() <= EFFECT_TICKS)
            p.m_21195_(MobEffects.f_19609_);
    }

    /** The god's aspect, or empty when none or unknown. */
    public static String aspect(CompoundTag state) {
        // Stored aspects not in ASPECTS, and a null state, both read as the empty string.
        String a = state == null ? "" : state.m_128461_("godOf");
        return ASPECTS.contains(a) ? a : "";
    }

    private static void apply(ServerPlayer p, CompoundTag state) {
        CompoundTag data = p.getPersistentData();
        // A missing FLAG means godhood is just arriving on this player; first drives the one-time
        // heal and greeting.
        boolean first = !data.m_128471_(FLAG);
        data.m_128379_(FLAG, true);

        // Runs every tick, but modifier() returns early when the amount is unchanged, so ticking
        // does not churn the attribute.
        modifier(p, Attributes.f_22276_, HEALTH_ID, "Auren godhood: health",
                Config.GOD_HEALTH.get());
        modifier(p, Attributes.f_22278_, KNOCKBACK_ID, "Auren godhood: footing",
                Config.GOD_KNOCKBACK.get());
        // A configured scale of 1 goes through the reset branch, which only acts if godhood scaled
        // the player earlier.
        scale(p, Config.GOD_SCALE.get().floatValue());

        if (first) p.m_21153_(p.m_21233_()); // new gifts arrive as wholeness; maintenance never heals

        if (Config.GOD_FLIGHT.get()) {
            // Changed abilities must be sent to the client, or it keeps its stale copy.
            boolean update = false;
            // Flight the player already has is left unflagged, so dropFlight will not take it away
            // later.
            if (!p.m_150110_().f_35936_) {
                p.m_150110_().f_35936_ = true;
                data.m_128379_(FLIGHT, true);
                update = true;
            }
            // Scaled from the default flying speed.
            float speed = (float) (CREATIVE_FLY_SPEED * Config.GOD_FLY_SPEED.get());
            // Only a differing speed is written and flagged, so the client is not resent its
            // abilities every tick.
            if (p.m_150110_().m_35942_() != speed) {
                p.m_150110_().m_35943_(speed);
                data.m_128379_(SPEED, true);
                update = true;
            }
            if (update) p.m_6885_();
        } else {
            // With god flight configured off, flight and speed are undone through their own flags.
            dropFlight(p);
            restoreSpeed(p);
        }

        // A god's elytra never wears out.
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        // While elytra boosting is on, a damaged elytra in the chest slot has its damage reset to
        // zero on every tick.
        if (Config.GOD_ELYTRA.get() > 0 && chest.m_41720_() instanceof ElytraItem && chest.m_41768_())
            chest.m_41721_(0);

        // Refresh granted effects unless a stronger or still fresh one is already on.
        for (Granted e : effects()) {
            MobEffectInstance current = p.m_21124_(e.effect());
            // With amplifier 1 configured, an existing amplifier 1 with 250 ticks left is renewed,
            // one with 350 left is kept, and an amplifier 2 is never replaced.
            if (current == null || current.m_19564_() < e.amplifier()
                    || current.m_19564_() == e.amplifier() && current.m_19557_() < 300)
                p.m_7292_(new MobEffectInstance(e.effect(), EFFECT_TICKS, e.amplifier(), true, false, false));
        }

        // Infinite gods are kept at full mana.
        if (Godhood.infinite(state) && Config.on("mana") && state.m_128459_("mana") < state.m_128459_("max")) {
            state.m_128347_("mana", state.m_128459_("max"));
            State.get(p.f_8924_).changed(state);
        }

        // revealing is set by toggle around its own tick call, so the greeting is skipped when the
        // reveal flourish plays instead.
        if (first && !revealing) {
            p.m_5661_(Component.m_237113_("You stand above the Toll."), true);
            if (Config.on("effects")) p.m_6330_(SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 0.8f, 0.6f);
        }
    }

    /** Removes what godhood granted, leaving anything else in place. */
    public static void strip(ServerPlayer p) {
        // Both modifiers are removed by id whether or not FLAG is set.
        removeModifier(p, Attributes.f_22276_, HEALTH_ID);
        removeModifier(p, Attributes.f_22278_, KNOCKBACK_ID);
        // Dropping the health bonus lowers max health, so current health is capped to the new max.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
        scale(p, 1f);
        // Losing godhood also ends soaring, though no broadcast is sent from here.
        soaring.remove(p.m_20148_());
        CompoundTag data = p.getPersistentData();
        restoreSpeed(p);   // tracked by its own flag, independent of FLAG
        // Everything below touches only players godhood was applied to, so a plain player's own
        // effects are never checked.
        if (!data.m_128471_(FLAG)) return;
        dropFlight(p);
        for (Granted e : effects()) {
            // Only remove what godhood put there: ambient, hidden and no longer than it grants.
            MobEffectInstance current = p.m_21124_(e.effect());
            if (current != null && current.m_19571_() && !current.m_19572_() && current.m_19557_() <= EFFECT_TICKS)
                p.m_21195_(e.effect());
        }
        // FLAG clears last, after flight and effects are undone, so the next apply counts as a
        // first arrival again.
        data.m_128473_(FLAG);
    }

    private static void dropFlight(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        // Clearing the flag first means the flight-removal below runs once per grant, not every
        // tick.
        if (!data.m_128471_(FLIGHT)) return;   // only flight godhood granted
        data.m_128473_(FLIGHT);
        // A survival flyer mid-air would free-fall — soften the landing.
        if (!p.m_7500_() && !p.m_5833_()) {
            // Flying state is read before it is turned off, since the line after clears it.
            boolean wasFlying = p.m_150110_().f_35935_;
            p.m_150110_().f_35936_ = false;
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            // A 200-tick effect is given to a player who was flying or is off the ground; one
            // standing on the ground gets nothing.
            if (wasFlying || !p.m_20096_()) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0));
            }
        }
    }

    private static void restoreSpeed(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        if (!data.m_128471_(SPEED)) return;   // never reset a speed godhood didn't touch
        data.m_128473_(SPEED);
        // The value comes from CREATIVE_FLY_SPEED, not from whatever was stored before godhood
        // changed it.
        p.m_150110_().m_35943_(CREATIVE_FLY_SPEED);   // the default
        // The changed abilities are sent so the client stops using the god speed.
        p.m_6885_();
    }

    /* --------------------------------------------------- Unveiling ----- */

    /** Last toggle time per character, for the cooldown. */
    private static final java.util.Map<String, Long> toggled = new java.util.HashMap<>();
    /** Suppresses apply's first-time greeting while a toggle plays its own flourish. */
    private static boolean revealing;
    /** Whether the last broadcast named any god, so an empty list is sent only once. */
    private static boolean announced;

    /** Veils or unveils the player's godhood, with a cooldown. */
    public static void toggle(ServerPlayer p) {
        String id = Mana.id(p);
        State data = State.get(p.f_8924_);
        CompoundTag state = id == null ? null : data.characters.get(id);
        // The message is meant for the player; granted() also fails when the god switch is off.
        if (!granted(state)) throw new IllegalArgumentException("You hold no godhood to veil.");
        // Time comes from the overworld's game clock, whatever level the player stands in.
        long now = p.f_8924_.m_129783_().m_46467_();
        // A clock set backwards puts `now` behind an old stamp; that must not lock the toggle.
        Long last = toggled.get(id);
        // With last at 100 and now at 130, 30 ticks remain and the message reads (30 + 19) / 20 =
        // 2s, rounding up.
        if (last != null && now - last < TOGGLE_COOLDOWN_TICKS && now >= last)
            throw new IllegalArgumentException("Not yet. Let it settle ("
                    + (last + TOGGLE_COOLDOWN_TICKS - now + 19) / 20 + "s).");
        toggled.put(id, now);
        // Flips the shown state: a veiled god unveils, a shown one veils.
        boolean up = !unveiled(state);
        state.m_128379_("godActive", up);
        // State is marked changed before tick, so tick reads the new godActive.
        data.changed(state);

        // Veiling strips and clears FLAG, so unveiling makes apply treat the god as new and heal
        // to full.
        float health = p.m_21223_();   // folding the mark must never be a heal
        revealing = true;
        // finally clears revealing even if tick throws, so later first-time greetings still
        // appear.
        try {
            tick(p);
        } finally {
            revealing = false;
        }
        // Restores the health held before the heal, capped at the max that is now raised again.
        if (up) p.m_21153_(Math.min(health, p.m_21233_()));

        if (Config.on("mana")) Mana.snapshot(p, "");
        reveal(p, up, state);
        // The broadcast comes after tick, so clients see the god's aura added or removed at once.
        broadcast(p.f_8924_);
    }

    static void forgetToggle(String character) {
        // Only removes the cooldown stamp; the character's state is untouched.
        toggled.remove(character);
    }

    /** The flourish played where a god veils or unveils. */
    private static void reveal(ServerPlayer p, boolean up, CompoundTag state) {
        p.m_5661_(Component.m_237113_(up ? "You let them see you." : "You fold it away."), true);
        if (!Config.on("effects")) return;
        ServerLevel level = p.m_284548_();
        double x = p.m_20185_();
        // Particles and sounds are centred at mid-height; the bolt below is placed at the feet.
        double y = p.m_20186_() + p.m_20206_() / 2;
        double z = p.m_20189_();
        if (Config.GOD_LIGHTNING.get()) {
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            // The bolt is only created and added when the entity type returns one.
            if (bolt != null) {
                bolt.m_6027_(x, p.m_20186_(), z);
                bolt.m_20874_(true);   // visual only
                level.m_7967_(bolt);
            }
        }
        if (up) {
            int rgb = auraColour(p, state);
            // A colour of 0x336699 unpacks to red 51/255 = 0.2, green 102/255 = 0.4 and blue
            // 153/255 = 0.6.
            Vector3f colour = new Vector3f((rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f,
                    (rgb & 0xff) / 255f);
            // Dust in the god's aura colour.
            level.m_8767_(new DustParticleOptions(colour, 1.6f), x, y, z, 70, 0.9, 1.0, 0.9, 0.2);
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, 40, 0.2, 0.4, 0.2, 0.25);
            level.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0, 0, 0, 0);
            level.m_6263_(null, x, y, z, Sounds.STRANGE_CHORD.get(), SoundSource.PLAYERS, 1.4f, 0.5f);
            level.m_6263_(null, x, y, z, SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 0.6f);
        } else {
            level.m_8767_(ParticleTypes.f_123789_, x, y, z, 80, 1.2, 1.2, 1.2, 0.05);
            level.m_8767_(ParticleTypes.f_123759_, x, y, z, 14, 0.25, 0.4, 0.25, 0.02);
            level.m_6263_(null, x, y, z, Sounds.STILL_HISS.get(), SoundSource.PLAYERS, 1.2f, 0.5f);
            level.m_6263_(null, x, y, z, SoundEvents.f_11738_, SoundSource.PLAYERS, 0.9f, 0.7f);
        }
    }

    /* ------------------------------------------------------ Soaring ---- */

    /** Gods who have switched soaring on. */
    private static final java.util.Set<java.util.UUID> soaring = new java.util.HashSet<>();

    /** Turns soaring on or off; only a shown god may turn it on. */
    public static void soar(ServerPlayer p, boolean on) {
        // Asking to turn soaring on while not shown removes the player instead, so an unshown god
        // never stays in the set.
        boolean changed = on && is(p) ? soaring.add(p.m_20148_()) : soaring.remove(p.m_20148_());
        // Broadcasts only when membership really changed.
        if (changed) broadcast(p.f_8924_);
    }

    /* ------------------------------------------------------ Broadcast -- */

    /**
     * Sends every shown god's aura colour, aspect and soaring flag, with the god settings, to
     * the clients that understand it.
     */
    public static void broadcast(MinecraftServer server) {
        ListTag gods = new ListTag();
        // With the switch off, the list stays empty and the code below decides whether to send it.
        if (Config.on("god"))
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players whose character is not shown are skipped too.
            if (p.m_5833_() || !is(p)) continue;   // spectators show no aura
            CompoundTag g = new CompoundTag();
            g.m_128362_("u", p.m_20148_());
            // is(p) already proved Mana.id(p) non-null, so this lookup has a real key.
            CompoundTag state = State.get(server).characters.get(Mana.id(p));
            g.m_128405_("c", auraColour(p, state));
            g.m_128359_("k", aspect(state));
            if (soaring.contains(p.m_20148_())) g.m_128379_("s", true);
            gods.add(g);
        }
        // Once the last god goes, one empty packet is sent, then nothing.
        if (gods.isEmpty() && !announced) return;
        announced = !gods.isEmpty();

        CompoundTag packet = new CompoundTag();
        packet.m_128365_("godAura", gods);
        packet.m_128379_("aura", Config.GOD_AURA.get());
        // Soaring strength reads as 0 whenever god flight is off.
        packet.m_128347_("soar", Config.GOD_FLIGHT.get() ? Config.GOD_SOAR.get() : 0.0);
        packet.m_128347_("boost", Config.GOD_ELYTRA.get());
        // -1 marks bare-hand mining as off; it matches the value miningCooldown returns.
        packet.m_128405_("mine", Config.GOD_BARE_HAND.get() ? Config.GOD_MINING_COOLDOWN.get() : -1);

        // Only clients that understand the packet get it.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (Network.understandsGods(p)) Network.send(p, packet);
    }

    /** The configured colour, else the character's own, else their house colour, else a default. */
    static int auraColour(ServerPlayer p, CompoundTag state) {
        String fixed = Config.GOD_AURA_COLOUR.get();
        // A fixed setting such as "#ff8800" has its "#" dropped and is parsed as hexadecimal,
        // giving 0xff8800.
        if (!fixed.isEmpty()) return Integer.parseInt(fixed.replace("#", ""), 16);
        if (state != null && state.m_128441_("colour"))
            return state.m_128451_("colour");
        RosterCharacter c = AurenApi.character(p);
        // The roster character's house colour is used when the state holds no colour; the literal
        // is used when there is no roster character.
        return c == null ? 0xa6b59a : c.houseColour();
    }

    /* ----------------------------------------------------- Internals --- */

    private static void modifier(ServerPlayer p, Attribute attribute, java.util.UUID id,
                                 String name, double amount) {
        AttributeInstance instance = p.m_21051_(attribute);
        // A player without this attribute is skipped silently.
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(id);
        // Exact equality is enough here, since the same config value is passed on every tick.
        if (existing != null && existing.m_22218_() == amount) return;   // idempotent
        // An amount change is done as remove then add, because a modifier's amount is not changed
        // in place.
        if (existing != null) instance.m_22120_(id);
        // An amount of 0 leaves no modifier at all.
        if (amount != 0) {
            instance.m_22125_(new AttributeModifier(id, name, amount,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void removeModifier(ServerPlayer p, Attribute attribute, java.util.UUID id) {
        AttributeInstance instance = p.m_21051_(attribute);
        if (instance != null && instance.m_22111_(id) != null) instance.m_22120_(id);
    }

    /** Effect rules already warned about, so each is logged once. */
    private static final Set<String> warned = new HashSet<>();

    /** The aspects a god may be given. */
    public static final List<String> ASPECTS = List.of("eadweard");

    record Granted(MobEffect effect, int amplifier) {}

    /** The configured effects, each written as {@code effect:amplifier}. */
    static List<Granted> effects() {
        // The list is rebuilt from config on every call, so config changes apply on the next tick.
        List<Granted> out = new ArrayList<>();
        for (String rule : Config.GOD_EFFECTS.get()) {
            // Splitting at the last colon keeps the namespace: "minecraft:speed:1" gives the
            // effect "minecraft:speed" and amplifier 1.
            int split = rule.lastIndexOf(':');
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                    ResourceLocation.m_135820_(rule.substring(0, split)));
            if (effect == null) {
                if (warned.add(rule)) Wending.LOG.warn("[Wending] godEffects: unknown effect {}", rule);
                continue;
            }
            out.add(new Granted(effect, Integer.parseInt(rule.substring(split + 1))));
        }
        return out;
    }

    /* ------------------------------------------------------- Mining ---- */

    /** Supplies the client's bare-hand mining cooldown; -1 means none. */
    public static IntSupplier clientMining = () -> -1;
    /** Last instant-break per player: game time and packed block position. */
    private static final Map<UUID, long[]> minedServer = new HashMap<>();
    /**
     * Kept apart from minedServer so client and server checks, which can run in one process, do
     * not overwrite each other's stamps.
     */
    private static final Map<UUID, long[]> minedClient = new HashMap<>();

    /** The bare-hand mining cooldown for this player, or -1 when they mine normally. */
    static int miningCooldown(Player p) {
        // Anything held in the main hand means normal mining.
        if (!p.m_21205_().m_41619_()) return -1;
        if (p instanceof ServerPlayer sp)
            return Config.GOD_BARE_HAND.get() && active(sp) ? Config.GOD_MINING_COOLDOWN.get() : -1;
        // On the client only the local player's own instance uses the supplied cooldown; other
        // players shown there mine normally.
        return p.m_9236_().f_46443_ && p.m_7578_() ? clientMining.getAsInt() : -1;
    }

    /**
     * Runs on both sides; each side reads its own cooldown and stamp map.
     */
    public static void breakSpeed(PlayerEvent.BreakSpeed e) {
        Player p = e.getEntity();
        int cooldown = miningCooldown(p);
        if (cooldown < 0) return;
        // Falls back to the player's own block position when the event gives none.
        BlockPos pos = e.getPosition().orElse(p.m_20183_());
        float hardness = e.getState().m_60800_(p.m_9236_(), pos);
        if (hardness < 0) return;   // unbreakable stays unbreakable
        // A cooldown of 0 makes every break instant and keeps no stamps.
        if (cooldown > 0) {
            Map<UUID, long[]> mined = p.m_9236_().f_46443_ ? minedClient : minedServer;
            long now = p.m_9236_().m_46467_();
            long[] last = mined.get(p.m_20148_());
            // The same block in the same tick may be asked about more than once.
            boolean same = last != null && last[0] == now && last[1] == pos.m_121878_();
            // With a cooldown of 10 and a break on another block at tick 100, a query at tick 105
            // returns here and the block mines at normal speed.
            if (last != null && !same && now - last[0] < cooldown) return;
            mined.put(p.m_20148_(), new long[]{now, pos.m_121878_()});
        }
        // Hardness 1.5 gives 1.5 × 100 + 1 = 151; the max keeps any faster speed already set.
        e.setNewSpeed(Math.max(e.getNewSpeed(), hardness * 100f + 1f));
    }

    public static void harvest(PlayerEvent.HarvestCheck e) {
        Player p = e.getEntity();
        // A harvest already allowed, or a player without bare-hand mining, is left alone.
        if (e.canHarvest() || miningCooldown(p) < 0) return;
        if (e.getTargetBlock().m_60800_(p.m_9236_(), p.m_20183_()) < 0) return;
        e.setCanHarvest(true);
    }

    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Clears the server stamp and soaring flag so neither carries over to the next session.
        minedServer.remove(e.getEntity().m_20148_());
        soaring.remove(e.getEntity().m_20148_());
    }

    /* ------------------------------------------------------- Damage ---- */

    public static void fall(LivingFallEvent e) {
        // Cancels every fall event for a shown god.
        if (e.getEntity() instanceof ServerPlayer p && is(p)) e.setCanceled(true);
    }

    public static void wall(LivingAttackEvent e) {
        // Only the two listed damage types are cancelled, and only for a shown god.
        if (e.getEntity() instanceof ServerPlayer p
                && (e.getSource().m_276093_(DamageTypes.f_268576_)
                        || e.getSource().m_276093_(DamageTypes.f_268612_))
                && is(p))
            e.setCanceled(true);
    }

    /* ------------------------------------------------------ Command ---- */

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Needs permission level 3; grant and revoke take entity targets plus a free-text reason
        // that fills the rest of the line.
        return Commands.m_82127_("god")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> set(ctx, true)))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> set(ctx, false)))))
                .then(Commands.m_82127_("list").executes(Godhood::list))
                .then(Commands.m_82127_("aspect")
                        .then(Commands.m_82129_("character", StringArgumentType.word())
                                .then(Commands.m_82129_("aspect", StringArgumentType.word())
                                        .suggests((c, s) -> SharedSuggestionProvider.m_82981_(
                                                Stream.concat(ASPECTS.stream(), Stream.of("none")), s))
                                        .executes(Godhood::setAspect))));
    }

    private static int set(CommandContext<CommandSourceStack> ctx, boolean grant) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        String reason = StringArgumentType.getString(ctx, "reason").strip();
        // The reason is stripped first, so padding cannot reach the 10 characters, and control
        // characters are refused.
        if (reason.length() < 10 || reason.chars().anyMatch(c -> c < 32)) {
            source.m_81352_(Component.m_237113_("Give a written reason (10+ characters)."));
            return 0;
        }
        int changed = 0;
        MinecraftServer server = source.m_81377_();
        State data = State.get(server);
        // Targets are handled one by one, so a player with no character only skips that player.
        for (ServerPlayer target : EntityArgument.m_91477_(ctx, "targets")) {
            String id = Mana.id(target);
            if (id == null) {
                source.m_81352_(Component.m_237113_(target.m_36316_().getName() + " has no active Auren character."));
                continue;
            }
            CompoundTag state = data.character(id);
            // A target already in the requested state is skipped and does not count toward the
            // result.
            if (state.m_128471_("god") == grant) continue;   // already so
            if (grant) {
                state.m_128379_("god", true);
                // A new grant starts shown; godSince stores wall-clock milliseconds, not game
                // ticks.
                state.m_128379_("godActive", true);
                state.m_128356_("godSince", System.currentTimeMillis());
            } else {
                // Revoking removes all three keys, so a later grant starts clean.
                state.m_128473_("god");
                state.m_128473_("godActive");
                state.m_128473_("godSince");
            }
            // The state is saved and audited before tick, which then applies or strips at once,
            // and clients hear of it last.
            data.changed(state);
            data.force(server);
            audit(source, id, grant, reason);
            tick(target);
            if (Config.on("mana")) Mana.snapshot(target, "");
            broadcast(server);
            changed++;
            String name = target.m_36316_().getName();
            source.m_288197_(() -> Component.m_237113_((grant ? "Raised " : "Unmade ") + name + "'s character " + id
                    + (grant ? " to godhood." : ".")
                    + (Config.on("god") ? "" : " (The god switch is off: stored, not yet active.)")), true);
        }
        // Returns the number of targets really changed, which can be 0.
        return changed;
    }

    private static int setAspect(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Takes a character id, not a player, so offline characters can be given an aspect.
        String id = StringArgumentType.getString(ctx, "character");
        String aspect = StringArgumentType.getString(ctx, "aspect");
        if (!aspect.equals("none") && !ASPECTS.contains(aspect)) {
            source.m_81352_(Component.m_237113_("Unknown aspect. Known: " + String.join(", ", ASPECTS) + ", none."));
            return 0;
        }
        State data = State.get(source.m_81377_());
        CompoundTag state = data.characters.get(id);
        // Reads the stored mark directly, so aspects can be set while the god switch is off or the
        // god is veiled.
        if (state == null || !state.m_128471_("god")) {
            source.m_81352_(Component.m_237113_("Character " + id + " holds no godhood."));
            return 0;
        }
        if (aspect.equals("none")) state.m_128473_("godOf");
        else state.m_128359_("godOf", aspect);
        // godPowerSel is cleared on every aspect change, even when the aspect is set to its
        // current value.
        state.m_128473_("godPowerSel");
        data.changed(state);
        data.force(source.m_81377_());
        // The audit reason is fixed text, as this command takes no reason argument.
        audit(source, id, "aspect=" + aspect, "set aspect");
        broadcast(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Character " + id + " is now "
                + (aspect.equals("none") ? "a god without an aspect." : "the god " + aspect + ".")), true);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        State data = State.get(ctx.getSource().m_81377_());
        // Lists by the stored mark, ignoring the god switch, sorted by character id.
        List<String> gods = data.characters.entrySet().stream()
                .filter(e -> e.getValue().m_128471_("god"))
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey()
                        + (aspect(e.getValue()).isEmpty() ? "" : " [" + aspect(e.getValue()) + "]")
                        + (unveiled(e.getValue()) ? "" : " (veiled)"))
                .toList();
        ctx.getSource().m_288197_(() -> Component.m_237113_(gods.isEmpty() ? "No characters hold godhood."
                : "Gods (" + gods.size() + "): " + String.join(", ", gods)), false);
        // The command result is the number of gods listed.
        return gods.size();
    }

    private static void audit(CommandSourceStack source, String character, boolean grant, String reason) {
        audit(source, character, grant ? "godhood=granted" : "godhood=revoked", reason);
    }

    /** Appends a line to the world's audit log and mirrors it to the server log. */
    private static void audit(CommandSourceStack source, String character, String what, String reason) {
        // The log sits in the world's root folder, so each world keeps its own audit.
        Path log = source.m_81377_().m_129843_(LevelResource.f_78182_).resolve("wending-audit.log");
        // Commands run without an entity, such as from the console, are logged as "console".
        String staff = source.m_81373_() == null ? "console" : source.m_81373_().m_20148_().toString();
        // Line breaks and tabs in the reason become spaces, so each audit entry stays one line.
        String line = Instant.now() + " staff=" + staff + " character=" + character + " " + what + " reason="
                + reason.replaceAll("[\\r\\n\\t]", " ") + "\n";
        // CREATE with APPEND starts the file on first use and never overwrites earlier lines.
        try {
            Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            Wending.LOG.error("[Wending] Could not write godhood audit line", error);
        }
        // The server log line is written even when the file write fails.
        Wending.LOG.info("[Wending] {}", line.strip());
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private Godhood() {}
}
