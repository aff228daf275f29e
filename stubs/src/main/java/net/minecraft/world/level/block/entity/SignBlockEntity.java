/* Stand-in for Minecraft's SignBlockEntity (1.20.1, SRG names): a sign's two sides of text and its wax. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText back = new SignText();
    private SignText front = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** setText(text, front) */
    public boolean m_276956_(SignText text, boolean isFront) {
        if (isFront) front = text;
        else back = text;
        m_6596_();
        return true;
    }

    /** setWaxed */
    public boolean m_277031_(boolean value) {
        boolean was = waxed;
        waxed = value;
        m_6596_();
        return was != value;
    }

    /** isWaxed */
    public boolean m_277118_() { return waxed; }

    /** getFrontText */
    public SignText m_277142_() { return front; }

    /** getBackText */
    public SignText m_277159_() { return back; }
}
