/*
 * Builds the Forge config spec for auren-laf.toml once, in a static initializer. Each system gets
 * its own pushed section, which holds an enabled switch that defaults to false plus any numbers it
 * can be tuned by. SPEC is built only after every value is defined. The final value handles are
 * set in that one block, so they and the spec always match, and other code reads settings through
 * them.
 */
package xyz.fennerix.laf;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * auren-laf.toml. Every system here has its own switch, and each is off by default.
 */
public final class LafConfig {

    public static final String FILE = "auren-laf.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue CRAEFT;
    public static final ForgeConfigSpec.BooleanValue RELICS;
    public static final ForgeConfigSpec.BooleanValue HORD;
    public static final ForgeConfigSpec.BooleanValue DAILY;
    public static final ForgeConfigSpec.BooleanValue GAFOL;
    public static final ForgeConfigSpec.BooleanValue ORES;
    public static final ForgeConfigSpec.BooleanValue ENCHANTS;

    /**
     * Used as k in total xp = k × L², so with the default 40, level 10 needs 4,000 and level 50
     * needs 100,000.
     */
    public static final ForgeConfigSpec.IntValue XP_PER_LEVEL_SQUARED;
    public static final ForgeConfigSpec.IntValue OLD_WORLD_EDGE;
    public static final ForgeConfigSpec.IntValue DAILY_PENCE;
    public static final ForgeConfigSpec.IntValue GAFOL_PENCE_PER_RUNG;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Each push is closed by a pop before the next section starts, or later keys would nest
        // under this one; here the keys land as craeft.enabled and craeft.xpPerLevelSquared.
        b.comment("Cræft: six skills, levelled by doing, kept per character.").push("craeft");
        CRAEFT = b.define("enabled", false);
        XP_PER_LEVEL_SQUARED = b
                .comment("Total experience for level L is this times L squared. 40 puts"
                        + " level 50 at about 120 hours of the activity.")
                .defineInRange("xpPerLevelSquared", 40, 1, 10_000);
        b.pop();

        b.comment("Lāf: the nine relics. Each is unique in the world; once found it can never be found again.")
         .push("relics");
        RELICS = b.define("enabled", false);
        b.pop();

        b.comment("Hord-chests: earned, never bought; the roll is made and stored on the server before anything is shown.")
         .push("hord");
        HORD = b.define("enabled", false);
        b.pop();

        b.comment("Dægweorc: the day's three errands, paid in coin through the web ledger.")
         .push("daily");
        DAILY = b.define("enabled", false);
        // With the default 12 and three errands a day, one character earns at most 36 pence here;
        // any value from 1 to 2400 is accepted.
        DAILY_PENCE = b.comment("Pence for one errand. The web app caps a character's daily"
                + " total as well.")
                .defineInRange("pencePerErrand", 12, 1, 2400);
        b.pop();

        b.comment("Tributum (gafol): the Crown's weekly levy on each House.")
         .push("gafol");
        GAFOL = b.define("enabled", false);
        // The weekly levy is this times the House's rung, so at the default 24 a House on rung 1
        // owes 24 and one on rung 2 owes 48.
        GAFOL_PENCE_PER_RUNG = b
                .comment("Pence a week for each rung the House stands on (Cuma 1, Ċeorl 2 ...).")
                .defineInRange("pencePerRung", 24, 1, 2400);
        b.pop();

        b.comment("Auren ores in the ground. They generate ONLY in chunks wholly outside the"
                + " old world's square, and in the Underwake.").push("ores");
        ORES = b.define("enabled", false);
        // The two strings become two comment lines in the file. The default 12,400 leaves a
        // 112-block margin beyond 12,288.
        OLD_WORLD_EDGE = b
                .comment("Half the side of the square the old world was generated to, in blocks,"
                        + " plus a margin. No Auren ore is ever placed inside it.",
                        "The live world was generated to 12,288. Do not lower this.")
                .defineInRange("oldWorldEdge", 12_400, 0, 30_000_000);
        b.pop();

        b.comment("The ten Auren enchantments. Off: they stay registered (so nothing vanishes"
                + " from the world) and do nothing.").push("enchants");
        ENCHANTS = b.define("enabled", false);
        b.pop();

        // Built after every define, so all the sections above are part of the spec.
        SPEC = b.build();
    }

    private LafConfig() {}
}
