/*
 * Turns each player's active character's race into live game effects, using a traits table loaded
 * from a JSON config that is filled in with the shipped defaults. The player tick handler drives
 * everything: every tick it adds race hunger, and once a second it re-applies the race if it
 * changed, re-sizes the body if the look changed, and runs the condition checks for light, water,
 * night, armour, regeneration, food and immunities. Which race was last stamped on each player is
 * shared state. The XP, visibility, fall, heal and effect event handlers read it through traitsOf,
 * so they only act after a sweep has applied a race. A reload clears that state, so the next sweep
 * stamps every player again, and logout drops the per-player entries.
 */
package xyz.fennerix.auren.race;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenMod;

/**
 * Applies the traits in {@link RaceTraits} to the active character of whoever is playing as one
 * of them - attribute modifiers for the stats, status effects kept topped up for the conditions,
 * and Pehkui for the body.
 *
 * <p>This only ever writes its own attribute modifiers (fixed UUIDs) and its own effects. A race
 * that the traits table does not know gets nothing.
 */
public final class Races {
    private Races() {}

    /**
     * Pretty printing keeps the written-back file readable, and turning off HTML escaping leaves
     * characters such as '<' or '=' as typed.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * A LinkedHashMap keeps the races in file order, with any defaults added later appended at the
     * end, so the written-back file keeps the user's order.
     */
    private static final Type SHAPE = new TypeToken<LinkedHashMap<String, RaceTraits>>() {}.getType();

    /**
     * Builds the fixed UUID for one of this class's modifiers by putting n as four hex digits at
     * the end of the last group; id(1) gives one ending in 0a7e0c1a0001. Every value used below, 1
     * to 0x15, fits in four digits, so each UUID keeps its standard shape.
     */
    private static UUID id(int n) {
        return UUID.fromString(String.format("5b0f3e6e-2a51-4f3e-9a1c-0a7e0c1a%04x", n));
    }

    /**
     * Each modifier slot has its own constant UUID, so a later write finds and replaces the
     * earlier one instead of stacking a copy.
     */
    private static final UUID HEALTH = id(0x0001);
    private static final UUID SPEED = id(0x0002);
    private static final UUID TOUGHNESS = id(0x0003);
    private static final UUID BLOCK_REACH = id(0x0004);
    private static final UUID ENTITY_REACH = id(0x0005);
    private static final UUID SPELL_POWER = id(0x0006);
    private static final UUID COOLDOWN = id(0x0007);
    private static final UUID COLD = id(0x0008);
    private static final UUID HEAT = id(0x0009);
    private static final UUID IRON = id(0x000a);
    private static final UUID ARMOR = id(0x000b);
    private static final UUID ATTACK = id(0x000c);
    private static final UUID ATTACK_SPEED = id(0x000d);
    private static final UUID KNOCKBACK = id(0x000e);
    private static final UUID STEP = id(0x000f);
    private static final UUID SWIM = id(0x0010);
    private static final UUID LUCK = id(0x0011);
    private static final UUID HEAT_RES = id(0x0012);
    private static final UUID COLD_DAMP = id(0x0013);
    private static final UUID NIGHT_ATTACK = id(0x0014);
    private static final UUID NIGHT_SPEED = id(0x0015);

    /**
     * Swapped whole by load(), never edited in place, so readers see either the old table or the
     * new one.
     */
    private static Map<String, RaceTraits> traits = RaceTraits.defaults();

    /** Who we last stamped with which race, so the sweep only touches players whose race changed. */
    private static final Map<ServerPlayer, String> applied = new WeakHashMap<>();
    /** Same, for what the size was stamped with: it has to be RE-stamped when the look changes. */
    private static final Map<ServerPlayer, Long> appliedLook = new WeakHashMap<>();

    /** Last seen food exhaustion, per player - to add extra in proportion to what was gained. */
    private static final Map<UUID, Float> lastExhaustion = new HashMap<>();
    /** Seconds out of water and rain, for {@code dryOutSeconds}. */
    private static final Map<UUID, Integer> dry = new HashMap<>();
    /** The very instance of each effect that keep() last gave, per player: only that one is ours. */
    private static final Map<UUID, Map<MobEffect, MobEffectInstance>> given = new HashMap<>();

