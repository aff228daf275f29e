/*
 * Defines the market chest's single on/off setting as a Forge config spec, which Market.open reads
 * before it does anything.
 */
package xyz.fennerix.auren.market;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The market chest's switch. Off, the chest tells whoever opens it that the market
 * is shut.
 */
public final class MarketConfig {

    public static final String FILE = "auren-market.toml";

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The market chest: where a character collects what they bought on the web app's market, and sells to it.",
                        "The web app keeps the stock, the prices and every penny; this only hands goods over and takes them in.",
                        "Off, the chest tells whoever opens it that the market is shut.")
                .push("market");
        // Defined inside the market section, so its key is market.enabled. It defaults to false,
        // keeping the market shut until turned on.
        ENABLED = b.define("enabled", false);
        b.pop();
        SPEC = b.build();
    }

    private MarketConfig() {}
}
