/*
 * Declares the radar settings as a Forge config spec (auren-radar.toml): the range a radar sees at
 * each of its four tiers, the price of each upgrade in pence (0: free), and the range of the staff
 * view. coin writes a price the way the rest of Auren writes money, in pounds, shillings and pence.
 */
package xyz.fennerix.storms.radar;

import net.minecraftforge.common.ForgeConfigSpec;

/** auren-radar.toml. */
public final class RadarConfig {
    private RadarConfig() {}

    public static final ForgeConfigSpec SPEC;
    /** Range in blocks at tiers 1 to 4 (index 0 is tier 1). */
    static final ForgeConfigSpec.IntValue[] RANGE = new ForgeConfigSpec.IntValue[4];
    /** Pence to reach tiers 2 to 4 (index 0 is tier 2). */
    static final ForgeConfigSpec.IntValue[] PRICE = new ForgeConfigSpec.IntValue[3];
    static final ForgeConfigSpec.IntValue ADMIN_RANGE;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.comment("House radars: a radar block reads the weather round it; its owner can upgrade it through four tiers",
                "(1: echoes, 2: storm headings and wind, 3: fronts, the air and its layers, 4: a finer grid and what is coming).").push("radar");
        int[] ranges = {400, 700, 1000, 1500};
        for (int i = 0; i < 4; i++) {
            RANGE[i] = (i == 0 ? b.comment("Blocks a radar sees at each tier.") : b).defineInRange("tier" + (i + 1) + "Range", ranges[i], 64, 8000);
        }
        int[] prices = {240, 960, 2400};
        for (int i = 0; i < 3; i++) {
            PRICE[i] = (i == 0 ? b.comment("Pence charged to the owner (through auren-link) to reach each tier; 0 makes it free.") : b)
                    .defineInRange("tier" + (i + 2) + "Price", prices[i], 0, 1_000_000);
        }
        ADMIN_RANGE = b.comment("Blocks the staff view (/aurenweather radar) sees round the one who opens it.")
                .defineInRange("adminRange", 2000, 64, 16000);
        b.pop();
        SPEC = b.build();
    }

    /** Blocks a radar of this tier sees. */
    static int range(int tier) {
        return RANGE[Math.max(1, Math.min(4, tier)) - 1].get();
    }

    /** Pence to raise a radar to this tier (2 to 4); 0 below or beyond. */
    static int price(int tier) {
        return tier < 2 || tier > 4 ? 0 : PRICE[tier - 2].get();
    }

    /** Pence as pounds, shillings and pence: 1000 is £4 3s 4d, 240 is £1, 0 is 0d. */
    public static String coin(int pence) {
        long pounds = pence / 240, shillings = (pence % 240) / 12, d = pence % 12;
        StringBuilder sb = new StringBuilder();
        if (pounds > 0) sb.append('£').append(pounds);
        if (shillings > 0) sb.append(sb.length() > 0 ? " " : "").append(shillings).append('s');
        if (d > 0 || sb.length() == 0) sb.append(sb.length() > 0 ? " " : "").append(d).append('d');
        return sb.toString();
    }
}
