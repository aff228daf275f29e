/*
 * Declares the mod's per-world settings for naming, talk range, the penalty for hitting a
 * villager, spouse-death notices and children. The static block defines each value on one builder
 * and then builds SPEC, which AurenVillagers registers as the SERVER config.
 */
package xyz.fennerix.villagers;

import net.minecraftforge.common.ForgeConfigSpec;

/** The mod's server config. */
public final class Config {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue NAME_VILLAGERS;
    public static final ForgeConfigSpec.DoubleValue TALK_DISTANCE;
    public static final ForgeConfigSpec.IntValue HURT_PENALTY;
    /**
     * Names, talk distance, the hurt penalty and spouse-death notices are defined first; the
     * children limits follow.
     */
    public static final ForgeConfigSpec.BooleanValue ANNOUNCE_SPOUSE_DEATH;

    // children: how many, how often, how soon grown
    public static final ForgeConfigSpec.IntValue MAX_CHILDREN;
    public static final ForgeConfigSpec.IntValue CHILD_COOLDOWN_DAYS;
    public static final ForgeConfigSpec.IntValue CHILD_GROWS_DAYS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        NAME_VILLAGERS = b.comment("Give a villager with no name an Auren name (its vanilla custom name) when it first loads.",
                "Villagers that already have a name keep it.")
                .define("nameVillagers", true);
        // Range 2.0 to 16.0, default 6.0.
        TALK_DISTANCE = b.comment("How close a player must stand to talk to or give to a villager.")
                .defineInRange("talkDistance", 6.0, 2.0, 16.0);
        // Range 0 to 100, default 10, so 0 is allowed.
        HURT_PENALTY = b.comment("Hearts lost with a villager each time you hit it.")
                .defineInRange("hurtPenalty", 10, 0, 100);
        ANNOUNCE_SPOUSE_DEATH = b.comment("Tell an online player when the villager they are wed to dies.")
                .define("announceSpouseDeath", true);
        // Range 0 to 12, default 3.
        MAX_CHILDREN = b.comment("Children a character may have alive at once.")
                .defineInRange("maxChildren", 3, 0, 12);
        // The cooldown may be 0, while growth time below has a floor of 1 day, default 8.
        CHILD_COOLDOWN_DAYS = b.comment("In-game days between one birth and the next.")
                .defineInRange("childCooldownDays", 3, 0, 1000);
        CHILD_GROWS_DAYS = b.comment("In-game days until a child is grown, and can be taken up as an heir (auren-link).")
                .defineInRange("childGrowsDays", 8, 1, 1000);
        // build() must come after every define call, or a value defined later would not belong to
        // SPEC.
        SPEC = b.build();
    }

    /**
     * Private, as the class only holds static handles.
     */
    private Config() {}
}
