/*
 * Underwake through the stand-in server: the chamber and visit commands, the Wake-door both ways,
 * the air river, the two features through their data-file entries, the config, and mistyped commands.
 */
package xyz.fennerix.underwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.last;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import host.Worlds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * No test order is set, so each test must leave shared state as it found it; the two that turn
 * ENABLED on turn it off again before they end.
 */
class UnderwakeTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() {
        server = Host.boot(game, false);
        // Ann's 3 lets her use /underwake; Bob, with 0, gets "Unknown command" in the last test.
        ann = Host.join("Ann", 3);
    }

    /**
     * The hit is built from the door's position, the up face and a zero hit vector, and is used
     * with Ann and her main hand.
     */
    static void use(ServerLevel level, BlockPos door) {
        level.m_8055_(door).m_60664_(level, ann, InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(0, 0, 0), Direction.UP, door, false));
    }

    /**
     * Counts the positions yielded for the box between from and to whose state is of the given
     * block.
     */
    static int count(ServerLevel level, Block block, BlockPos from, BlockPos to) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(from, to)) if (level.m_8055_(p).m_60713_(block)) n++;
        return n;
    }

    @Test
    void chamberPlaceRaisesTheShellAroundThePlayer() {
        ann.m_8999_(server.m_129783_(), 300.5, 64, 300.5, 0, 0);
        Host.type(ann, "/underwake chamber place 3");
        ServerLevel o = server.m_129783_();
        // The box is 11 by 11 by 7. 121 is one full 11 by 11 layer, 120 is the same layer less one
        // block, and 5 × 40 is five rings of the 40 edge blocks of such a layer, 481 in all. The
        // door checked next sits at x 300, z 300 in the y 63 layer.
        assertEquals(121 + 120 + 5 * 40, count(o, AurenUnderwake.WAKE_STONE.get(), new BlockPos(295, 63, 295), new BlockPos(305, 69, 305)));
        assertEquals(4, count(o, Blocks.f_50682_, new BlockPos(296, 64, 296), new BlockPos(304, 64, 304)));
        // The door's seal holds the chamber number the command was given, 3.
        assertEquals(3, o.m_8055_(new BlockPos(300, 63, 300)).m_61143_(WakeDoorBlock.SEAL));
        assertTrue(last(ann).startsWith("the shell of chamber 3 stands here"));
    }

    @Test
    void visitAndTheDoorBackAndTheDoorsConditions() {
        ann.m_8999_(server.m_129783_(), 40.5, 64, 40.5, 0, 0);
        // Visit should take Ann into the Underwake above a Wake-door and keep the 40 from where
        // she stood.
        Host.type(ann, "/underwake visit");
        ServerLevel wake = ann.m_284548_();
        assertEquals(AurenUnderwake.UNDERWAKE, wake.m_46472_());
        assertEquals(40, ann.m_146903_());
        // The door is the block right below Ann's position.
        BlockPos under = ann.m_20183_().m_7495_();
        assertTrue(wake.m_8055_(under).m_60713_(AurenUnderwake.WAKE_DOOR.get()));
        use(wake, under);
        // Using that door from inside puts Ann in the level asserted here, at the position
        // asserted next.
        assertEquals(Level.f_46428_, ann.m_284548_().m_46472_());
        assertEquals(server.m_129783_().m_220360_(), ann.m_20183_());

        ServerLevel o = server.m_129783_();
        BlockPos door = new BlockPos(10, 63, 10);
        // A door placed in the other level with seal 1 tests the refusals apart from the chamber
        // command.
        o.m_46597_(door, AurenUnderwake.WAKE_DOOR.get().m_49966_().m_61124_(WakeDoorBlock.SEAL, 1));
        use(o, door);                                            // off in the config
        AurenUnderwake.ENABLED.set(true);
        use(o, door);                                            // on, but eard is not loaded: no seal health
        // Both uses gave the same sealed-shut line, read as the last two messages, and Ann stays
        // in the same level.
        assertEquals(List.of("[bar] The Wake-door is sealed shut.", "[bar] The Wake-door is sealed shut."),
                Host.messages(ann).subList(Host.messages(ann).size() - 2, Host.messages(ann).size()));
        assertEquals(Level.f_46428_, ann.m_284548_().m_46472_());
        // Reset so that the other tests, which run in no fixed order, see the default.
        AurenUnderwake.ENABLED.set(false);
    }

    @Test
    void airRiverHasNoCollisionAndClearsTheFall() {
        ServerLevel o = server.m_129783_();
        BlockPos at = new BlockPos(-200, 70, -200);
        o.m_46597_(at, AurenUnderwake.AIR_RIVER.get().m_49966_());
        BlockState river = o.m_8055_(at);
        // The river's collision shape is empty, so entities pass through it.
        assertTrue(river.m_60742_(o, at, CollisionContext.m_82749_()).m_83281_());
        Zombie z = EntityType.f_20501_.m_20615_(o);
        z.m_6034_(-199.5, 70, -199.5);
        // -199.5 puts the zombie inside the block at -200, and a single tick there clears the 12
        // set here to 0.
        z.f_19789_ = 12;
        o.m_7967_(z);
        Host.tick(1);
        assertEquals(0, z.f_19789_);
    }

    @Test
    void featuresPlaceThroughTheirDataEntries() {
        ServerLevel wake = server.m_129880_(AurenUnderwake.UNDERWAKE);
        // Some of this block already stands in the 80 by 48 by 80 box near the origin without the
        // test placing any.
        assertTrue(count(wake, Blocks.f_220832_, new BlockPos(-32, 48, -32), new BlockPos(47, 95, 47)) > 0);
        BlockPos far = new BlockPos(640, 0, 640);
        // The feature reports success at x 640, z 640, and at least four of the block then appear
        // in the 16 by 16 column above it between y 48 and 95.
        assertTrue(Worlds.PLACED.getValue(new ResourceLocation("auren_underwake:hanging_tree"))
                .place(wake, wake.generator(), RandomSource.m_216335_(7), far));
        assertTrue(count(wake, Blocks.f_220832_, far.m_7918_(0, 48, 0), far.m_7918_(15, 95, 15)) >= 4);
        // Up to 20 tries share one seeded random, so each try draws fresh values; the loop stops
        // at the first success, and the count below checks that the river landed near x 960, z
        // 640.
        RandomSource random = RandomSource.m_216335_(7);
        for (int i = 0; i < 20; i++)
            if (Worlds.PLACED.getValue(new ResourceLocation("auren_underwake:air_river")).place(wake, wake.generator(), random, far.m_7918_(320, 0, 0))) break;
        assertTrue(count(wake, AurenUnderwake.AIR_RIVER.get(), far.m_7918_(314, 48, -6), far.m_7918_(341, 95, 21)) > 0);
    }

    @Test
    void configIsWrittenWithItsDefaultAndReadBack() throws Exception {
        // Boot writes the file under the game directory with the default false.
        Path file = game.resolve("config/auren-underwake.toml");
        assertTrue(Files.readString(file).contains("enabled = false"));
        AurenUnderwake.ENABLED.set(true);
        AurenUnderwake.ENABLED.save();
        assertTrue(Files.readString(file).contains("enabled = true"));
        // Only the in-memory value goes back to false; the file keeps "enabled = true".
        AurenUnderwake.ENABLED.set(false);
    }

    @Test
    void mistypedCommandsGetBrigadiersErrors() {
        ServerPlayer bob = Host.join("Bob", 0);
        Host.type(bob, "/underwake visit");
        // Bob has received nothing before this, so his whole message list is exactly Brigadier's
        // two lines.
        assertEquals(List.of("Unknown command", "underwake visit<--[HERE]"), Host.messages(bob));
        Host.type(ann, "/underwake chamber place 9");
        List<String> m = Host.messages(ann);
        // The chamber number's argument caps at 7; Brigadier's context line keeps only the last
        // characters before the marker.
        assertEquals(List.of("Integer must not be more than 7, found 9", "...ber place 9<--[HERE]"), m.subList(m.size() - 2, m.size()));
    }
}
