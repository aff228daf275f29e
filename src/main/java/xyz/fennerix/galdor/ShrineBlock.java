/*
 * A shrine block whose single GOD state value controls its light and goes along with every
 * main-hand use to Patrons.atShrine, which alone decides what the use does. The state definition
 * registers GOD, the constructor sets its default, and the light function reads it back, so all
 * three must refer to the same property.
 */
package xyz.fennerix.galdor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A shrine to a patron god.
 *
 * <p>{@link #GOD} marks which patron the shrine names: 0 names no one,
 * any other value names a patron (see {@link Patrons}). A shrine that
 * names a god gives off light.</p>
 *
 * <p>Using a shrine with the main hand hands the player, the shrine and
 * the held stack to {@link Patrons#atShrine}.</p>
 */
public final class ShrineBlock extends Block {

    /** 0 for no god, otherwise the patron this shrine names. */
    public static final IntegerProperty GOD = IntegerProperty.m_61631_("god", 0, 24);

    public ShrineBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50063_)
                .m_60913_(2.0f, 6.0f)
                .m_60953_(state -> state.m_61143_(GOD) > 0 ? 7 : 0));
        // New shrines start at GOD 0, naming no one, until something else changes their state.
        m_49959_(this.f_49792_.m_61090_().m_61124_(GOD, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // GOD has to be registered here for the default state above and the light function to be
        // able to read and set it.
        builder.m_61104_(GOD);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                      Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses pass straight through, so one click reaches atShrine at most once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;   // the server decides
        // The cast holds because client-side calls returned above. A true answer consumes the use,
        // and false passes it on for other handling.
        return Patrons.atShrine((ServerPlayer) player, pos, state, player.m_21120_(hand))
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
