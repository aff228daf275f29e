/*
 * Declares two Forge config specs in one static initializer and exposes their values through
 * static accessors. The first builder defines the common keys and is built into SPEC. A fresh
 * builder then defines the world-local keys and is built into WORLD_SPEC. Each value lives in a
 * private handle that callers reach only through its accessor, and string accessors trim what they
 * return. reload() re-reads both files on demand: it parses each into a throwaway probe before
 * touching live data, then corrects invalid values and republishes.
 */
package xyz.fennerix.auren;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

import xyz.fennerix.auren.gate.GateConfig;

/**
 * The mod's configuration, in two files.
 *
 * <ul>
 *   <li>{@code auren-common.toml}: the server's behavior. The web app to read identity
 *       from, the switching rules and the arrival gate.
 *   <li>{@code auren-world.toml}: world-local wiring. The spawn quay, the bynames, the
 *       look, where the dye crops grow and the folklore.
 * </ul>
 *
 * The API token is a secret: status surfaces print {@link #hasApiToken()}, never the value.
 */
public final class AurenConfig {

    /**
     * Built from the first builder, from apiBaseUrl through backupsToKeep plus the arrival table
     * holding gate, limenRadius and applyUrl; reload() pairs it with auren-common.toml.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Built from a second builder, so none of its keys mix with SPEC's: the quay, bynames, look,
     * wede crops and folc keys. reload() pairs it with auren-world.toml.
     */
    public static final ForgeConfigSpec WORLD_SPEC;

    /** The world-local file. */
    public static final String WORLD_FILE = "auren-world.toml";

    /**
     * Validated with isHttpUrl, so a value without an http or https scheme and a host fails the
     * spec's check and is reset to the default when the spec corrects the file.
     */
    private static final ForgeConfigSpec.ConfigValue<String> API_BASE_URL;
    /**
     * Read only through apiToken(), which trims it; the reload summary reports just set or EMPTY
     * through hasApiToken().
     */
    private static final ForgeConfigSpec.ConfigValue<String> API_TOKEN;
    /**
     * Allowed range is 0 to 604800 seconds, which is seven days at 86400 seconds each; the default
     * of 900 is fifteen minutes.
     */
    private static final ForgeConfigSpec.IntValue SWITCH_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.BooleanValue SYNC_ON_JOIN;
    private static final ForgeConfigSpec.BooleanValue SWAP_POSITION;
    private static final ForgeConfigSpec.BooleanValue SWAP_ENDER_CHEST;
    private static final ForgeConfigSpec.BooleanValue NAMEPLATE_PREFIX;
    private static final ForgeConfigSpec.BooleanValue PRESENCE_REPORTING;
    private static final ForgeConfigSpec.BooleanValue CHARACTER_SKINS;
    /**
     * The lower bound of 1 matches the key's comment: every switch writes a backup before touching
     * the player.
     */
    private static final ForgeConfigSpec.IntValue BACKUPS_TO_KEEP;
    /**
     * The file holds the constant's name, soft or limen; any other text fails validation and falls
     * back to soft.
     */
    private static final ForgeConfigSpec.EnumValue<Gate> ARRIVAL_GATE;
    private static final ForgeConfigSpec.IntValue LIMEN_RADIUS;
    private static final ForgeConfigSpec.ConfigValue<String> APPLY_URL;

    // The spawn quay. World-local.
    private static final ForgeConfigSpec.ConfigValue<String> QUAY;
    /**
     * Kept as raw text and returned trimmed by quaySpawn(); the spec only checks that it is a
     * string, not that it holds three or four numbers.
     */
    private static final ForgeConfigSpec.ConfigValue<String> QUAY_SPAWN;

    /**
     * Each entry must be a non-blank string, and the list defaults to DEFAULT_BYNAMES.
     */
    private static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> BYNAMES;

    // The look: how many faces and heads of hair the look screen offers, and the note
    // played when someone speaks in chat.
    private static final ForgeConfigSpec.IntValue LOOK_FACES;
    /**
     * Both look counts are limited to 1 through 64, so a look screen always has at least one
     * choice of each.
     */
    private static final ForgeConfigSpec.IntValue LOOK_HAIRS;
    private static final ForgeConfigSpec.BooleanValue LOOK_VOICE;
    private static final ForgeConfigSpec.ConfigValue<String> LOOK_VOICE_SOUND;

