/*
 * Builds the client-side spec once, in the static block, and exposes its two switches for other
 * code to read. Weder.init registers SPEC under FILE as the CLIENT config.
 */
package xyz.fennerix.storms.weder;

import net.minecraftforge.common.ForgeConfigSpec;

/** Client-side Weder settings: each player's own choice about the camera sway and the spray round
 *  a boat in rough water. */
public final class WederClientConfig {

    public static final String FILE = "weder-client.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue CAMERA_SWAY;
    public static final ForgeConfigSpec.BooleanValue SPRAY;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Both keys sit inside the sea section opened here, which is closed by pop before build.
        b.comment("These only matter where the server has the matching Weder feature switched on.").push("sea");
        // Both switches default to on.
        CAMERA_SWAY = b.comment("The camera rolls with a boat in rough water. Turn off if it makes you ill.").define("cameraSway", true);
        SPRAY       = b.comment("Spray and the sound of it round a boat in rough water.").define("spray", true);
        b.pop();
        SPEC = b.build();
    }

    private WederClientConfig() {}
}
