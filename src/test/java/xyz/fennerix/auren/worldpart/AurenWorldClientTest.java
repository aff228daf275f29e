/*
 * Auren's show wire in a client run: a cinematic read from the mod's assets starts playing, and a title
 * card sent by the server is drawn over the HUD in the lang file's words.
 */
package xyz.fennerix.auren.worldpart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.client.Cinema;

class AurenWorldClientTest {
    @TempDir
    static Path game;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() {
        Host.boot(game, true);
        ann = Host.join("Ann", 0);
        net.minecraftforge.network.simple.SimpleChannel.clientPlayer = ann.m_20148_();
        Minecraft.m_91087_().f_91074_ = new net.minecraft.client.player.LocalPlayer(ann.m_284548_(), ann.m_36316_());
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void cinematicsAndTitleCardsReachTheClient() {
        Show.cinematic(ann, new ResourceLocation("auren", "crown_transform"), Map.of("god", "Wod"), false);
        assertEquals("auren:crown_transform", Cinema.playing());
        assertTrue(Cinema.active());

        Show.titleCard(ann, "crown.auren.vigilans", false);
        // The card fades in over its first twelve client ticks.
        for (int i = 0; i < 12; i++) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        GuiGraphics g = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, 0));
        assertTrue(g.text.contains("The Watching Crown"), g.text.toString());
    }
}
