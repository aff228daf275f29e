/*
 * A wild dye crop: a vanilla-style crop of one Growing.Kind, planted from and dropping that kind's
 * seeds. Where it may grow is decided by Growing's event handlers, which read kind.
 */
package xyz.fennerix.auren.wede;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Woad, madder or weld in the ground. */
public final class DyeCropBlock extends CropBlock {
    private final Growing.Kind kind;

    public DyeCropBlock(Growing.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    /** Which dye this crop is. */
    public Growing.Kind kind() {
        return this.kind;
    }

    @Override
    protected ItemLike m_6404_() {
        return this.kind.seeds();
    }
}
