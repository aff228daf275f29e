/*
 * Declares the steward's settings as one Forge config spec with four tables: steward, building,
 * supply and upkeep. Each table is opened by push and closed by pop, so its keys sit under that
 * table's name, for example steward.enabled and supply.seconds. Every value is a handle tied to
 * SPEC, which is built once after all the definitions; reading a handle gives whatever SPEC
 * currently holds. The class only holds settings: nothing here acts on them.
 */
package xyz.fennerix.villagers.steward;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StewardConfig {

    public static final String FILE = "auren-steward.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> TOWNS;
    public static final ForgeConfigSpec.IntValue MINUTES;
    public static final ForgeConfigSpec.BooleanValue RAISED;
    public static final ForgeConfigSpec.BooleanValue CLAIM;
    public static final ForgeConfigSpec.BooleanValue CLEAR_OLD;
    public static final ForgeConfigSpec.BooleanValue LEVEL;
    public static final ForgeConfigSpec.BooleanValue PATHS;
    public static final ForgeConfigSpec.IntValue MAX_FILL;
    public static final ForgeConfigSpec.IntValue PATH_WIDTH;
    public static final ForgeConfigSpec.BooleanValue PROVIDE;
    public static final ForgeConfigSpec.IntValue PROVIDE_SECONDS;
    public static final ForgeConfigSpec.IntValue PROVIDE_MOST;
    public static final ForgeConfigSpec.BooleanValue UPGRADE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The steward: a town's own builder of new buildings. OFF. On, it asks the web app every few minutes what each town",
                  "below may build next, sets the building's hut on its plot with its blueprint, and gives the work to a builder.")
         .push("steward");

        ENABLED = b.define("enabled", false);

        // Any non-blank string passes, so a name that matches no colony or plan is still accepted
        // at this point; by default the list holds one town.
        TOWNS = b.comment("The towns it works for: each is the name of a MineColonies colony and of a plan on the web app.")
                 .defineList("towns", List.of("Wulfstead"), v -> v instanceof String s && !s.isBlank());

        // This is kept between 1 and 120 minutes and defaults to 5.
        MINUTES = b.comment("How often it asks, in minutes.").defineInRange("minutes", 5, 1, 120);

        // This pop is needed before the next push; without it, the building keys would nest inside
        // the steward table.
        b.pop();

        b.comment("How it builds.").push("building");

        RAISED = b.comment("false: the colony's own builders build it, block by block, and need the materials in the warehouse as for any building.",
                           "true: the building stands at once at level 1, with no materials and no builder. Quicker, and nothing is earned.")
                  .define("raised", false);

        CLAIM = b.comment("A plot beyond the colony's border: claim the chunks for the colony (true), or leave the plot unbuilt (false).",
                          "This is how a town grows past MineColonies' own size limit.")
                 .define("claimBeyondBorder", true);

        CLEAR_OLD = b.comment("A plot that lies over something already built: take it down first (true), or leave the plot unbuilt (false).",
                              "An older building of the colony on the plot is removed from the colony and its blocks cleared; anything else standing",
                              "on the plot is cleared from the ground up. The town hall is never taken down: a plot over it is refused.")
                     .define("clearOld", true);

        LEVEL = b.comment("Fill the hollows under a plot with earth up to its level before building, so nothing hangs in the air. Never digs.")
                 .define("levelGround", true);

        // The range is 0 to 8 and the default is 4; at the top of the range, hollows up to 8
        // blocks deep are filled.
        MAX_FILL = b.comment("The deepest hollow it will fill, in blocks. A deeper one is left as it is.")
                    .defineInRange("maxFill", 4, 0, 8);

        PATHS = b.comment("Lay the planned path to a plot when it begins the plot: grass and earth become path, nothing else is touched.")
                 .define("layPaths", true);

        // This is kept between 1 and 4 blocks and defaults to 3.
        PATH_WIDTH = b.comment("How wide a path is, in blocks.").defineInRange("pathWidth", 3, 1, 4);

        b.pop();

        b.comment("Supplies. A town of colonists with no player behind it has nobody to stock its warehouse, so the steward does it:",
                  "whatever the town's people and buildings ask for and the colony cannot make or fetch itself (building materials, tools,",
                  "food) is put in the building that asked, at once, as a staff member in creative mode can do by hand. Only for the towns",
                  "above, and only while the steward is on. Nothing is given to a player.")
         .push("supply");

        // This value has no comment of its own; the supply table comment above describes it. It
        // defaults to true.
        PROVIDE = b.define("provide", true);

        // This is kept between 5 and 600 seconds and defaults to 20.
        PROVIDE_SECONDS = b.comment("How often it looks for open requests, in seconds.").defineInRange("seconds", 20, 5, 600);

        // This is kept between 1 and 200 requests per town per look and defaults to 30.
        PROVIDE_MOST = b.comment("The most requests it answers for one town in one look.").defineInRange("mostAtOnce", 30, 1, 200);

        b.pop();

        b.comment("Upkeep: when the town has nothing else building, the steward orders the upgrade of its lowest building that a staffed builder",
                  "can raise (a builder can raise a building no higher than their own hut, so builders' huts go first). One at a time.",
                  "OFF: an order has been seen to be made on the rig, but no builder has yet been watched carrying one out.")
         .push("upkeep");

        // This is false by default, unlike provide, which starts true.
        UPGRADE = b.define("upgrade", false);

        b.pop();
        // SPEC is built after the last pop, so every value defined above belongs to it and no
        // table is left open.
        SPEC = b.build();
    }

    private StewardConfig() {}
}
