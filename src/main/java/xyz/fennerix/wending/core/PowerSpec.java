/*
 * Holds two fixed lookup tables that are built once in static initialisers. DISCIPLINES maps five
 * kind names to discipline ids. ALL maps each power id to a Spec holding its kind, mana, cooldown,
 * range and player-facing text. Both are LinkedHashMaps behind read-only views, so callers iterate
 * in insertion order and any put through the view throws UnsupportedOperationException. A Spec's
 * kind uses the same strings as the DISCIPLINES keys, so for those five kinds it can be looked up
 * there.
 */
package xyz.fennerix.wending.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Power metadata keyed by identifier. */
public final class PowerSpec {
    /**
     * Holds one power's fixed data. The numbers in the description are written by hand next to the
     * numeric fields, so door_step's range 10 and its "up to 10 blocks" text must change together.
     * Powers that touch only the caster's own state, such as mend_flesh and quench, use range 0.
     */
    public record Spec(String id, String kind, int mana, int cooldown, int range, String description) {
    }

    /**
     * Only Flame, Water, Storm, Light and Sound have entries, so looking up any other kind from
     * ALL, such as Stone or Glass, gets null from Map.get.
     */
    public static final Map<String, String> DISCIPLINES;

    static {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("Flame", "flame_alchemy");
        d.put("Water", "water_alchemy");
        d.put("Storm", "storm_alchemy");
        d.put("Light", "light_alchemy");
        d.put("Sound", "sound_alchemy");
        // The local map d is never exposed, so this read-only view is the only way to reach it and
        // its contents cannot change after this line.
        DISCIPLINES = Collections.unmodifiableMap(d);
    }

    /**
     * Every key equals the id field of its Spec. Nothing checks this, so a new entry must write
     * the same string twice.
     */
    public static final Map<String, Spec> ALL;

