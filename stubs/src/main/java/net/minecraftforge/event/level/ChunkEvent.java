/* Stand-in for Forge's ChunkEvent: a chunk loads. */
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final LevelChunk chunk;
    private final LevelAccessor level;

    public ChunkEvent(LevelChunk chunk, LevelAccessor level) {
        this.chunk = chunk;
        this.level = level;
    }

    public LevelChunk getChunk() { return chunk; }

    public LevelAccessor getLevel() { return level; }

    public static class Load extends ChunkEvent {
        public Load(LevelChunk chunk, LevelAccessor level) { super(chunk, level); }
    }
}