    /**
     * The races file lives in an "auren" folder under the Forge config directory.
     */
    public static java.nio.file.Path configFile() {
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("auren")
                .resolve("races.json");
    }

    /**
     * Read the races file, creating it with the defaults the first time. A broken file keeps
     * what was already loaded rather than handing out the defaults.
     */
    public static String load() {
        java.nio.file.Path file = configFile();
        try {
            // The table is rebuilt from nothing, so nothing reaches the live table until the whole
            // read and every check below have passed.
            Map<String, RaceTraits> table = new LinkedHashMap<>();
            int added = 0;
            if (java.nio.file.Files.exists(file)) {
                Map<String, RaceTraits> read = GSON.fromJson(
                        java.nio.file.Files.readString(file, StandardCharsets.UTF_8), SHAPE);
                // Gson gives null for a file with no JSON in it, which is treated as a parse
                // failure so the current races stay loaded.
                if (read == null) {
                    throw new com.google.gson.JsonParseException("empty file");
                }
                table.putAll(read);
            }
            // Races missing from the file join the table with their defaults, and the file is
            // written back with them.
            for (Map.Entry<String, RaceTraits> d : RaceTraits.defaults().entrySet()) {
                // putIfAbsent returns null only when the key was missing, so races already in the
                // file keep their values. With no file at all every default counts, and the file
                // is created with all of them.
                if (table.putIfAbsent(d.getKey(), d.getValue()) == null) {
                    added++;
                }
            }
            // The file is written only when at least one race was added, so a complete file is
            // never rewritten.
            if (added > 0) {
                java.nio.file.Files.createDirectories(file.getParent());
                java.nio.file.Files.writeString(file, GSON.toJson(table, SHAPE), StandardCharsets.UTF_8);
            }

            // A race whose other-world block is missing or not set gets the shipped one back (or
            // an empty one if nothing is shipped for it); every block is then validated.
            Map<String, RaceTraits> shipped = RaceTraits.defaults();
            for (Map.Entry<String, RaceTraits> e : table.entrySet()) {
                // The set flag marks a block that was really filled in. An unset or missing one is
                // replaced, e.g. a custom race with no shipped entry gets an empty Otherworld.
                if (e.getValue().otherworld == null || !e.getValue().otherworld.set) {
                    RaceTraits d = shipped.get(e.getKey());
                    e.getValue().otherworld = d == null ? new RaceTraits.Otherworld() : d.otherworld;
                }
                // validate may throw IllegalArgumentException, which the catch below handles, so
                // one bad block keeps the whole old table.
                e.getValue().otherworld.validate(e.getKey());
            }

            traits = table;
            // Clearing the stamps makes the next once-a-second sweep re-apply every online player,
            // because no stored race matches any more. Until that sweep runs, traitsOf returns
            // null and the event handlers do nothing.
            applied.clear();
            return "loaded " + table.size() + " races from " + file
                    + (added > 0 ? " (" + added + " added with defaults)" : "");
        } catch (IOException | com.google.gson.JsonParseException | IllegalArgumentException e) {
            // On failure neither traits nor applied changes, so players keep the traits they
            // already have.
            AurenMod.LOG.error("Auren: could not read {}; keeping the races already loaded", file, e);
            return "could not read " + file + ": " + e.getMessage();
        }
    }

    /** Traits by race name; {@code null} for an unknown one. */
    @Nullable
    public static RaceTraits traits(String race) {
        return traits.get(race);
    }

    /** The race of a player's ACTIVE character, read off the roster. */
    public static java.util.Optional<String> raceOf(ServerPlayer player) {
        // Starts from the active character id for the player's UUID and scans that player's roster
        // for the matching character. No active character, no match, or a character with a null
        // race all give an empty result.
        java.util.Optional<String> id =
                xyz.fennerix.auren.AurenServer.activeCharacterId(player.m_20148_());
        if (id.isEmpty()) {
            return java.util.Optional.empty();
        }
        for (xyz.fennerix.auren.roster.RosterCharacter c :
                xyz.fennerix.auren.roster.RosterService.charactersOf(player.m_20148_())) {
            if (c.id.equals(id.get())) {
                return java.util.Optional.ofNullable(c.race);
            }
        }
        return java.util.Optional.empty();
    }

