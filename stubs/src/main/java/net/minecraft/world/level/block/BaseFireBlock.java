/* Stand-in for Minecraft's BaseFireBlock (1.20.1, SRG names): fire, and the fire that suits a place. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    private final float fireDamage;

    public BaseFireBlock(BlockBehaviour.Properties properties) { this(properties, 1.0F); }

    public BaseFireBlock(BlockBehaviour.Properties properties, float fireDamage) {
        super(properties);
        this.fireDamage = fireDamage;
    }

    /** canBurn: whether the fire may stay on that block. */
    protected boolean m_7599_(BlockState state) { return true; }

    /** getState: fire (the stand-in has no soul fire). */
    public static BlockState m_49245_(BlockGetter level, BlockPos pos) { return Blocks.f_50083_.m_49966_(); }
}
