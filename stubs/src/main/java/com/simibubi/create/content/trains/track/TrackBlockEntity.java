/* Stand-in for Create's TrackBlockEntity: the curves that leave a rail block, each kept under the block at its far end. */
package com.simibubi.create.content.trains.track;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends BlockEntity {
    private static final BlockEntityType<TrackBlockEntity> TYPE = new BlockEntityType<>(TrackBlockEntity::new, java.util.Set.of());

    private final Map<BlockPos, BezierConnection> connections = new LinkedHashMap<>();

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /**
     * Here adding and removing only change the map; Create's block entity also sends each change
     * to clients.
     */
    public void addConnection(BezierConnection connection) {
        connections.put(connection.getKey(), connection);
    }

    public Map<BlockPos, BezierConnection> getConnections() {
        return connections;
    }

    public void removeConnection(BlockPos target) {
        connections.remove(target);
    }
}