    // Where each dye crop grows, and the chance grass drops its seeds. World-local.
    private static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> WOAD_GROWS;
    private static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> MADDER_GROWS;
    private static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> WELD_GROWS;
    /**
     * A probability from 0.0 to 1.0; the default 0.04 is about one seed per twenty-five grass or
     * fern breaks where the crop grows.
     */
    private static final ForgeConfigSpec.DoubleValue SEED_CHANCE;

    // Folklore. Each of these is a switch an owner may turn off.
    private static final ForgeConfigSpec.BooleanValue FOLC_WISPS;
    private static final ForgeConfigSpec.BooleanValue FOLC_HOB;
    private static final ForgeConfigSpec.BooleanValue FOLC_WARDS;
    private static final ForgeConfigSpec.BooleanValue FOLC_DOG;
    private static final ForgeConfigSpec.BooleanValue FOLC_HUNT;
    private static final ForgeConfigSpec.BooleanValue FOLC_RITES;
    private static final ForgeConfigSpec.BooleanValue FOLC_BARROWS;
    // How much a character must have drawn before the black dog comes for them.
    private static final ForgeConfigSpec.DoubleValue FOLC_DOG_STAIN;
    // The storm the Hunt rides in (Weather2 stages: 1 thunder, 3 hail, 5 funnel...).
    // Vanilla thunder counts as 1.
    private static final ForgeConfigSpec.IntValue FOLC_HUNT_STAGE;
    // How long a character is spared after the Hunt has carried them, and how far it
    // carries them, in blocks.
    private static final ForgeConfigSpec.IntValue FOLC_HUNT_REST;
    /**
     * The minimum ranges from 16 to 100000 and defaults to 800 blocks.
     */
    private static final ForgeConfigSpec.IntValue FOLC_HUNT_MIN;
    /**
     * The maximum ranges from 32 to 100000 and defaults to 2000, so the defaults carry someone
     * between 800 and 2000 blocks.
     */
    private static final ForgeConfigSpec.IntValue FOLC_HUNT_MAX;
    // The first days of each season: within these, a fire lit is the season's rite.
    private static final ForgeConfigSpec.IntValue FOLC_RITE_DAYS;
    // How many wights may be up around one barrow at once, and what a wight is.
    private static final ForgeConfigSpec.IntValue FOLC_BARROW_WIGHTS;
    private static final ForgeConfigSpec.ConfigValue<String> FOLC_BARROW_MOB;

    /**
     * The class holds only static state and accessors, so it is never instantiated.
     */
    private AurenConfig() {}

    /** How much the arrival screen demands before it lets a player play. */
    public enum Gate {
        /** A player with no active character sees the screen and may close it; nobody is held. The default. */
        soft,
        /** Soft, and an unnamed player is held on the quay ({@link #quay()}) or, with no
         *  quay set, within {@link #limenRadius} blocks of the world spawn, in Adventure
         *  mode, until a character is active. */
        limen
    }

    /**
     * Default for the bynames list, each entry being a name, a pipe, then what it means. The
     * thirty entries leave plenty for the hearth-keeper to draw three per character.
     */
    private static final java.util.List<String> DEFAULT_BYNAMES = java.util.List.of(
            "Blæc|the dark", "Hwīt|the fair", "Rēad|the red", "Lang|the tall",
            "Geong|the young", "Eald|the old", "Strang|the strong", "Wīs|the wise",
            "Stille|the quiet", "Heard|the hard", "Swift|the swift", "Grǣg|the grey",
            "Brūn|the brown", "Cēne|the bold", "Blīðe|the glad", "Fæst|the steadfast",
            "Glæd|the bright", "Hlūd|the loud", "Scearp|the sharp", "Milde|the mild",
            "Trum|the firm", "Frōd|the old and wise", "Snell|the quick", "Wilde|the wild",
            "Unforht|the unafraid", "Wærfæst|the faithful", "Sīðfrom|the eager to travel",
            "Dēop|the deep", "Hrēoh|the rough", "Smolt|the calm");

