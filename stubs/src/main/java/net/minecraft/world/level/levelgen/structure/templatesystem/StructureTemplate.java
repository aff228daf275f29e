/* Stand-in for Minecraft's StructureTemplate (1.20.1, SRG names): only its StructureBlockInfo, one block of a structure (place, state, block entity data). */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    /** The record components keep their SRG names: f_74675_ pos, f_74676_ state, f_74677_ nbt. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {}
}
