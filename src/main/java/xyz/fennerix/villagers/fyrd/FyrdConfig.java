/*
 * Declares the fyrd's Forge config spec in three sections (fyrd, battle and campaigns) and turns a
 * rung into a soldier cap through capFor. The static block must assign every field before SPEC is
 * built. Each push is closed by a pop, so keys such as enabled live under their own section.
 */
package xyz.fennerix.villagers.fyrd;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** The fyrd's config: the host on Villager Recruits, its caps and costs; everything starts off. */
public final class FyrdConfig {
    public static final String FILE = "auren-fyrd.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;

    /** Soldiers a house may lead, by Standing rung, as the web app numbers rungs. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> CAPS;
    public static final ForgeConfigSpec.IntValue TOKEN_PENCE;

    public static final ForgeConfigSpec.IntValue MAX_SOLDIERS;
    public static final ForgeConfigSpec.IntValue OUTSIDE_DIVISOR;

    public static final ForgeConfigSpec.BooleanValue CAMPAIGNS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("The fyrd: a House's host, built on Villager Recruits. Off: Recruits is as its author left it.")
                .push("fyrd");
        ENABLED = b.define("enabled", false);

        // Each entry must be an Integer of at least 0. The default has eleven entries, one for
        // each rung from 0 to 10.
        CAPS = b.comment("How many soldiers a House may lead, by the rung it stands on, as the web app numbers the rungs:",
                "0 Nīðing, 1 Cuma, 2 Ċeorl, 3 Bonda, 4 Genēat, 5 Þegn, 6 Hold, 7 Ealdormann, 8 Hersir, 9 Hlāford, 10 Eorl.",
                "Standing decides this and nothing else does: coin arms a soldier, it does not make room for one.")
                .defineList("capByRung", List.of(0, 0, 2, 4, 8, 16, 24, 32, 40, 48, 64),
                        o -> o instanceof Integer i && i >= 0);
        TOKEN_PENCE = b.comment("What mustering one soldier costs in coin (paid to the Crown through the web ledger for a muster-token).")
                .defineInRange("tokenPence", 24, 1, 100_000);
        b.pop();

        b.comment("The hard cap on soldiers awake in one battle. Soldiers over it stand asleep (no AI) until there is room.",
                "Set from a TPS measurement on the live box; see PHASE_9-22_REPORT.md. Outside a war ground the cap is this divided by outsideDivisor.")
                .push("battle");
        // 0 is allowed and makes the war-ground cap 0, putting every soldier there to sleep; the
        // outside cap still floors at 1 in Fyrd.
        MAX_SOLDIERS = b.defineInRange("maxSoldiers", 60, 0, 400);
        OUTSIDE_DIVISOR = b.defineInRange("outsideDivisor", 4, 1, 16);
        b.pop();

        b.comment("Crown campaigns against Houses that refuse the levy or break pumps.").push("campaigns");
        // Same key name as the fyrd switch above, kept apart by the campaigns section path.
        CAMPAIGNS = b.define("enabled", false);
        b.pop();

        SPEC = b.build();
    }

    private FyrdConfig() {}

    /** The cap for a standing: the table, clamped to its length (a rung past the table keeps the last entry). */
    public static int capFor(Integer rung) {
        // A null rung, which Other.rung gives without the auren mod, and any negative rung both
        // give 0.
        if (rung == null || rung < 0) return 0;
        var caps = CAPS.get();
        if (caps.isEmpty()) return 0;
        // With the default table, rung 4 reads index 4 and gives 8, while rung 15 is clamped to
        // index 10 and gives 64.
        return caps.get(Math.min(rung, caps.size() - 1));
    }
}