    static {
        // Every define between a push and its pop lands in that table. Once build() is called, a
        // new builder is created before the world keys, keeping the two specs apart.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // The validator runs on load and on correction; a rejected value is replaced by the
        // default rather than passed on to callers.
        API_BASE_URL = b.comment(
                        "The Auren web app. Identity (character names, Houses) is read from here "
                                + "and nothing is ever written back.")
                .define("apiBaseUrl", "https://auren.example", AurenConfig::isHttpUrl);

        // An empty value is valid, and it turns linking and roster sync off rather than failing,
        // per the key's comment.
        API_TOKEN = b.comment(
                        "Bearer token for /api/mc/* — the AUREN_MC_TOKEN value from the web app's environment.",
                        "Server-side only. While empty, linking and roster sync are off and the last cached roster is used.")
                .define("apiToken", "");

        // Out-of-range values are clamped by correction to the default, not to the nearest bound;
        // for example -5 fails the 0 minimum and becomes 900.
        SWITCH_COOLDOWN_SECONDS = b.comment(
                        "Seconds a player must wait between character switches. "
                                + "Operators (permission level 2) bypass this and only this.")
                .defineInRange("switchCooldownSeconds", 900, 0, 604_800);

        SYNC_ON_JOIN = b.comment("Fetch the player's roster from the web app when they join. Never delays the login.")
                .define("syncOnJoin", true);

        SWAP_POSITION = b.comment(
                        "Each character keeps their own dimension and position. "
                                + "When false, a switch leaves the player where they stand.")
                .define("swapPosition", true);

        SWAP_ENDER_CHEST = b.comment(
                        "Each character has their own ender chest. When false, the ender chest is shared "
                                + "by all of a player's characters.",
                        "Changing this on a live server does not move items: a chest saved per character "
                                + "stays with that character.")
                .define("swapEnderChest", true);

        NAMEPLATE_PREFIX = b.comment("Show the active character's name above the player and prefix chat with their House.")
                .define("nameplatePrefix", true);

        CHARACTER_SKINS = b.comment(
                        "Show each character's own skin (set on the web app) to everyone while that "
                                + "character is played.",
                        "Clients fetch the skins from apiBaseUrl. A character with none wears the player's "
                                + "own Minecraft skin.")
                .define("characterSkins", true);

        PRESENCE_REPORTING = b.comment(
                        "Tell the web app which character a player is playing as, for display on the site. "
                                + "Fire-and-forget.")
                .define("presenceReporting", false);

        BACKUPS_TO_KEEP = b.comment(
                        "Timestamped snapshot backups kept per player under world/auren/backups. "
                                + "The oldest are pruned past this.",
                        "At least 1: the backup is the second copy every switch writes before it touches the player.")
                .defineInRange("backupsToKeep", 20, 1, 10_000);

        // Nests gate, limenRadius and applyUrl under an arrival table in the common file; the
        // matching pop keeps later keys out of it.
        b.push("arrival");
        ARRIVAL_GATE = b.comment(
                        "soft: a player with no active character is shown the arrival screen at every join, "
                                + "and may close it and play.",
                        "limen: as soft, and until a character is active they are held in Adventure mode "
                                + "within limenRadius of spawn;",
                        "their game mode is restored the moment a character becomes active. Operators are never held.",
                        "Either way the gate fails open: if the web app cannot be reached, nobody is held.")
                .defineEnum("gate", Gate.soft);
        LIMEN_RADIUS = b.comment("Blocks from the overworld spawn a player held by the limen gate may wander.")
                .defineInRange("limenRadius", 24, 4, 512);
        APPLY_URL = b.comment("Where the arrival screen's apply button sends a player (through the vanilla open-link confirmation).")
                .define("applyUrl", "https://auren.example/apply", AurenConfig::isHttpUrl);
        b.pop();

        SPEC = b.build();

        b = new ForgeConfigSpec.Builder();

        // The world file has its own arrival table, separate from the common file's, for the quay
        // box and its spawn point.
        b.push("arrival");
        // Kept as text in the six-number form the comment shows; the spec only checks that it is a
        // string, and quay() returns it trimmed.
        QUAY = b.comment(
                        "The quay: a box in the overworld, \"x1 y1 z1 x2 y2 z2\", that the limen gate holds "
                                + "unnamed players in.",
                        "Empty: the gate holds them within limenRadius of the world spawn instead.")
                .define("quay", "");
        QUAY_SPAWN = b.comment(
                        "Where a held player is put, \"x y z\" or \"x y z yaw\". "
                                + "Empty: the middle of the quay.")
                .define("quaySpawn", "");
        b.pop();

        b.push("hearth");
        // The validator uses a pattern instanceof, so a non-string or blank entry fails and the
        // list is corrected to the default.
        BYNAMES = b.comment("The bynames the hearth-keeper draws three from for each character, as \"Name|what it means\".")
                .defineList("bynames", DEFAULT_BYNAMES, o -> o instanceof String s && !s.isBlank());
        b.pop();

        b.push("look");
        LOOK_FACES = b.comment("How many faces the look screen offers. They have no art yet.")
                .defineInRange("faces", 6, 1, 64);
        LOOK_HAIRS = b.comment("How many heads of hair the look screen offers. They have no art yet.")
                .defineInRange("hairs", 8, 1, 64);
        LOOK_VOICE = b.comment(
                        "Play a short note, pitched to the speaker's chosen voice, "
                                + "to players near someone who speaks in chat.")
                .define("voice", true);
        LOOK_VOICE_SOUND = b.comment("The sound that note is.")
                .define("voiceSound", "minecraft:block.note_block.flute");
        b.pop();

        b.push("wede");
    // comment() is called on its own here: the builder holds the text until the next define, so it
    // is written once above woadGrows and covers all three lists.
    b.comment(
      "Where each dye crop grows: biome ids, biome tags (#...) and boxes (box:x1,z1,x2,z2).",
      "Outside these it will not advance, and its seeds are not found in the grass.");
    // Entries need only be strings; the spec does not check the biome id, tag or box syntax.
    WOAD_GROWS = b.defineList("woadGrows",
      java.util.List.of("#minecraft:is_taiga", "minecraft:plains", "minecraft:meadow"),
      o -> o instanceof String);
    MADDER_GROWS = b.defineList("madderGrows",
      java.util.List.of("#minecraft:is_savanna", "#minecraft:is_badlands", "#minecraft:is_jungle",
        "minecraft:desert"),
      o -> o instanceof String);
    WELD_GROWS = b.defineList("weldGrows",
      java.util.List.of("#minecraft:is_forest", "#minecraft:is_hill", "minecraft:sunflower_plains"),
      o -> o instanceof String);
    SEED_CHANCE = b.comment("The chance that breaking grass or fern, where a dye crop grows, drops one of its seeds.")
      .defineInRange("seedChance", 0.04, 0.0, 1.0);
        b.pop();

        b.push("folc");
    // As with the wede table, this comment attaches to the next define, wisps, and introduces the
    // whole folc table.
    b.comment("The folklore, one switch a piece. Wisps, the black dog and barrows need a line drawn in aedre.json;",
      "the rites need Serene Seasons; the Hunt needs a storm.");
    FOLC_WISPS = b.define("wisps", true);
    FOLC_HOB = b.define("hob", true);
    FOLC_WARDS = b.define("rowanAndIron", true);
    FOLC_DOG = b.define("blackDog", true);
    FOLC_HUNT = b.comment("The Wild Hunt moves players a long way. Off until the owner turns it on.")
      .define("wildHunt", false);
    FOLC_RITES = b.define("rites", true);
    FOLC_BARROWS = b.define("barrows", true);
    FOLC_DOG_STAIN = b.comment("How much a character must have drawn before the black dog comes for them.")
      .defineInRange("blackDogAfter", 30.0, 0.0, 1_000_000.0);
    // The range of 1 to 10 leaves room above the listed stages; the default of 4 is the forming
    // stage.
    FOLC_HUNT_STAGE = b.comment(
        "The storm stage the Hunt rides in (Weather2: 1 thunder, 2 high wind, 3 hail, 4 forming, 5+ funnel). "
          + "Vanilla thunder counts as 1.")
      .defineInRange("huntStage", 4, 1, 10);
    // Zero is allowed, meaning the Hunt may take the same character again at once.
    FOLC_HUNT_REST = b.comment("In-game days before the Hunt can take the same character again.")
      .defineInRange("huntRestDays", 3, 0, 1_000);
    FOLC_HUNT_MIN = b.comment("How far the Hunt carries someone, in blocks: at least.")
      .defineInRange("huntMin", 800, 16, 100_000);
    FOLC_HUNT_MAX = b.comment("And at most.").defineInRange("huntMax", 2000, 32, 100_000);
    FOLC_RITE_DAYS = b.comment("The first days of a season in which a fire lit counts as the season's rite.")
      .defineInRange("riteDays", 2, 1, 100);
    // Zero is allowed, which leaves barrows with no wights awake even while the barrows switch is
    // on.
    FOLC_BARROW_WIGHTS = b.comment("How many may be awake around one barrow at once.")
      .defineInRange("barrowWights", 3, 0, 32);
    FOLC_BARROW_MOB = b.comment("What sleeps in a barrow.").define("barrowMob", "minecraft:wither_skeleton");
        b.pop();

        // Built from the second builder after the folc table is popped, so WORLD_SPEC holds only
        // the world keys.
        WORLD_SPEC = b.build();
    }

