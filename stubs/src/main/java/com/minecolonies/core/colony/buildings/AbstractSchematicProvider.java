/* Stand-in for MineColonies' AbstractSchematicProvider: a building's hut position, level, style pack, blueprint path, turn and ground. */
package com.minecolonies.core.colony.buildings;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Tuple;

public abstract class AbstractSchematicProvider {
    protected int buildingLevel;
    public int cachedRotation;
    protected Tuple<BlockPos, BlockPos> corners;
    protected boolean deconstructed;
    protected boolean mirrored;
    protected BlockPos parent;
    protected String path;
    protected final BlockPos position;
    protected String pack;

    protected AbstractSchematicProvider(BlockPos position) {
        this.position = position;
        this.corners = new Tuple<>(position, position);
    }

    public String getBlueprintPath() { return path; }

    public int getBuildingLevel() { return buildingLevel; }

    public Tuple<BlockPos, BlockPos> getCorners() { return corners; }

    public BlockPos getParent() { return parent; }

    public BlockPos getPosition() { return position; }

    public int getRotation() { return cachedRotation; }

    public String getStructurePack() { return pack; }

    public boolean hasParent() { return parent != null; }

    public boolean isDeconstructed() { return deconstructed; }

    public boolean isMirrored() { return mirrored; }

    public void setBlueprintPath(String path) { this.path = path; }

    public void setBuildingLevel(int level) { this.buildingLevel = level; }

    public void setCorners(BlockPos a, BlockPos b) { corners = new Tuple<>(a, b); }

    public void setIsMirrored(boolean mirrored) { this.mirrored = mirrored; }

    public void setStructurePack(String pack) { this.pack = pack; }
}
