/* Stand-in for Structurize's Blueprint: a box of block states with a primary (hut) offset, read turned by its rotation. */
package com.ldtteam.structurize.blueprints.v1;

import com.ldtteam.structurize.util.RotationMirror;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class Blueprint implements BlockGetter {
    /** The blocks in the blueprint's own (unturned) frame; missing positions are air. */
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final BlockPos primary;
    private RotationMirror rotationMirror = RotationMirror.of(Rotation.NONE, net.minecraft.world.level.block.Mirror.NONE);
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    public Blueprint(int sizeX, int sizeY, int sizeZ, BlockPos primary) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.primary = primary;
    }

    /** The primary block's offset in the turned frame. */
    public BlockPos getPrimaryBlockOffset() { return turn(primary); }

    public RotationMirror getRotationMirror() { return rotationMirror; }

    public int getSizeX() { return quarter() ? sizeZ : sizeX; }

    public int getSizeY() { return sizeY; }

    public int getSizeZ() { return quarter() ? sizeX : sizeZ; }

    /** getBlockState, in the turned frame. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(unturn(pos));
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /** getHeight */
    @Override
    public int m_141928_() { return sizeY; }

    /** getMinBuildHeight */
    @Override
    public int m_141937_() { return 0; }

    /**
     * Only records the turn: the mirror and the level go unused, and stored states keep their
     * facing, whereas Structurize rotates and mirrors the blueprint's blocks and their states when
     * this is set.
     */
    public void setRotationMirror(RotationMirror rotationMirror, Level level) { this.rotationMirror = rotationMirror; }

    private boolean quarter() {
        Rotation r = rotationMirror.rotation();
        return r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90;
    }

    private BlockPos turn(BlockPos p) {
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        return switch (rotationMirror.rotation()) {
            case CLOCKWISE_90 -> new BlockPos(sizeZ - 1 - z, y, x);
            case CLOCKWISE_180 -> new BlockPos(sizeX - 1 - x, y, sizeZ - 1 - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, sizeX - 1 - x);
            default -> p;
        };
    }

    private BlockPos unturn(BlockPos p) {
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        return switch (rotationMirror.rotation()) {
            case CLOCKWISE_90 -> new BlockPos(z, y, sizeZ - 1 - x);
            case CLOCKWISE_180 -> new BlockPos(sizeX - 1 - x, y, sizeZ - 1 - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(sizeX - 1 - z, y, x);
            default -> p;
        };
    }
}
