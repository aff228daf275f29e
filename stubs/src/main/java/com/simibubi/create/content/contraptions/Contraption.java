/* Stand-in for Create's Contraption: the blocks a moving structure carries (by local position), its bounds and its mounted storage. */
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.minecart.TrainCargoManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Contraption {
    protected Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();
    public AABB bounds = new AABB(0, 0, 0, 1, 1, 1);
    /** Whether the collision shape matches the blocks (cleared when blocks change). */
    public boolean collidersValid;
    public TrainCargoManager storage = new TrainCargoManager();

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public void invalidateColliders() {
        collidersValid = false;
    }

    /** The blocks (position, block id, block entity data) and the storage's contents. */
    public CompoundTag writeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (StructureBlockInfo info : blocks.values()) {
            CompoundTag b = new CompoundTag();
            b.m_128356_("Pos", info.f_74675_().m_121878_());
            b.m_128359_("Block", String.valueOf(ForgeRegistries.BLOCKS.getKey(info.f_74676_().m_60734_())));
            if (info.f_74677_() != null)
                b.m_128365_("Data", info.f_74677_().m_6426_());
            list.add(b);
        }
        tag.m_128365_("Blocks", list);
        tag.m_128365_("Storage", storage.write());
        return tag;
    }
}
