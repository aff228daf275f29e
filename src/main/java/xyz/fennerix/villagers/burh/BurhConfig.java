/*
 * Builds the Forge config spec for burhs in one static block. Settings fall into two sections,
 * burhs and raids, each opened with push and closed with pop, and build then fixes the layout into
 * SPEC. Callers read each setting through its handle's get(), as Burhs does with APART and
 * MIN_VILLAGERS.
 */
package xyz.fennerix.villagers.burh;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Settings for burhs, kept in their own file: how villages are found as burhs, and how their raids,
 * reprisals and skirmishes go.
 */
public final class BurhConfig {
    private BurhConfig() {}

    /**
     * Name of the separate TOML file that these settings are written to, apart from the mod's
     * other config.
     */
    public static final String FILE = "auren-burhs.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue MIN_VILLAGERS;
    /**
     * A distance in blocks, 48 to 1000. Burhs.look skips any bell within this horizontal distance
     * of a known burh's bell, so it also sets how closely burhs can stand to one another.
     */
    public static final ForgeConfigSpec.IntValue APART;

    public static final ForgeConfigSpec.BooleanValue RAIDS;
    public static final ForgeConfigSpec.DoubleValue RAID_CHANCE;
    public static final ForgeConfigSpec.IntValue RAIDERS_BASE;
    public static final ForgeConfigSpec.IntValue RAIDERS_MAX;
    public static final ForgeConfigSpec.IntValue RAID_MINUTES;
    public static final ForgeConfigSpec.BooleanValue REPRISALS;
    public static final ForgeConfigSpec.DoubleValue SKIRMISH_CHANCE;

    static {
        // Every define between a push and its pop lands in that section, so burhs.enabled and
        // raids.enabled are separate keys even though both are named enabled.
        var b = new ForgeConfigSpec.Builder();

        b.comment("Burhs: every village with a bell is a small state of its own. It has a name, stores, a need, a rival,",
                "and a memory of each House: it can be befriended, sworn to a House, robbed, defended and raided.",
                "Villages are found, never made: one is entered on the roll when a player first comes near its bell.")
                .push("burhs");
        ENABLED = b.define("enabled", false);
        MIN_VILLAGERS = b.comment("Villagers needed round a bell for it to count as a burh.")
                .defineInRange("minVillagers", 4, 1, 40);
        APART = b.comment("Bells nearer than this (blocks) to a known burh belong to it.")
                .defineInRange("apart", 160, 48, 1000);
        b.pop();

        b.comment("Raids. Brigands come for a burh's stores. They are real mobs, spawned only while a player is near enough to see them;",
                "a raid nobody comes to is settled on paper a real day later. Raiders are pillagers and vindicators: they break nothing.")
                .push("raids");
        RAIDS = b.define("enabled", true);
        RAID_CHANCE = b.comment("The chance, each real day, that brigands come for a burh with full stores (less with lean ones; much less if a House has its oath).")
                .defineInRange("chancePerDay", 0.20d, 0d, 1d);
        // The two ranges are checked separately, so the spec itself does not require raidersBase
        // to stay at or below raidersMax.
        RAIDERS_BASE = b.defineInRange("raidersBase", 4, 1, 30);
        RAIDERS_MAX = b.defineInRange("raidersMax", 12, 1, 60);
        RAID_MINUTES = b.comment("A raid nobody has broken in this many minutes is the raiders' win.")
                .defineInRange("minutes", 10, 2, 60);
        REPRISALS = b.comment("A burh that hates a House sends men after that House's people when they come near, once a real day at most.")
                .define("reprisals", true);
        SKIRMISH_CHANCE = b.comment("The chance, each real day, that a burh and its rival come to blows.")
                .defineInRange("skirmishChancePerDay", 0.10d, 0d, 1d);
        b.pop();

        // Assigned last, after every value above has been defined on the builder; the handles
        // belong to this built spec.
        SPEC = b.build();
    }
}
