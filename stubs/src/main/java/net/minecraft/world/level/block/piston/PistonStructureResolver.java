/* Stand-in for Minecraft's PistonStructureResolver (1.20.1, SRG names): the line of blocks a piston pushes (up to twelve, stopped by air). */
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private final Direction direction;
    private final boolean extending;
    private final Level level;
    private final BlockPos piston;
    private final List<BlockPos> toDestroy = new ArrayList<>();
    private final List<BlockPos> toPush = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos piston, Direction direction, boolean extending) {
        this.level = level;
        this.piston = piston;
        this.direction = direction;
        this.extending = extending;
    }

    /** resolve: false when more than twelve blocks stand in line. */
    public boolean m_60422_() {
        toPush.clear();
        Direction way = extending ? direction : direction.m_122424_();
        BlockPos at = extending ? piston.m_121945_(direction) : piston.m_5484_(direction, 2);
        while (!level.m_8055_(at).m_60795_()) {
            if (toPush.size() >= 12) return false;
            toPush.add(at);
            at = at.m_121945_(way);
        }
        return true;
    }

    /** getPushDirection */
    public Direction m_155942_() { return extending ? direction : direction.m_122424_(); }

    /** getToPush */
    public List<BlockPos> m_60436_() { return toPush; }

    /** getToDestroy */
    public List<BlockPos> m_60437_() { return toDestroy; }
}
