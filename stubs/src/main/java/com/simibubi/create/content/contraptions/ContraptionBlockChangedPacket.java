/*
 * Stand-in for Create's ContraptionBlockChangedPacket: tells clients that a block of a moving
 * contraption (by its entity id and local position) changed. The stand-in client draws no
 * contraptions, so handling it only marks it handled.
 */
package com.simibubi.create.content.contraptions;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class ContraptionBlockChangedPacket {
    private final int entityId;
    private final BlockPos localPos;
    private final BlockState newState;

    public ContraptionBlockChangedPacket(int id, BlockPos pos, BlockState state) {
        this.entityId = id;
        this.localPos = pos;
        this.newState = state;
    }

    public ContraptionBlockChangedPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130135_(),
                ForgeRegistries.BLOCKS.getValue(new ResourceLocation(buffer.m_130136_(256))).m_49966_());
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130064_(localPos);
        buffer.m_130072_(String.valueOf(ForgeRegistries.BLOCKS.getKey(newState.m_60734_())), 256);
    }
}
