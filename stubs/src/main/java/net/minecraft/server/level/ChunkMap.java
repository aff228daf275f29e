/* Stand-in for Minecraft's ChunkMap (1.20.1, SRG names): the chunk store; the host's levels live in memory, so saving has nothing to write. */
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    /** Chunks asked to be saved, counted. */
    public int saves;

    /** save(chunk): counted; true, as there is nothing to fail. */
    public boolean m_140258_(LevelChunk chunk) {
        saves++;
        return true;
    }

    /** readChunk: every chunk of the host's levels is made in full, in memory. */
    public java.util.concurrent.CompletableFuture<java.util.Optional<net.minecraft.nbt.CompoundTag>> m_223454_(net.minecraft.world.level.ChunkPos pos) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("Status", "minecraft:full");
        return java.util.concurrent.CompletableFuture.completedFuture(java.util.Optional.of(tag));
    }

    /** flushWorker: nothing pending. */
    public void m_63514_() {}
}
