/*
 * Feral through the stand-in server: havens refuse natural hostile spawns, feral ground boosts a
 * hostile once, spawn rounds around the player, and config/auren-feral.json read live.
 */
package xyz.fennerix.feral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The five tests share one level, one player and one config file, so their order is fixed: zombies
 * spawned in tests 1 and 2 are far from the player, and test 5 rewrites and then deletes the file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FeralTest {
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer player;

    static void write(String json) throws Exception {
        Path file = game.resolve("config/auren-feral.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        // The modified time is pushed ahead by a random amount of up to a million milliseconds, so
        // two writes close together still carry different times.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + (long) (Math.random() * 1e6)));
    }

    /**
     * The settled town covers 100..200 on both axes; the haven's corners are spliced in after
     * "x1":, and mobs are spawned every second, at most 3 nearby, 24 to 40 blocks out.
     */
    static String zones(String havenAt) {
        return "{\"settled\":[{\"name\":\"town\",\"x1\":100,\"z1\":100,\"x2\":200,\"z2\":200}],"
                + "\"havens\":[{\"name\":\"abbey\",\"x1\":" + havenAt + "}],"
                + "\"mobs\":{\"everySeconds\":1,\"maxNearby\":3,\"radiusMin\":24,\"radiusMax\":40}}";
    }

    static List<Zombie> zombies(double x, double z, double r) {
        // A square of half-width r around (x, z), over the whole height from -64 to 320.
        return level.m_6443_(Zombie.class, new AABB(x - r, -64, z - r, x + r, 320, z + r), e -> true);
    }

    @BeforeAll
    static void boot() throws Exception {
        // The haven runs from -50 to -150 on both axes, corners given high to low, which test 4
        // shows is allowed.
        write(zones("-50,\"z1\":-50,\"x2\":-150,\"z2\":-150"));
        level = Host.boot(game, false).m_129783_();
        player = Host.join("Ann", 0);
    }

    @Test
    @Order(1)
    void havenRefusesNaturalHostiles() {
        // A natural monster round at -100, -100, inside the haven, leaves no zombie within 2
        // blocks.
        NaturalSpawner.m_151612_(MobCategory.MONSTER, level, new BlockPos(-100, 64, -100));
        assertEquals(0, zombies(-100, -100, 2).size());
        Zombie z = EntityType.f_20501_.m_20615_(level);
        z.m_6034_(-100.5, 64, -100.5);
        MobSpawnEvent.FinalizeSpawn fin = new MobSpawnEvent.FinalizeSpawn(z, level, -100.5, 64, -100.5, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(fin);
        assertTrue(fin.isSpawnCancelled());
        MobSpawnEvent.PositionCheck spawner = new MobSpawnEvent.PositionCheck(z, level, MobSpawnType.SPAWNER);
        MinecraftForge.EVENT_BUS.post(spawner);
        // A spawner's position check is left at DEFAULT, so only natural spawns are refused.
        assertEquals(Event.Result.DEFAULT, spawner.getResult());
    }

    @Test
    @Order(2)
    void feralGroundBoostsOnceAndSettledGroundNot() {
        // At 90, -90 the ground is neither haven (-50..-150) nor town (100..200 on both axes), so
        // it is feral.
        NaturalSpawner.m_151612_(MobCategory.MONSTER, level, new BlockPos(90, 64, -90));
        Zombie wild = zombies(90.5, -89.5, 1).get(0);
        // A feral zombie gets max health 30 and attack 3.9, against the settled zombie's 20
        // checked below.
        assertEquals(30, wild.m_21233_(), 1e-6);
        assertEquals(30, wild.m_21223_(), 1e-6);
        assertEquals(3.9, wild.m_21051_(Attributes.f_22281_).m_22135_(), 1e-6);
        // A second FinalizeSpawn leaves max health at 30, so the boost is not applied twice.
        MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(wild, level, 90.5, 64, -89.5, MobSpawnType.NATURAL));
        assertEquals(30, wild.m_21233_(), 1e-6);
        NaturalSpawner.m_151612_(MobCategory.MONSTER, level, new BlockPos(150, 64, 150));
        assertEquals(20, zombies(150.5, 150.5, 1).get(0).m_21233_(), 1e-6);
    }

    @Test
    @Order(3)
    void spawnRoundsAroundThePlayerUpToMaxNearby() {
        // Two hundred ticks give many one-second spawn rounds around the player.
        Host.tick(200);
        List<Zombie> near = zombies(player.m_20185_(), player.m_20189_(), 64);
        // At least maxNearby (3) and no more than 8 are allowed.
        assertTrue(near.size() >= 3 && near.size() <= 2 + 6, "spawned " + near.size());
        for (Zombie z : near) {
            double d = Math.hypot(z.m_20185_() - player.m_20185_(), z.m_20189_() - player.m_20189_());
            // One block of slack below radiusMin (24) and two above radiusMax (40).
            assertTrue(d >= 23 && d <= 42, "at " + d);
        }
        Host.tick(100);
        // After a further 100 ticks the count is unchanged, since maxNearby is already met.
        assertEquals(near.size(), zombies(player.m_20185_(), player.m_20189_(), 64).size());
    }

    @Test
    @Order(4)
    void rectanglesTakeCornersInAnyOrderInclusive() {
        // Corners (10, 0) and (0, 10): both edges count as inside, and 10.01 lies just outside.
        FeralZones.Rect r = new FeralZones.Rect("", 10, 0, 0, 10);
        assertTrue(r.has(0, 10) && r.has(10, 0) && r.has(5, 5));
        assertFalse(r.has(10.01, 5));
    }

    @Test
    @Order(5)
    void configIsReadLiveThrottledKeptWhenBrokenAndOffWhenGone() throws Exception {
        // The result of this first call is ignored; the next call comes after the 2.1-second
        // sleep, past the two-second poll noted below.
        FeralZones.haven(0, 0);
        Thread.sleep(2100);
        // The haven in force is still -50..-150, which does not hold 0, 0.
        assertFalse(FeralZones.haven(0, 0));
        write(zones("-5,\"z1\":-5,\"x2\":5,\"z2\":5"));
        assertFalse(FeralZones.haven(0, 0));            // polled less than two seconds ago
        Thread.sleep(2100);
        // After the wait the new haven, -5..5, covers 0, 0.
        assertTrue(FeralZones.haven(0, 0));
        write("{ broken");
        Thread.sleep(2100);
        // The broken file is not taken, and the -5..5 haven stays in force.
        assertTrue(FeralZones.haven(0, 0));
        Files.delete(game.resolve("config/auren-feral.json"));
        Thread.sleep(2100);
        // With the file gone both answers are false, though 50, 50 lies outside the town and would
        // otherwise count as feral ground.
        assertFalse(FeralZones.haven(0, 0) || FeralZones.feral(50, 50));
    }
}
