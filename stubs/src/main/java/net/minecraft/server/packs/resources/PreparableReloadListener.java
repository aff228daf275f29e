/* Stand-in for Minecraft's PreparableReloadListener (1.20.1, SRG names): something that reloads when the packs' data or assets are (re)loaded. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** The host's plain reload: read what is needed from the manager and take it in, on the calling thread. */
    void reload(ResourceManager manager);
}
