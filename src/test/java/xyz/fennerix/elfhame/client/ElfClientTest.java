/*
 * Elfhame's client in a client run: the gloaming is registered for the dimension, and a crossing's
 * cue from the server veils the senses (the fog turns gold, sounds are dropped) for its first ticks.
 */
package xyz.fennerix.elfhame.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.small.Boot;

/**
 * A single client-run test; Ann is made with 0 where the server test gives her 3.
 */
class ElfClientTest {
    @TempDir
    static Path game;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        // Only realm and ways_ring are on; neither lesser_folk, iron nor sleepers is needed for
        // the look and the veil.
        Boot.boot(game, true, "auren-elfhame.toml", "[switches]\nrealm = true\nways_ring = true\n");
        ann = Boot.character("Ann", 0, "ann", "Ann");
    }

    @AfterAll
    static void stop() { Boot.stop(); }

    @Test
    void theGloamingAndTheCrossingsVeil() {
        DimensionSpecialEffects looks = DimensionSpecialEffects.f_108857_.get(new ResourceLocation("auren_elfhame", "elfhame"));
        // The effects registered under auren_elfhame:elfhame return the gold (0.92, 0.72, 0.42).
        assertEquals(new Vec3(0.92, 0.72, 0.42), looks.m_5927_(Vec3.f_82478_, 1f));
        CompoundTag ring = new CompoundTag();
        ring.m_128359_("arg", "ring");
        OwHooks.riteEffect("elfhame_door", ann, ann.m_20183_(), ring, 1.0, List.of(ann));
        // One tick is enough: the veil is already up here, while the server test waits 61 ticks
        // for the landing.
        Host.tick(1);
        assertTrue(ElfClient.crossing > 20 && ElfClient.crossingIn, "the veil is up");
        PlaySoundEvent sound = new PlaySoundEvent(() -> new ResourceLocation("block.bell.use"));
        MinecraftForge.EVENT_BUS.post(sound);
        // Posting a bell sound while crossing leaves the event with no sound.
        assertNull(sound.getSound(), "sounds are dropped while crossing");
    }
}
