/*
 * Stand-in for Create's TrainCargoManager: the storage mounted on a train carriage. Each container
 * block added becomes an item storage of the same size, holding what the block held; once
 * initialised, getAllItems joins them into one inventory. No fluid tanks are mounted here.
 */
package com.simibubi.create.content.contraptions.minecart;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;

public class TrainCargoManager {
    private CombinedInvWrapper allItems = new CombinedInvWrapper();
    private final Fluids fluids = new Fluids();
    private final Map<BlockPos, ItemStackHandler> items = new LinkedHashMap<>();

    public void addBlock(Level level, BlockState state, BlockPos globalPos, BlockPos localPos, BlockEntity be) {
        if (!(be instanceof Container container))
            return;
        ItemStackHandler handler = new ItemStackHandler(container.m_6643_());
        for (int i = 0; i < container.m_6643_(); i++)
            handler.setStackInSlot(i, container.m_8020_(i).m_41777_());
        items.put(localPos, handler);
    }

    public CombinedInvWrapper getAllItems() {
        return allItems;
    }

    public Map<BlockPos, ItemStackHandler> getAllItemStorages() {
        return Collections.unmodifiableMap(items);
    }

    public Fluids getFluids() {
        return fluids;
    }

    /** Joins the item storages added so far into getAllItems. */
    public void initialize() {
        allItems = new CombinedInvWrapper(items.values().toArray(IItemHandlerModifiable[]::new));
    }

    /** Each storage's contents by local position. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        items.forEach((pos, handler) -> tag.m_128365_(Long.toString(pos.m_121878_()), handler.serializeNBT()));
        return tag;
    }

    /** The mounted fluid tanks (none in the stand-in). */
    public static class Fluids {
        public int getTanks() {
            return 0;
        }
    }
}