    /** The race currently applied to a player, or an empty string for none. */
    public static String appliedRace(ServerPlayer player) {
        // An empty string stands both for a player stamped with no race and for one not yet
        // stamped.
        return applied.getOrDefault(player, "");
    }

    /**
     * Every tick adds the race's extra hunger; once a second the race, the size and the
     * conditions are brought up to date.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at the END phase and only on the server side, because ServerPlayer is
        // required.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Hunger follows the race stamped at the last sweep, not the one in the roster right now.
        RaceTraits t = traitsOf(player);
        if (t != null && t.hunger != 0.0) {
            hunger(player, t.hunger);
        }
        // The tick counter modulo 20 lets the rest run once every 20 ticks, so checks in
        // conditions() count seconds.
        if (player.f_19797_ % 20 != 0) {
            return;
        }

        // A race missing from the table turns into "", which strips every race modifier instead of
        // leaving stale ones.
        String want = raceOf(player).filter(traits::containsKey).orElse("");
        // On a player's first sweep applied holds nothing, and "" never equals null, so even a
        // player with no race gets one apply that clears any leftover modifiers.
        if (!want.equals(applied.get(player))) {
            apply(player, want);
            // Read again because apply has just changed the stamp.
            t = traitsOf(player);
        }
        // The size hangs off the character's look too, not only the race, so it is re-stamped
        // whenever the look changes.
        long look = xyz.fennerix.auren.census.LookService.of(player)
                .orElse(xyz.fennerix.auren.census.Look.PLAIN).packed();
        // apply() already calls scale(), which records the look, so right after an apply this test
        // finds nothing changed.
        long seen = appliedLook.getOrDefault(player, xyz.fennerix.auren.census.Look.PLAIN.packed());
        if (look != seen) {
            // With no race the player is still sized, using a blank RaceTraits.
            scale(player, t == null ? new RaceTraits() : t);
        }
        if (t == null) {
            return;
        }

        conditions(player, t);
    }

    // ---------------------------------------------------------------------------------------

    private static void apply(ServerPlayer player, String race) {
        // want was filtered against the table, so race is either "" or a key that is present and
        // this lookup is never null. A blank RaceTraits gives each modifier whatever value that
        // blank holds.
        RaceTraits t = race.isEmpty() ? new RaceTraits() : traits.get(race);

        // ADDITION adds a flat amount. MULTIPLY_BASE adds value times the base, e.g. speed 0.1
        // means ten percent of the base speed.
        AttributeModifier.Operation add = AttributeModifier.Operation.ADDITION;
        AttributeModifier.Operation base = AttributeModifier.Operation.MULTIPLY_BASE;

        modifier(player, Attributes.f_22276_, HEALTH, "health", t.maxHealth, add);
        modifier(player, Attributes.f_22279_, SPEED, "speed", t.speed, base);
        modifier(player, Attributes.f_22284_, ARMOR, "armour", t.armor, add);
        modifier(player, Attributes.f_22285_, TOUGHNESS, "toughness", t.armorToughness, add);
        modifier(player, Attributes.f_22281_, ATTACK, "attack", t.attackDamage, add);
        modifier(player, Attributes.f_22283_, ATTACK_SPEED, "attack speed", t.attackSpeed, base);
        modifier(player, Attributes.f_22278_, KNOCKBACK, "knockback", t.knockbackResistance, add);
        modifier(player, Attributes.f_22286_, LUCK, "luck", t.luck, add);

        // Block and entity reach both take the same reach value under separate UUIDs.
        modifier(player, ForgeMod.BLOCK_REACH.get(), BLOCK_REACH, "reach", t.reach, add);
        modifier(player, ForgeMod.ENTITY_REACH.get(), ENTITY_REACH, "reach", t.reach, add);
        modifier(player, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP, "step",
                t.stepHeight, add);
        modifier(player, ForgeMod.SWIM_SPEED.get(), SWIM, "swim", t.swimSpeed, base);

        // Attributes from other mods are looked up by name. If the registry gives no attribute,
        // modifier() skips the write.
        modifier(player, named("irons_spellbooks", "spell_power"), SPELL_POWER, "spell power",
                t.spellPower, add);
        modifier(player, named("irons_spellbooks", "cooldown_reduction"), COOLDOWN,
                "cooldowns", t.cooldownReduction, add);

        modifier(player, named("cold_sweat", "cold_resistance"), COLD, "cold", t.coldResistance, add);
        modifier(player, named("cold_sweat", "heat_resistance"), HEAT_RES, "heat", t.heatResistance, add);
        // Cold Sweat has both a resistance and a dampening for each temperature.
        modifier(player, named("cold_sweat", "cold_dampening"), COLD_DAMP, "cold", t.coldDampening, add);
        modifier(player, named("cold_sweat", "heat_dampening"), HEAT, "heat", t.heatDampening, add);

        // The condition modifiers start from nothing again; conditions() sets them once a second.
        modifier(player, Attributes.f_22279_, IRON, "iron",
                0.0, base);
        // Zeroing removes the IRON, NIGHT_ATTACK and NIGHT_SPEED modifiers left by the previous
        // race, so a race without these conditions does not keep them.
        modifier(player, Attributes.f_22281_, NIGHT_ATTACK, "night", 0.0, add);
        modifier(player, Attributes.f_22279_, NIGHT_SPEED, "night", 0.0, base);

        // A modifier that came off cannot leave a player above the new ceiling.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }

        scale(player, t);
        // Pehkui takes a multiplier, so the race's bonus is added to 1; miningSpeed 0.25 gives
        // 1.25.
        Pehkui.setMiningSpeed(player, (float) (1.0 + t.miningSpeed));
        Pehkui.setJump(player, (float) t.jump);

        // The stamp is written after the modifiers, so traitsOf sees the new race only once it is
        // in place.
        applied.put(player, race);
        // Forgetting the last exhaustion makes hunger() take a fresh baseline instead of counting
        // a gain across the switch, and the drying count also restarts at zero.
        lastExhaustion.remove(player.m_20148_());
        dry.remove(player.m_20148_());
        // Tells RaceSync about the new race, including "" for none.
        RaceSync.changed(player, race);
        AurenMod.LOG.debug("Auren: {} now carries the traits of {}",
                player.m_36316_().getName(), race.isEmpty() ? "no race" : race);
    }

    /**
     * Size the player: their RACE's scale, times their LOOK's width/height factors. Applied
     * whenever the race or the look changes.
     */
    private static void scale(ServerPlayer player, RaceTraits t) {
        xyz.fennerix.auren.census.Look look = xyz.fennerix.auren.census.LookService.of(player)
                .orElse(xyz.fennerix.auren.census.Look.PLAIN);
        // Width and height are the race scale times the look's own factors; scale 0.8 with a
        // height factor of 1.1 gives about 0.88.
        Pehkui.setModelScale(player,
                (float) t.scale * look.widthFactor(),
                (float) t.scale * look.heightFactor());
        // Records the look packed into a long, which onPlayerTick compares every second to decide
        // whether to resize.
        appliedLook.put(player, look.packed());
    }

