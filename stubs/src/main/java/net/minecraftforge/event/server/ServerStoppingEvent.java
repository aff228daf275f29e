/* Stand-in for Forge's ServerStoppingEvent: the server is stopping, before the worlds are saved. */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