    /**
     * Re-read both config files from disk, and only from disk.
     *
     * Each file is first parsed into a second instance, so a file that does not parse is
     * rejected rather than published; the running config is then loaded, corrected where
     * invalid, and published with {@link ForgeConfigSpec#afterReload()}.
     *
     * @return why a file has not been applied, or a summary of the config once both have.
     */
    public static String reload() {
        // Both files are reloaded before either result is checked, so a failing common file does
        // not stop the world file from being applied. Only the first failure is reported.
        String common = reload("auren-common.toml", SPEC);
        String world = reload("auren-world.toml", WORLD_SPEC);
        if (common != null) return common;
        if (world != null) return world;
        // Reached only when both reloads returned null; it reads through the accessors, so it
        // shows the freshly published values.
        return "config reloaded: apiBaseUrl " + apiBaseUrl() + ", token "
                + (hasApiToken() ? "set" : "EMPTY") + ", cooldown " + switchCooldownSeconds()
                + "s, arrival gate " + arrivalGate();
    }

    /** Reload one of this mod's config files, from the file and from nowhere else. */
    private static String reload(String file, ForgeConfigSpec spec) {
        // Finds the ModConfig registered under the file name. It is absent until the file has been
        // loaded, and its data must be a CommentedFileConfig so that load() and save() are
        // available.
        ModConfig config = ConfigTracker.INSTANCE.fileMap().get(file);
        if (config == null || !(config.getConfigData() instanceof CommentedFileConfig live)) {
            return "config NOT reloaded: " + file + " is not loaded";
        }
        Path path = config.getFullPath();

        // Parse a separate copy first: a file that does not parse must not reach the
        // running config.
        try (CommentedFileConfig probe = CommentedFileConfig.builder(path).sync().build()) {
            // try-with-resources closes the probe whether or not it parses. Only ParsingException
            // is caught, so an I/O failure propagates to the caller of reload().
            probe.load();
        } catch (ParsingException e) {
            AurenMod.LOG.warn("Auren: {} does not parse ({}); keeping the running config", path, e.getMessage());
            return "config NOT reloaded: " + file + " does not parse (" + e.getMessage() + ")";
        }

        // Then load the running config itself from disk.
        live.load();

        // correct() resets invalid or missing entries to their defaults and returns how many it
        // changed. Saving writes those defaults back so the file on disk matches what is running.
        if (!spec.isCorrect(live)) {
            int n = spec.correct(live);
            live.save();
            AurenMod.LOG.warn("Auren: {} had invalid values; {} reset to defaults", path, n);
        }
        // Lets the value handles drop what they cached before the reload; without it, accessors
        // could keep returning the old values.
        spec.afterReload();
        // null tells the public reload() that this file was applied.
        return null;
    }

