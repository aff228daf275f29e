/*
 * Builds the Forge config spec for bodies, with sections for showing, the walk home, takeover,
 * idle life and age, and exposes each value as a static handle that Bodies reads at each use.
 */
package xyz.fennerix.auren.body;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Bodies: a character you are not playing stands in the world as itself. The feature is off by
 * default.
 */
public final class BodiesConfig {
    public static final String FILE = "auren-bodies.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue OTHERS_MAY_TAKE;
    public static final ForgeConfigSpec.BooleanValue AGE;
    public static final ForgeConfigSpec.BooleanValue IDLE_WORK;
    public static final ForgeConfigSpec.IntValue HOME_DELAY_MINUTES;
    public static final ForgeConfigSpec.IntValue VIEW_RANGE;
    public static final ForgeConfigSpec.IntValue MAX_SHOWN;
    public static final ForgeConfigSpec.IntValue CATCH_UP_DAYS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Unplayed characters stand in the world as themselves. Off: a character switched away from is simply gone until played again, as before.")
                .push("bodies");
        // The master switch read by Bodies.on(); false by default.
        ENABLED = b.define("enabled", false);
        VIEW_RANGE = b.comment("A body is shown only while a player is within this many blocks. "
                        + "Nothing is ever force-loaded for one.")
                .defineInRange("viewRange", 64, 16, 160);
        MAX_SHOWN = b.comment("The most bodies standing in the world at once. A hard cap: the nearest to players are shown.")
                .defineInRange("maxShown", 40, 0, 200);
        b.pop();

        b.comment("A character left away from home makes their way back after a while.").push("home");
        // Multiplied by 60 and compared with seconds since the body was left; the upper bound is
        // one day.
        HOME_DELAY_MINUTES = b.defineInRange("delayMinutes", 30, 1, 24 * 60);
        b.pop();

        b.comment("Who may take over a character. Only its own player, unless this is set.").push("takeover");
        OTHERS_MAY_TAKE = b.define("others", false);
        b.pop();

        b.comment("Idle characters do quiet work for their House and their bond with home grows slowly. "
                + "Never combat skill, relics or awakening.").push("idle");
        IDLE_WORK = b.define("work", true);
        CATCH_UP_DAYS = b.comment("When a body is next seen, at most this many real days of idle life are applied, in one step.")
                .defineInRange("catchUpDays", 7, 0, 30);
        b.pop();

        b.comment("Old age. Off: an idle character never ages out; a House retires them by hand.").push("age");
        AGE = b.define("enabled", false);
        b.pop();

        SPEC = b.build();
    }

    private BodiesConfig() {}
}
