/*
 * Auren's core in a client run: /auren opens the character select screen, its census button asks
 * the server (C2SCensusOpenPacket) and the census screen opens with the site's choices; a
 * disconnect with the gate's code prompt shows the gate's code screen, whose button copies the code.
 */
package xyz.fennerix.auren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.client.CensusScreen;
import xyz.fennerix.auren.client.CharacterSelectScreen;
import xyz.fennerix.auren.client.ClientSkins;
import xyz.fennerix.auren.client.GateCodeScreen;

class AurenClientTest {
    @TempDir
    static Path game;
    static WebApp site;
    static ServerPlayer player;
    static Minecraft mc = Minecraft.m_91087_();

    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Aelfric");
        AurenApi.character(site, account, "wulf", "Wulf", "Oak");
        AurenApi.code(site, "ABCDEF", "acc1");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + site.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        Host.boot(game, true);
        player = Host.join("Steve", 0);
        mc.f_91073_ = new ClientLevel(player.m_9236_().m_46472_(), -64, 384, null);
        mc.f_91074_ = new LocalPlayer(mc.f_91073_, player.m_36316_());
        Host.type(player, "/auren link ABCDEF");
        for (int i = 0; i < 250 && Host.messages(player).stream().noneMatch(m -> m.contains("on your roster")); i++) tick();
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    static void tick() {
        Host.tick(1);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static AbstractButton button(String label) {
        for (AbstractWidget w : mc.f_91080_.widgets) {
            if (w instanceof AbstractButton b && b.m_6035_().getString().equals(label)) return b;
        }
        throw new AssertionError("no " + label + " button on " + mc.f_91080_);
    }

    @Test
    void theSelectScreensCensusButtonOpensTheCensus() {
        Host.type(player, "/auren");
        assertInstanceOf(CharacterSelectScreen.class, mc.f_91080_);
        button("New character").m_5691_();
        for (int i = 0; i < 250 && !(mc.f_91080_ instanceof CensusScreen); i++) tick();
        assertInstanceOf(CensusScreen.class, mc.f_91080_);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSkinPictureIsFetchedByHashOnceAndKeptAsATexture() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        String hash = "0123456789abcdef0123456789abcdef";
        ((java.util.Map<String, byte[]>) site.state.get("auren.skins")).put(hash, png.toByteArray());
        String url = site.base() + "/api/skins/hash/" + hash + ".png";
        assertEquals(null, ClientSkins.picture(url, hash));
        for (int i = 0; i < 250 && ClientSkins.picture(url, hash) == null; i++) {
            ClientSkins.tick();
            Thread.sleep(20);
        }
        assertEquals(true, ClientSkins.picture(url, hash) != null);
        assertEquals(1, site.requestsTo("/api/skins/hash/").size());
    }

    @Test
    void theGatesCodePromptOpensTheCodeScreen() {
        mc.m_91152_(new DisconnectedScreen(null, Component.m_237115_("disconnect.lost"),
                Component.m_264642_("auren.gate.code", "", "K7P2QX", "https://site/link")));
        assertInstanceOf(GateCodeScreen.class, mc.f_91080_);
        button("Copy code").m_5691_();
        assertEquals("K7P2QX", mc.f_91068_.m_90876_());
        mc.m_91152_(null);
    }
}