    /** Everything that depends on where the player is standing and what they have on. */
    private static void conditions(ServerPlayer player, RaceTraits t) {
        Level level = player.m_9236_();
        BlockPos head = player.m_20183_().m_7494_();
        // Night and sunlight only count in the overworld, so in other dimensions both are always
        // false.
        boolean overworld = level.m_46472_() == Level.f_46428_;
        boolean night = overworld && level.m_46462_();
        boolean inWater = player.m_20069_() || player.m_204029_(FluidTags.f_13131_);
        boolean wet = player.m_20070_();
        boolean underSun = overworld && level.m_46461_() && !level.m_46471_()
                && level.m_45527_(head);

        // ---- nightVision ---------------------------------------------------------------

        boolean see = switch (t.nightVision) {
            // Night vision modes come from the traits file; any unrecognised text gives none.
            case "always" -> true;
            case "night" -> night;
            case "water" -> player.m_204029_(FluidTags.f_13131_);
            case "underground" -> head.m_123342_() < 50 && !level.m_45527_(head);
            default -> false;
        };
        // Twenty seconds, topped up long before it runs out.
        keep(player, MobEffects.f_19611_, 0, see, 400);
        // Fire resistance and water breathing last 60 ticks. Since this runs every 20 ticks and
        // keep() refreshes below duration minus 30, they never drop below 20 ticks while still
        // wanted.
        keep(player, MobEffects.f_19607_, 0, t.fireImmune, 60);
        keep(player, MobEffects.f_19608_, 0, t.waterBreathing && inWater, 60);

        // ---- sunlight --------------------------------------------------------------------

        int slow = -1;  // -1: take any of ours off. >=0: put it on (or leave it) at that level.
        int weak = -1;
        int fatigue = -1;
        // Stone gives amplifier 1 (the second level) of the first effect; weak gives the first
        // level. Level -1 means the effect is not wanted.
        if (underSun && t.sunlight.equals("weak")) {
            slow = 0; weak = 0;
        }
        if (underSun && t.sunlight.equals("stone")) {
            slow = 1; weak = 0; fatigue = 0;
        }

        // ---- waterWeakness: in water or rain ---------------------------------------------

        if (t.waterWeakness && wet) {
            // max raises an unset level to 0 without lowering a stone race's 1; stone in the rain
            // keeps slow at 1.
            slow = Math.max(slow, 0);
            weak = Math.max(weak, 0);
        }

        // ---- dryOutSeconds ---------------------------------------------------------------

        if (t.dryOutSeconds > 0) {
            // The dry count goes up by one per call, i.e. once a second, and being wet resets it
            // to zero.
            int out = wet ? 0 : dry.merge(player.m_20148_(), 1, Integer::sum);
            if (wet) {
                dry.put(player.m_20148_(), 0);
            }
            // Warns exactly once, 60 seconds ahead; with dryOutSeconds 300 that is at 240. A limit
            // of 60 or under gives a target the dry count never reaches, so no warning.
            if (!wet && out == t.dryOutSeconds - 60) {
                player.m_5661_(Component.m_237115_("race.auren.drying_soon"), true);
            }
            // Past the limit the penalties stay on, and the message repeats whenever the count is
            // a multiple of 30.
            if (out >= t.dryOutSeconds) {
                slow = Math.max(slow, 0);
                weak = Math.max(weak, 0);
                // With a limit of 300 the message shows at 300, 330, 360 and so on.
                if (out % 30 == 0) {
                    player.m_5661_(Component.m_237115_("race.auren.drying"), true);
                }
            }
        }

        // Each effect is kept at its level, or ours is taken off when the level stayed -1;
        // max(...,0) only stops a negative amplifier from being passed.
        keep(player, MobEffects.f_19597_, Math.max(slow, 0), slow >= 0, 60);
        keep(player, MobEffects.f_19613_, Math.max(weak, 0), weak >= 0, 60);
        keep(player, MobEffects.f_19599_, Math.max(fatigue, 0), fatigue >= 0, 60);

        // ---- night -----------------------------------------------------------------------

        modifier(player, Attributes.f_22281_, NIGHT_ATTACK, "night",
                night ? t.nightAttack : 0.0, AttributeModifier.Operation.ADDITION);
        // Outside the night these are written as 0, which removes them.
        modifier(player, Attributes.f_22279_, NIGHT_SPEED, "night",
                night ? t.nightSpeed : 0.0, AttributeModifier.Operation.MULTIPLY_BASE);

        // ---- ironArmorSpeed ----------------------------------------------------------------

        if (t.ironArmorSpeed != 0.0) {
            // Counts armour pieces again each second, so taking armour off takes effect within a
            // second.
            int pieces = ironPieces(player);
            // The cost scales with pieces: ironArmorSpeed 0.05 with four pieces gives -0.2, twenty
            // percent off base speed. A race with 0 keeps the zero set by apply().
            modifier(player, Attributes.f_22279_, IRON, "iron",
                    -t.ironArmorSpeed * pieces, AttributeModifier.Operation.MULTIPLY_BASE);
        }

        // ---- regeneration -----------------------------------------------------------------

        // Every two seconds, once ten seconds have passed since the last hit by a mob.
        if (t.regeneration > 0.0 && player.f_19797_ % 40 == 0 && player.m_21223_() < player.m_21233_()
                && player.f_19797_ - player.m_21213_() > 200) {
            // The tick counter is always a multiple of 20 here, so the %40 test passes on every
            // other call.
            player.m_5634_((float) t.regeneration);
        }

        // ---- noHunger ----------------------------------------------------------------------
        //
        // Hold the bar at 18 with no saturation. Creative keeps its bar.

        if (t.noHunger && !player.m_150110_().f_35934_) {
            // Survival only. In creative the bar is left as it is.
            FoodData food = player.m_36324_();
            food.m_38705_(18);
            food.m_38717_(0.0F);
        }

        // ---- immune ------------------------------------------------------------------------

        for (String effect : t.immune) {
            // Already active immune effects are stripped every second, while onEffect blocks new
            // ones. Only effects named in the registry count.
            MobEffect e = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.m_135820_(effect));
            if (e != null && player.m_21023_(e)) {
                player.m_21195_(e);
            }
        }
    }

    /**
     * Keep an effect of ours at a level, refreshing it before it runs out; or, with
     * {@code want == false}, take OUR effect of it off. Effects that are not ours are never
     * touched in either direction.
     */
    private static void keep(ServerPlayer player, MobEffect effect, int amplifier, boolean want,
                             int duration) {
        // The effect currently on the player, or null.
        MobEffectInstance have = player.m_21124_(effect);
        // "Ours" is the very instance we gave last, still ambient and hidden as we gave it: another
        // source's effect may look just like it, and one merged into ours changes those flags.
        Map<MobEffect, MobEffectInstance> mine =
                given.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        boolean ours = have != null && have == mine.get(effect)
                && have.m_19571_() && !have.m_19572_();
        // When another source's effect of this kind is present and not ours, nothing happens, so a
        // stronger or longer potion is left alone.
        if (want) {
            // Ours is refreshed once fewer than duration minus 30 ticks remain; with 400 that
            // means below 370, so within about two sweeps.
            if (have == null || (ours && (have.m_19557_() < duration - 30
                    || have.m_19564_() != amplifier))) {
                // Ours is removed first when the level differs, so the new instance replaces it
                // even when the new level is lower.
                if (ours && have.m_19564_() != amplifier) {
                    player.m_21195_(effect);
                }
                player.m_7292_(new MobEffectInstance(effect, duration, amplifier, true, false, true));
                // Read back, as the host may merge the new one into the instance already on the
                // player; that instance is recognised as ours next time.
                mine.put(effect, player.m_21124_(effect));
            }
        } else if (ours) {
            player.m_21195_(effect);
        }
    }

    /**
     * Set (or take off) one of our attribute modifiers. Skips the write when nothing has changed.
     */
    private static void modifier(Player player, @Nullable Attribute attribute, UUID id,
                                 String name, double value, AttributeModifier.Operation op) {
        // Attributes looked up by name that are not present come in as null.
        if (attribute == null) {
            return;
        }
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst == null) {
            return;  // The attribute is not one this entity has; nothing to write.
        }
        AttributeModifier current = inst.m_22111_(id);
        // Comparison is exact, so writing the same value each second costs nothing.
        if (current != null && current.m_22218_() == value && current.m_22217_() == op) {
            return;
        }
        // The old one is taken off before the new one is added, so the same UUID is never added
        // twice.
        if (current != null) {
            inst.m_22120_(id);
        }
        // Zero means off: the modifier is removed and nothing replaces it.
        if (value != 0.0) {
            inst.m_22118_(new AttributeModifier(id, "auren race: " + name, value, op));
        }
    }

    /**
     * Looks up another mod's attribute by namespace and path.
     */
    @Nullable
    private static Attribute named(String ns, String path) {
        return ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ns, path));
    }

    /** How many iron or chainmail armour pieces this player is wearing. */
    private static int ironPieces(Player player) {
        int n = 0;
        // Only the four armour slots count, so the result is 0 to 4.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack s = player.m_6844_(slot);
            // Only armour of the iron or chainmail material counts; other items in the slot are
            // skipped.
            if (s.m_41720_() instanceof ArmorItem a
                    && (a.m_40401_() == ArmorMaterials.IRON || a.m_40401_() == ArmorMaterials.CHAIN)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Add extra exhaustion in proportion to the exhaustion the player has just gained.
     */
    private static void hunger(ServerPlayer player, double extra) {
        // Creative players are skipped; lastExhaustion then keeps its older value.
        if (player.m_150110_().f_35934_) {
            return;
        }
        FoodData food = player.m_36324_();
        // Exhaustion is read every tick and compared with the last tick's reading.
        float now = food.m_150380_();
        Float last = lastExhaustion.get(player.m_20148_());
        // With no baseline, the first tick only records one.
        if (last != null) {
            // A lower reading means the value wrapped at 4: last 3.8, now 0.3 gives 0.3 + 4 - 3.8
            // = 0.5, and extra 0.5 adds 0.25.
            float gained = now >= last ? now - last : now + 4 - last;
            // Exhaustion wraps at 4; a gain outside (0, 4) is not counted.
            if (gained > 0 && gained < 4) {
                food.m_38703_((float) (gained * extra));
                // Read again after adding, so the extra added here is not counted as a new gain on
                // the next tick.
                now = food.m_150380_();
            }
        }
        lastExhaustion.put(player.m_20148_(), now);
    }

    public static void onXp(PlayerXpEvent.XpChange event) {
        // Only XP gains on the server side are scaled; losses and zero pass unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) {
            return;
        }
        RaceTraits t = traitsOf(player);
        if (t == null || t.experience == 0.0) {
            return;
        }
        // Round a fraction up with its probability, rather than every orb or none.
        double scaled = event.getAmount() * (1.0 + t.experience);
        // Amount 3 with experience 0.5 gives 4.5, so 4 orbs plus a fifth with chance 0.5.
        int whole = (int) Math.floor(scaled);
        if (player.m_217043_().m_188500_() < scaled - whole) {
            whole++;
        }
        // A negative bonus below -1 makes scaled negative, so the result is held at 0.
        event.setAmount(Math.max(0, whole));
    }

    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RaceTraits t = traitsOf(player);
        // Visibility 1.0 means unchanged; other values are multiplied into how easily mobs see the
        // player.
        if (t != null && t.visibility != 1.0) {
            event.modifyVisibility(t.visibility);
        }
    }

    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RaceTraits t = traitsOf(player);
        if (t != null && t.fallDamage != 1.0) {
            // Multiplies the existing multiplier, so other changes to fall damage are kept;
            // fallDamage 0.5 halves it.
            event.setDamageMultiplier(event.getDamageMultiplier() * (float) t.fallDamage);
        }
    }

    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RaceTraits t = traitsOf(player);
        // Scales every heal, including the race's own regeneration from conditions().
        if (t != null && t.healing != 1.0) {
            event.setAmount(event.getAmount() * (float) t.healing);
        }
    }

    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RaceTraits t = traitsOf(player);
        if (t == null || t.immune.isEmpty()) {
            return;
        }
        // The effect's registry name, e.g. "minecraft:poison", is matched as written against the
        // immune list.
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_());
        if (id != null && t.immune.contains(id.toString())) {
            // DENY stops the effect from being applied at all.
            event.setResult(Event.Result.DENY);
        }
    }

    public static void onLogout(ServerPlayer player) {
        // The WeakHashMaps would drop entries once the player object is gone, but the UUID-keyed
        // maps would not, so all five are cleared here.
        applied.remove(player);
        appliedLook.remove(player);
        lastExhaustion.remove(player.m_20148_());
        dry.remove(player.m_20148_());
        given.remove(player.m_20148_());
        RaceSync.left(player);
    }

    /** Traits for a player's applied race, or null if none. */
    @Nullable
    private static RaceTraits traitsOf(ServerPlayer player) {
        String race = applied.get(player);
        // A stamp of "" or a race missing from the current table both give null, which every
        // handler reads as no race.
        return race == null || race.isEmpty() ? null : traits.get(race);
    }
}
