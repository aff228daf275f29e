/*
 * Implements the Wake-door, a block carrying a seal index 0-7 whose use handler teleports players.
 * Inside the Underwake it sends them to their respawn point. Outside, it checks the config flag,
 * the dimension, the seal index and a reflective seal-health lookup. If all pass, it finds or
 * carves an arrival spot and sets a fresh door beneath it. The visit command also uses arrival,
 * and Chambers sets SEAL when it places a door.
 */
package xyz.fennerix.underwake;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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
 * A way to the Underwake. Used outside it, the door opens only when the
 * config enables it, the Underwake exists and the door's seal (an index into
 * the fixed seal order) reads a health of 0 from the Eard API; it then takes
 * the player down. Used inside the Underwake, it returns the player to their
 * respawn point, or to the overworld spawn.
 */
public final class WakeDoorBlock extends Block {

    /**
     * The range 0..7 matches the eight entries of SEALS, so every SEAL value is a valid index into
     * it.
     */
    public static final IntegerProperty SEAL = IntegerProperty.m_61631_("seal", 0, 7);

    /** The fixed seal order: index 0 is no seal. */
    private static final String[] SEALS = {
        "", "witness", "observatory", "root_cathedral",
        "thunder", "drowned_archive", "names", "unfinished_hour"};

    public WakeDoorBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_220863_)
            .m_60913_(-1f, 3600000f) // unbreakable
            .m_222994_()             // no drops
            .m_60953_(state -> 3));  // light level 3
        m_49959_(this.f_49792_.m_61090_().m_61124_(SEAL, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(SEAL);
    }

    /**
     * The Eard API class and its method are looked up by reflection on each call, so this mod runs
     * without them. Any reflective failure, including an exception thrown inside sealHealth,
     * yields -1.
     */
    private static int sealHealth(MinecraftServer server, String seal) {
        try {
            return (int) Class.forName("xyz.fennerix.eard.EardApi")
                .getMethod("sealHealth", MinecraftServer.class, String.class)
                .invoke(null, server, seal);
        } catch (ReflectiveOperationException e) {
            return -1; // Eard API unavailable: reads as closed
        }
    }

    /** The arrival point at the given column: the lowest spot with a solid
     *  floor and two blocks of air above it. */
    static BlockPos arrival(ServerLevel wake, int wantX, int wantZ) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(wantX,
            wake.m_141937_() + 2, wantZ);
        // climb until a floor with two clear blocks above
        for (int y = wake.m_141937_() + 2; y < wake.m_141937_() + wake.m_143344_() - 3; y++) {
            at.m_142448_(y);
            // The first y whose block below is solid and whose own and upper blocks pass the air
            // test wins. Scanning upward means the lowest floor in the column is chosen over any
            // higher ledge.
            if (wake.m_8055_(at.m_7495_()).m_280296_()
                && wake.m_8055_(at).m_60795_()
                && wake.m_8055_(at.m_7494_()).m_60795_()) {
                return at.m_7949_();
            }
        }
        // no such spot: clear a 3x3x3 space 40 above the bottom, on a wake-stone floor
        BlockPos pad = new BlockPos(wantX, wake.m_141937_() + 40, wantZ);
        // The fallback overwrites a 3x3x3 space from pad upward and lays a 3x3 wake-stone floor
        // one below it. Callers then replace that floor's centre with a Wake-door.
        for (BlockPos p : BlockPos.m_121940_(pad.m_7918_(-1, 0, -1),
            pad.m_7918_(1, 2, 1))) {
            wake.m_46597_(p, Blocks.f_50016_.m_49966_());
        }
        for (BlockPos p : BlockPos.m_121940_(pad.m_7918_(-1, -1, -1),
            pad.m_7918_(1, -1, 1))) {
            wake.m_46597_(p, AurenUnderwake.WAKE_STONE.get().m_49966_());
        }
        return pad;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success. Teleporting and seal checks happen on the server, where
        // player is cast to ServerPlayer.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        net.minecraft.server.level.ServerPlayer p = (net.minecraft.server.level.ServerPlayer) player;
        MinecraftServer server = p.f_8924_;

        if (level.m_46472_() == AurenUnderwake.UNDERWAKE) {
            // back to the player's respawn point, or the overworld spawn
            ServerLevel home = server.m_129880_(p.m_8963_());
            BlockPos to = p.m_8961_();
            // If the respawn dimension is not loaded or there is no respawn position, both values
            // fall back together, so a position is never paired with the wrong level.
            if (home == null || to == null) {
                home = server.m_129783_();
                to = home.m_220360_();
            }
            p.m_8999_(home, to.m_123341_() + 0.5, to.m_123342_() + 0.2,
                to.m_123343_() + 0.5, p.m_146908_(), 0);
            return InteractionResult.CONSUME;
        }

        // outside the Underwake: read the seal through the fixed order
        int index = state.m_61143_(SEAL);
        ServerLevel wake = server.m_129880_(AurenUnderwake.UNDERWAKE);
        // && evaluates left to right, so the reflective lookup only runs when the flag is on, the
        // Underwake exists and the index names a seal. Any health other than exactly 0, including
        // -1, keeps the door shut.
        boolean open = AurenUnderwake.ENABLED.get() && wake != null
            && index >= 1 && sealHealth(server, SEALS[index]) == 0;
        if (!open) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                "auren_underwake.door.shut")
                .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // the door's x/z divided by 8 gives the arrival column; a Wake-door
        // is set under the arrival point
        BlockPos at = arrival(wake, Math.floorDiv(pos.m_123341_(), 8),
            Math.floorDiv(pos.m_123343_(), 8));
        // Example: a door at x = -20, z = 100 gives column -3, 12, because floorDiv rounds toward
        // negative infinity. The new door has seal 0, so it only leads back out.
        wake.m_46597_(at.m_7495_(), AurenUnderwake.WAKE_DOOR.get().m_49966_());
        p.m_8999_(wake, at.m_123341_() + 0.5, at.m_123342_(),
            at.m_123343_() + 0.5, p.m_146908_(), 0);
        return InteractionResult.CONSUME;
    }
}
