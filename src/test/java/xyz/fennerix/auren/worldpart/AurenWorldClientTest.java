/*
 * Auren's show wire in a client run: a cinematic read from the mod's assets starts playing, and a title
 * card sent by the server is drawn over the HUD in the lang file's words. A crown boss's bar is drawn in
 * its gold style and a sky sign tints the top of the HUD; the lines the server syncs pulse the screen's
 * edge on a strong spot and pull a raised hazel rod down; an omen's ravens stand in the client's level
 * and go.
 */
package xyz.fennerix.auren.worldpart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.fennerix.auren.aedre.Lines;
import xyz.fennerix.auren.otherworld.CrownBoss;
import xyz.fennerix.auren.otherworld.Omens;
import xyz.fennerix.auren.otherworld.Ow;
import xyz.fennerix.auren.otherworld.OwContent;
import xyz.fennerix.auren.otherworld.client.HazelClient;
import xyz.fennerix.auren.otherworld.client.LineClient;
import xyz.fennerix.auren.show.Show;
import xyz.fennerix.auren.show.client.Cinema;
import xyz.fennerix.auren.show.client.TitleCards;

class AurenWorldClientTest {
    @TempDir
    static Path game;
    static ServerPlayer ann;
    static Minecraft mc = Minecraft.m_91087_();

    @BeforeAll
    static void boot() {
        Host.boot(game, true);
        ann = Host.join("Ann", 0);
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

    /** One frame; the HUD it drew. */
    static GuiGraphics frame() {
        GuiGraphics g = new GuiGraphics();
        Host.frame(g, type -> new VertexConsumer() {});
        return g;
    }

    @Test
    void aCrownBossBarIsDrawnInItsGoldStyle() {
        ServerLevel level = ann.m_284548_();
        CrownBoss boss = OwContent.CROWN_BOSS.get().m_20615_(level);
        boss.m_7678_(ann.m_20185_() + 20, ann.m_20186_(), ann.m_20189_(), 0, 0);
        boss.setup("wod", "vigilans", "Numen Vigilans");
        level.m_7967_(boss);
        Host.tick(1);
        GuiGraphics g = frame();
        boss.m_146870_();
        Host.tick(1);
        assertTrue(g.text.contains("Numen Vigilans"), g.text.toString());
        assertTrue(g.fills.contains(0xFF000000 | TitleCards.barColour("gold")), "the bar is filled in gold");
        assertTrue(!frame().text.contains("Numen Vigilans"), "the bar goes with its boss");
    }

    @Test
    void aSkySignTintsTheTopOfTheHud() {
        Show.skySign(Host.server(), "crown_fallen", 0xFFD27A, 1);
        Host.tick(10);
        assertTrue(frame().fills.stream().anyMatch(c -> (c & 0xFFFFFF) == 0xFFD27A && c >>> 24 > 0));
    }

    @Test
    void syncedLinesPulseTheScreensEdgeAndPullARaisedHazelRod() {
        Lines.Line wyrd = new Lines.Line();
        wyrd.name = "The Wyrd";
        wyrd.reach = 60;
        wyrd.points = List.of(new double[]{ann.m_20185_() - 100, ann.m_20189_()}, new double[]{ann.m_20185_() + 100, ann.m_20189_()});
        Lines.setForTest(List.of(wyrd));
        Ow.TEST_SWITCHES.add("lines.sync");
        LocalPlayer me = mc.f_91074_;
        ItemStack rod = new ItemStack(OwContent.HAZEL_ROD.get());
        me.m_21008_(InteractionHand.MAIN_HAND, rod);
        me.m_6672_(InteractionHand.MAIN_HAND);
        for (int i = 0; i < 40 && !LineClient.any(); i++) Host.tick(1);
        Host.tick(10);
        // Standing on the line: the heartbeat's frame glows at the screen's edge.
        assertTrue(frame().fills.stream().anyMatch(c -> (c & 0xFFFFFF) == 0xE8E0B0 && c >>> 24 > 0));
        float dip = ItemProperties.m_117829_(rod.m_41720_(), new ResourceLocation("auren", "dip")).m_142187_(rod, mc.f_91073_, me, 0);
        assertTrue(dip > 0.3f && dip == HazelClient.dip, "the rod dips toward the line: " + dip);
        me.m_5810_();
        Ow.TEST_SWITCHES.remove("lines.sync");
        Lines.setForTest(List.of());
    }

    @Test
    void anOmensRavensStandInTheClientsLevelAndGo() {
        Omens.show(ann, "three_ravens");
        assertEquals(3, mc.f_91073_.m_6443_(Parrot.class, mc.f_91074_.m_20191_().m_82400_(64), p -> true).size());
        Host.tick(100);
        assertEquals(0, mc.f_91073_.m_6443_(Parrot.class, mc.f_91074_.m_20191_().m_82400_(64), p -> true).size());
    }
}
