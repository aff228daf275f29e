/* Stand-in for Minecraft's CampfireBlock (1.20.1, SRG names): a campfire, lit or not. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    /** LIT */
    public static final BooleanProperty f_51227_ = BooleanProperty.m_61465_("lit");
    /** SIGNAL_FIRE */
    public static final BooleanProperty f_51228_ = BooleanProperty.m_61465_("signal_fire");

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49965_().m_61090_().m_61124_(f_51227_, true).m_61124_(f_51228_, false));
    }

    /**
     * Only lit and signal_fire are registered; Minecraft's campfire also has facing and
     * waterlogged.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_51227_, f_51228_); }
}