    /** An http(s) URL with a host. */
    private static boolean isHttpUrl(Object value) {
        // Rejects non-strings and blank text before parsing, so URI.create never sees an empty
        // value.
        if (!(value instanceof String s) || s.isBlank()) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, which is caught
            // below. The scheme compares without case, and a value with no scheme has a null
            // scheme that fails both tests. A scheme without an authority, as in http:foo, has a
            // null host and is rejected.
            java.net.URI uri = java.net.URI.create(s.trim());
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The web app URL with any trailing slash removed. */
    public static String apiBaseUrl() {
        // Trims first, then strips every trailing slash, not just one; a value ending in two
        // slashes loses both, so callers can append a path beginning with a slash.
        String url = API_BASE_URL.get().trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String apiToken() {
        // Trimmed, so a token of only spaces reads as empty and counts as unset.
        return API_TOKEN.get().trim();
    }

    /** Whether a token is set, in this config or in the gate config's secret. */
    public static boolean hasApiToken() {
        // Either source counts: a token here, or a non-empty GateConfig.secret(). The summary
        // reports set when only the latter is present.
        return !apiToken().isEmpty() || !GateConfig.secret().isEmpty();
    }

    /**
     * Always within 0 to 604800, because correction replaces anything outside that range.
     */
    public static int switchCooldownSeconds() {
        return SWITCH_COOLDOWN_SECONDS.get();
    }

    public static boolean syncOnJoin() {
        return SYNC_ON_JOIN.get();
    }

    public static boolean swapPosition() {
        return SWAP_POSITION.get();
    }

    public static boolean swapEnderChest() {
        return SWAP_ENDER_CHEST.get();
    }

    public static boolean nameplatePrefix() {
        return NAMEPLATE_PREFIX.get();
    }

    /**
     * Only a switch read at call time; nothing here fetches or caches skins.
     */
    public static boolean characterSkins() { return CHARACTER_SKINS.get(); }

    public static boolean presenceReporting() {
        return PRESENCE_REPORTING.get();
    }

    /**
     * Never below 1, because the spec's range and correction enforce that bound.
     */
    public static int backupsToKeep() {
        return BACKUPS_TO_KEEP.get();
    }

    public static Gate arrivalGate() { return ARRIVAL_GATE.get(); }
    public static int limenRadius() { return LIMEN_RADIUS.get(); }
    /**
     * Trimmed like apiBaseUrl, but trailing slashes are kept, since this is used as a whole link.
     */
    public static String applyUrl() { return APPLY_URL.get().trim(); }
    // World-local reads.
    public static String quay() { return QUAY.get().trim(); }
    /**
     * Empty after trimming means no point was set, which the key's comment reads as the middle of
     * the quay.
     */
    public static String quaySpawn() { return QUAY_SPAWN.get().trim(); }
    /**
     * Returns the list as the spec holds it; every entry has passed the non-blank check.
     */
    public static java.util.List<? extends String> bynames() { return BYNAMES.get(); }
    public static int lookFaces() { return LOOK_FACES.get(); }
    public static int lookHairs() { return LOOK_HAIRS.get(); }
    public static boolean lookVoice() { return LOOK_VOICE.get(); }
    public static java.util.List<? extends String> woadGrows() { return WOAD_GROWS.get(); }
    public static java.util.List<? extends String> madderGrows() { return MADDER_GROWS.get(); }
    public static java.util.List<? extends String> weldGrows() { return WELD_GROWS.get(); }
    /**
     * Always within 0.0 to 1.0, so it can be compared directly against a uniform random double.
     */
    public static double seedChance() { return SEED_CHANCE.get(); }
    public static boolean folcWisps() { return FOLC_WISPS.get(); }
    public static boolean folcHob() { return FOLC_HOB.get(); }
    public static boolean folcWards() { return FOLC_WARDS.get(); }
    public static boolean folcBlackDog() { return FOLC_DOG.get(); }
    public static boolean folcWildHunt() { return FOLC_HUNT.get(); }
    public static boolean folcRites() { return FOLC_RITES.get(); }
    public static boolean folcBarrows() { return FOLC_BARROWS.get(); }
    /**
     * Any double from 0.0 to 1000000.0; 0.0 lets the dog come before anything has been drawn.
     */
    public static double folcDogStain() { return FOLC_DOG_STAIN.get(); }
    /**
     * Between 1 and 10; vanilla thunder counts as stage 1, so values above 1 need a stronger
     * storm.
     */
    public static int folcHuntStage() { return FOLC_HUNT_STAGE.get(); }
    public static int folcHuntRestDays() { return FOLC_HUNT_REST.get(); }
    /**
     * Read on its own from folcHuntMax(); the spec checks each against its own range only.
     */
    public static int folcHuntMin() { return FOLC_HUNT_MIN.get(); }
    public static int folcHuntMax() { return FOLC_HUNT_MAX.get(); }
    public static int folcRiteDays() { return FOLC_RITE_DAYS.get(); }
    public static int folcBarrowWights() { return FOLC_BARROW_WIGHTS.get(); }
    /**
     * Trimmed so that stray spaces around the id in the file do not change the mob it names.
     */
    public static String folcBarrowMob() { return FOLC_BARROW_MOB.get().trim(); }
    /**
     * Trimmed in the same way; it defaults to the flute note block sound.
     */
    public static String lookVoiceSound() { return LOOK_VOICE_SOUND.get().trim(); }
}
