/* Stand-in for Forge's ServerLifecycleHooks: the running server. */
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return current; }

    /** Set by the host as the server starts and stops. */
    public static void setCurrentServer(MinecraftServer server) { current = server; }
}
