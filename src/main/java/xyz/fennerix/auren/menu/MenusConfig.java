/*
 * Builds the Forge config spec for the menus section once, in the static block, and exposes each
 * value as a constant for RealmFiles to read.
 */
package xyz.fennerix.auren.menu;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * auren-menus.toml: where the title and pause menus' live state comes from. One feed, fetched on
 * a timer, written as files (see {@link RealmFiles}); the menus fall back to the calendar when the
 * feed cannot be reached.
 */
public final class MenusConfig {

    public static final String FILE = "auren-menus.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> FEED_URL;
    public static final ForgeConfigSpec.LongValue SUMMER_EPOCH;
    public static final ForgeConfigSpec.IntValue REFRESH_SECONDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The title and pause menus' season, bottom line and character card. Off: nothing is fetched and nothing is written;",
                "the menus then show their last state, or the neutral one if there never was any.")
                .push("menus");
        // When false, RealmFiles.refresh returns at once without fetching or writing.
        ENABLED = b.define("enabled", true);
        FEED_URL = b.comment("The realm's status feed. Public and read-only.")
                .define("feedUrl", "https://realm.example/api/realm");
        // Seconds between feed fetches, 60 to 3600. RealmFiles also floors it at 60 and uses 300
        // if the config is not loaded.
        REFRESH_SECONDS = b.defineInRange("refreshSeconds", 300, 60, 3600);
        // Only the lower bound 0 is checked. Seasons.byCalendar uses floorMod, so moments before
        // the epoch still map into a season.
        SUMMER_EPOCH = b.comment("When the feed cannot be reached the season is worked out from the date alone: summer began at this moment",
                        "(seconds since 1970, UTC), and the year runs summer 7 days, autumn 7, winter 14, spring 7. It is the same",
                        "number the site's feed falls back to (site/src/lib/realm-rules.ts); if staff move the calendar, both move.")
                .defineInRange("summerEpochSeconds", 1_791_676_800L, 0L, Long.MAX_VALUE);
        b.pop();
        SPEC = b.build();
    }

    private MenusConfig() {
    }
}
