/*
 * The client config file, wending-client.toml. Every setting the mod reads lives in the server
 * config (Config), the HUD offsets included, so this spec holds no values yet; it is registered so
 * that the client file exists beside the server one.
 */
package xyz.fennerix.wending;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ClientConfig {
    public static final ForgeConfigSpec SPEC = new ForgeConfigSpec.Builder().build();

    private ClientConfig() {}
}