    static {
        // This insertion order is the iteration order of ALL. It is not alphabetical, because
        // grounding through quench and the Storm, Light and Sound groups are appended after
        // water_lance.
        Map<String, Spec> p = new LinkedHashMap<>();
        // The Margins kind has no DISCIPLINES entry, and this text promises exactly 9 cobblestone
        // per cast.
        p.put("circleless_turn", new Spec("circleless_turn", "Margins", 20, 8, 0,
                "Clap and turn 9 carried cobblestone into stone bricks with the configured matter loss. No circle or focus is needed."));
        p.put("faultline", new Spec("faultline", "Stone", 30, 14, 5,
                "Send a shockwave through nearby foes, damaging and throwing them back."));
        p.put("flame_fan", new Spec("flame_fan", "Flame", 32, 14, 8,
                "Sweep a cone of flame through foes: 2 hearts of damage and 3 seconds of fire. Does not ignite terrain."));
        p.put("flame_snap", new Spec("flame_snap", "Flame", 18, 6, 16,
                "Snap a focused ignition into your target: 3 hearts of damage and 4 seconds of fire. Rain and immersion prevent ignition."));
        p.put("flash_step", new Spec("flash_step", "Flame", 22, 10, 0,
                "Burst forward in a trail of sparks. Begins on solid ground; rain and immersion prevent ignition."));
        p.put("frostbind", new Spec("frostbind", "Water", 20, 10, 12,
                "Chill and bind your target with extreme slowness for 6 seconds. Requires water."));
        // Migration renames gate_step to door_step, so migrated skills, equippedPower and
        // powerReady entries all land on this key; gate_step itself has no entry.
        p.put("door_step", new Spec("door_step", "Margins", 36, 16, 10,
                "Fold a clear path into a circleless step of up to 10 blocks. A clear, supported landing is required."));
        p.put("iron_fist", new Spec("iron_fist", "Ore", 24, 8, 4,
                "Deliver a heavy, close-range iron strike."));
        p.put("lodestone_pull", new Spec("lodestone_pull", "Ore", 16, 9, 12,
                "Draw a creature toward you with a magnetic tug."));
        p.put("mend_flesh", new Spec("mend_flesh", "Flesh", 20, 12, 0,
                "Restore 3 hearts to your own living flesh."));
        p.put("ore_sense", new Spec("ore_sense", "Ore", 20, 20, 7,
                "Reveal nearby exposed and buried ore with shimmering particles for a moment."));
        p.put("prism_lance", new Spec("prism_lance", "Glass", 14, 5, 20,
                "Focus a glittering lance into the creature in your sights."));
        p.put("purge", new Spec("purge", "Flesh", 18, 14, 0,
                "Purge poison, wither, and weakness from your body."));
        p.put("refraction", new Spec("refraction", "Glass", 24, 10, 6,
                "Blink along your sightline to a clear, supported space within 6 blocks."));
        p.put("riptide_step", new Spec("riptide_step", "Water", 18, 9, 0,
                "Ride a forward surge, from the ground or while swimming. Requires water; does not prevent fall damage."));
        p.put("rootbind", new Spec("rootbind", "Wood", 16, 9, 12,
                "Root the creature in your sights with powerful slowness for 4 seconds."));
        p.put("shatterfan", new Spec("shatterfan", "Glass", 28, 12, 8,
                "Scatter a fan of cutting glass at creatures ahead of you."));
        // This is the one description that names a lasting cost to the caster beyond mana and
        // cooldown; no Spec field holds that cost.
        p.put("siphon", new Spec("siphon", "Flesh", 28, 12, 10,
                "Drain a creature to recover health. Every cast takes a permanent Toll and forms a hostile Miswrought."));
        p.put("springstep", new Spec("springstep", "Wood", 14, 8, 0,
                "Launch yourself forward and upward. Choose your landing carefully."));
        p.put("stone_shot", new Spec("stone_shot", "Stone", 14, 5, 16,
                "Hurl a focused stone strike at the creature in your sights."));
        p.put("stone_ward", new Spec("stone_ward", "Stone", 18, 18, 0,
                "Grow a stone shell: +8 armour for 8 seconds."));
        p.put("tidal_wave", new Spec("tidal_wave", "Water", 30, 14, 7,
                "Sweep foes ahead of you with a tidal surge: damage, knockback and slowing. Requires water."));
        p.put("unmake_bindings", new Spec("unmake_bindings", "Margins", 26, 16, 0,
                "Break slowness, poison, wither and weakness upon your body, and extinguish yourself through circleless alchemy."));
        p.put("verdant_pulse", new Spec("verdant_pulse", "Wood", 30, 20, 5,
                "Restore 3 hearts to yourself and your nearby tamed companions."));
        p.put("water_lance", new Spec("water_lance", "Water", 16, 6, 16,
                "Drive a lance of water into a creature for 2 hearts of damage and a strong shove. Requires nearby water or a carried water bucket."));
        p.put("grounding", new Spec("grounding", "Stone", 14, 26, 0,
                "End levitation on yourself. You still take ordinary fall damage."));
        p.put("vein_assay", new Spec("vein_assay", "Ore", 12, 10, 12,
                "Identify the exposed ore block in your sights. Requires a clear view and reveals nothing behind stone."));
        p.put("thorn_lash", new Spec("thorn_lash", "Wood", 17, 12, 5,
                "Strike a creature in reach for 2 hearts and knock it back."));
        p.put("settle_stomach", new Spec("settle_stomach", "Flesh", 14, 24, 0,
                "Remove Hunger and Nausea from yourself. Does not restore food or saturation."));
        p.put("surveyors_prism", new Spec("surveyors_prism", "Glass", 10, 8, 20,
                "Measure a visible surface up to 20 blocks away and mark it briefly for your eyes alone."));
        p.put("ember_breath", new Spec("ember_breath", "Flame", 16, 24, 0,
                "Clear accumulated freezing from yourself. Wet ignition rules still apply."));
        p.put("quench", new Spec("quench", "Water", 16, 24, 0,
                "Put out flames on yourself using nearby water or a carried water bucket."));
        // Storm Alchemy: needs open sky.
        p.put("gust", new Spec("gust", "Storm", 18, 8, 6,
                "Push the creatures in front of you back with a blast of wind. No damage. Needs open sky."));
        // Each Storm entry repeats its open-sky condition in its own text. The condition lives
        // only in the description, not in any Spec field.
        p.put("updraft", new Spec("updraft", "Storm", 20, 12, 0,
                "Ride a rising wind about 6 blocks straight up, then fall slowly for 5 seconds. Begins on solid ground; needs open sky."));
        p.put("static_strike", new Spec("static_strike", "Storm", 22, 8, 16,
                "Strike your target with gathered static: 3 hearts, or 5 in a thunderstorm. No lightning bolt, no fire. Needs open sky."));
        p.put("tailwind", new Spec("tailwind", "Storm", 16, 20, 0,
                "Run with the wind at your back: Speed II for 8 seconds. Needs open sky."));
        // Light Alchemy.
        p.put("searing_ray", new Spec("searing_ray", "Light", 18, 6, 20,
                "Focus light into your target: 2 hearts, or 6 against the undead. Needs light level 10 or brighter."));
        // At 60, this is the longest cooldown in the table, the same number as the seconds of
        // Night Vision in its text.
        p.put("lantern_eyes", new Spec("lantern_eyes", "Light", 12, 60, 0,
                "Hold the light in your eyes: Night Vision for 60 seconds. Needs light level 10 or brighter to cast."));
        p.put("sunflare", new Spec("sunflare", "Light", 20, 14, 8,
                "Flare light around you: hostile mobs glow for 10 seconds and the undead among them take 2 hearts. Never touches players. Needs light level 10 or brighter."));
        p.put("dawn_mending", new Spec("dawn_mending", "Light", 20, 24, 0,
                "Let warm light knit you: Regeneration for 8 seconds. Needs light level 10 or brighter."));
        // Sound Alchemy: refused underwater.
        p.put("shatter_note", new Spec("shatter_note", "Sound", 20, 8, 12,
                "Strike a note through your target: 3 hearts, through its armour. Cannot be cast underwater."));
        // The range of 16 matches the 16-block radius in the description.
        p.put("echo_sense", new Spec("echo_sense", "Sound", 14, 20, 16,
                "Listen for echoes: mobs within 16 blocks glow for 6 seconds. Never reveals players. Cannot be cast underwater."));
        p.put("thunderclap", new Spec("thunderclap", "Sound", 24, 12, 4,
                "Clap a booming note: every foe within 4 blocks takes 1 heart and is thrown back. Cannot be cast underwater."));
        p.put("clear_head", new Spec("clear_head", "Sound", 12, 24, 0,
                "Ring your senses clear: removes Blindness and Darkness from yourself. Cannot be cast underwater."));
        // ALL is a read-only view of p, and p is local to this block, so after this line nothing
        // can add to or remove from the table.
        ALL = Collections.unmodifiableMap(p);
    }
}
