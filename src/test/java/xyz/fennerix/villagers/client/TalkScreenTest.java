/*
 * A client run: the talk panel a sneaking right-click opens on the client, what it shows, and a
 * button that sends the action back to the server, after which the panel greys out the day's greeting.
 */
package xyz.fennerix.villagers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.villagers.life.Keys;
import xyz.fennerix.villagers.life.LifeCapability;

class TalkScreenTest {
    @TempDir
    static Path game;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() {
        // This is the one boot in these tests with true; the test then reads the client's current
        // screen after the click.
        Host.boot(game, true);
        ann = Host.join("Ann", 0);
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    void theTalkPanelOpensShowsTheVillagerAndItsButtonsAct() {
        ServerLevel level = ann.m_284548_();
        // The villager stands 1 block from Ann along the first axis.
        Villager v = EntityType.f_20492_.m_20615_(level);
        v.m_6034_(ann.m_20185_() + 1, ann.m_20186_(), ann.m_20189_());
        level.m_7967_(v);
        // Sneaking is what opens the panel; the flag is dropped straight after the post.
        ann.setShiftKeyDown(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ann, InteractionHand.MAIN_HAND, v));
        ann.setShiftKeyDown(false);

        // assertInstanceOf both checks the current screen and returns it as a TalkScreen.
        TalkScreen screen = assertInstanceOf(TalkScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(v.m_19879_(), screen.entityId());
        // The graphics object records drawn text, which the test then searches for the villager's
        // name and "Stranger".
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        assertTrue(g.text.contains(v.m_7755_().getString()), g.text.toString());
        assertTrue(g.text.contains("Stranger"), g.text.toString());

        // Buttons are found by position: index 0 is Greet and index 5 is Propose.
        Button greet = (Button) screen.widgets.get(0);
        assertEquals("Greet", greet.m_6035_().getString());
        assertEquals("Propose", screen.widgets.get(5).m_6035_().getString(), "an unwed player may propose");
        greet.m_5691_();
        // The day index is the level's value divided by 24000, so 30000 gives day 1; a nonzero
        // mask means an action was marked used that day.
        assertTrue(LifeCapability.of(v).orElseThrow().relation(Keys.of(ann)).usedMask(v.m_9236_().m_46468_() / 24000L) != 0);
        // Widget 0 is read again after the press rather than reusing greet, and must now be
        // inactive.
        Button again = (Button) screen.widgets.get(0);
        assertFalse(again.f_93623_, "the day's greeting is greyed out once used");
    }
}
