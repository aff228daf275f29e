/* Stand-in for Minecraft's StructureTemplate (1.20.1, SRG names): only its StructureBlockInfo, one block of a structure (place, state, block entity data). */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;

public class StructureTemplate {
    /** The record components keep their SRG names: f_74675_ pos, f_74676_ state, f_74677_ nbt. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {}

    /** getSize */
    public Vec3i m_163801_() {
        ListTag size = nbt.m_128437_("size", 3);
        return new Vec3i(size.m_128763_(0), size.m_128763_(1), size.m_128763_(2));
    }

    /** placeInWorld: every block but structure voids, at its offset from the origin. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        List<BlockState> states = new ArrayList<>();
        for (Tag p : nbt.m_128437_("palette", 10)) states.add(NbtUtils.m_247651_(new HolderGetter<>(Registries.f_256747_), (CompoundTag) p));
        for (Tag b : nbt.m_128437_("blocks", 10)) {
            CompoundTag bt = (CompoundTag) b;
            ListTag p = bt.m_128437_("pos", 3);
            BlockState state = states.get(bt.m_128451_("state"));
            if (state.m_60713_(Blocks.f_50454_)) continue;
            level.m_7731_(origin.m_7918_(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), state, flags);
        }
        return true;
    }

    /** save: a copy of the template's NBT put into the tag given. */
    public CompoundTag m_74618_(CompoundTag into) {
        for (String k : nbt.m_128431_()) into.m_128365_(k, nbt.m_128423_(k).m_6426_());
        return into;
    }

    public StructureTemplate(CompoundTag nbt) { this.nbt = nbt; }
    private final CompoundTag nbt;
}
