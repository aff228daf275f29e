/*
 * A client run of the wihts: the renderers and layers registered at client setup, and the bestiary
 * item opening the character's pages on the client's screen.
 */
package xyz.fennerix.wiht;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.wiht.folk.BestiaryScreen;
import xyz.fennerix.wiht.folk.Pages;
import xyz.fennerix.wiht.folk.gen.Creatures;
import xyz.fennerix.small.Boot;

/**
 * The server is booted once for the whole class with true as the second argument. The one player,
 * Reader, joins before the first test and is shared by every test.
 */
class WihtClientTest {
    @TempDir
    static Path game;
    static ServerPlayer reader;

    @BeforeAll
    static void boot() throws Exception {
        // The config folder is created inside the temporary game directory before Host.boot runs.
        Files.createDirectories(game.resolve("config"));
        Host.boot(game, true);
        reader = Host.join("Reader", 0);
        Boot.play(reader, "c-reader", null);
        Host.tick(5);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void theBestiaryOpensOnWhatTheCharacterHasLearned() {
        Pages.learn(reader, "redcap", "seen");
        reader.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Creatures.BESTIARY.get()));
        reader.m_21205_().m_41720_().m_7203_(reader.m_284548_(), reader, InteractionHand.MAIN_HAND);
        // assertInstanceOf fails unless the client's current screen is a BestiaryScreen, and it
        // returns that screen already cast.
        BestiaryScreen screen = assertInstanceOf(BestiaryScreen.class, Minecraft.m_91087_().f_91080_);
        // This GuiGraphics collects every string drawn on it in its text field, which the
        // assertions below read.
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        // The lines are joined with newlines so that a failing check prints everything that was
        // drawn.
        String drawn = String.join("\n", g.text);
        assertTrue(drawn.contains("Redcap") && drawn.contains("Dips its cap in the blood"), drawn);
        assertTrue(!drawn.contains("Slain: Redcap."), "only what was learned is written");
    }
}
