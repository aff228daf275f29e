/*
 * Declares the Forge config spec for the trades section and offers two reads that tests can
 * override. The static block defines every value under the "trades" path and only then builds
 * SPEC. enabled() and fishCap() check their test override first. enabled() also treats an unloaded
 * spec as off, so nothing opens before the file loads.
 */
package xyz.fennerix.auren.trades;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Trades config. The TREES ship on the auren_trades datapack; this file switches them on and
 * shapes the few numbers the perks read back. Off means every trade stays locked, earns nothing
 * and grants nothing.
 *
 * When the file is not loaded, the switch reads as "off".
 */
public final class TradesConfig {
  private TradesConfig() {}

  /**
   * Trades.onConfigReload compares this against the reloading config's file name.
   */
  public static final String FILE = "auren-trades.toml";
  public static final ForgeConfigSpec SPEC;

  /** Master switch: off, every trade tree is locked and grants nothing. */
  static final ForgeConfigSpec.BooleanValue ENABLED;
  /** How many trades one character may hold at a time. */
  static final ForgeConfigSpec.IntValue MAX_TRADES;
  /** Days before a character may take up another trade after dropping one. */
  static final ForgeConfigSpec.IntValue DROP_COOLDOWN_DAYS;
  /** Fisher XP is capped per rolling hour, so one AFK macro stops paying out. */
  static final ForgeConfigSpec.IntValue FISH_XP_CATCHES_PER_HOUR;
  /** Woodcutter XP per naturally grown log (placed logs earn nothing). */
  static final ForgeConfigSpec.IntValue WOOD_XP_PER_LOG;
  /** Farmer XP per successful breeding. */
  static final ForgeConfigSpec.IntValue BREED_XP;
  /** Can the Smith write "Made by <character>" on their work at all. */
  static final ForgeConfigSpec.BooleanValue SMITHS_MARK;
  /** Server-wide note when a character reaches level 20 in a trade. */
  static final ForgeConfigSpec.BooleanValue ANNOUNCE_MASTERS;

  static {
    ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
    // Every value defined until pop() lives under the trades section.
    b.comment("Trades (Link 0.25.0): Miner, Woodcutter, Farmer, Fisher, Hunter and Smith, on the",
            "auren_trades datapack's Pufferfish's Skills trees. XP and perks belong to the character.")
        .push("trades");

    // Defaults to off, so a fresh server keeps every trade locked until an admin turns the switch
    // on.
    ENABLED = b.comment(
            "Off: every trade tree is hidden, earns nothing and gives no perks; what characters have",
            "earned is kept. On: /trade works and the trades a character has taken open.")
        .define("enabled", false);
    // The range 1 to 6 spans from one trade up to all six ids; the default is 2.
    MAX_TRADES = b.comment("How many trades one character can hold at once.").defineInRange("maxTrades", 2, 1, 6);
    // 0 means no wait; the maximum, 365 days, is 31536000 seconds of cooldown.
    DROP_COOLDOWN_DAYS = b.comment(
            "After dropping a trade, days before that character can take up another.")
        .defineInRange("dropCooldownDays", 7, 0, 365);
    FISH_XP_CATCHES_PER_HOUR = b.comment(
            "Catches that earn Fisher XP in any rolling hour (AFK farms stop there).")
        .defineInRange("fishXpCatchesPerHour", 120, 0, 10000);
    WOOD_XP_PER_LOG = b.comment("Woodcutter XP for a log that grew (placed logs earn nothing).")
        .defineInRange("woodXpPerLog", 3, 0, 1000);
    BREED_XP = b.comment("Farmer XP for breeding two animals.").defineInRange("breedXp", 3, 0, 1000);
    SMITHS_MARK = b.comment(
            "Allow the Smith's Mark perk to write \"Made by <character>\" on crafted gear.")
        .define("smithsMark", true);
    ANNOUNCE_MASTERS = b.comment("Tell the server when a character reaches level 20 in a trade.")
        .define("announceMasters", true);

    b.pop();
    // Built after pop() so the section is closed before the spec is made.
    SPEC = b.build();
  }

  /** Test override of the master switch. Null defers to the real config. */
  static Boolean testEnabled;
  /** Test override of the per-hour fish cap. Null defers to the real config. */
  static Integer testFishCap;

  /** The whole trades module in one read; an unloaded config reads as false. */
  public static boolean enabled() {
    // A test override wins even when the spec is not loaded.
    if (testEnabled != null) return testEnabled;
    // The loaded check comes first, so ENABLED is read only once the file has loaded; before that
    // the result is off.
    return SPEC.isLoaded() && ENABLED.get();
  }

  /** Catches per hour that still pay XP (a test may override the config). */
  static int fishCap() {
    // Unlike enabled(), this read has no loaded check.
    return testFishCap != null ? testFishCap : FISH_XP_CATCHES_PER_HOUR.get();
  }
}
