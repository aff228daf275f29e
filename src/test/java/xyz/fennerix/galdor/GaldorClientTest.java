/*
 * A client run of galdor: the five keypad mappings registered at client setup, and a press of the
 * first sent to the server as Net.Key at the client's tick.
 */
package xyz.fennerix.galdor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import xyz.fennerix.galdor.client.GodsClient;
import xyz.fennerix.galdor.gods.EchoEntity;
import xyz.fennerix.galdor.gods.GodsContent;
import xyz.fennerix.galdor.gods.Standing;
import xyz.fennerix.small.Boot;

/**
 * One player, me, shared by both tests in a client run.
 */
class GaldorClientTest {
    @TempDir
    static Path game;
    static ServerPlayer me;

    @BeforeAll
    static void boot() throws Exception {
        // Switches on lineages, arts, and the otherworld's calling and bargains; five ticks then
        // pass before any test runs.
        me = Boot.me(game, "auren-galdor.toml", "[lineages]\nenabled = true\n[arts]\nenabled = true\n[otherworld]\ncalling = true\nbargains = true\n");
        Host.tick(5);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void anEchoDealsThroughItsDialogueScreen() {
        var level = me.m_284548_();
        EchoEntity echo = GodsContent.ECHO.get().m_20615_(level);
        // Thalara with the colour 0x4A8A3C; the caller is set to me, and the echo is placed two
        // blocks along x.
        echo.set("thalara", 0x4A8A3C);
        echo.caller = me.m_20148_();
        echo.m_6034_(me.m_20185_() + 2, me.m_20186_(), me.m_20189_());
        level.m_7967_(echo);
        // Ten of the item the echo is paid in.
        me.m_150109_().m_36054_(new ItemStack(Items.f_42404_, 10));
        me.m_36157_(echo, InteractionHand.MAIN_HAND);
        // Interacting opens the client's current screen, which must be a GodScreen.
        GodsClient.GodScreen screen = assertInstanceOf(GodsClient.GodScreen.class, Minecraft.m_91087_().f_91080_);
        Button buy = (Button) screen.widgets.get(0);
        // The first widget is the Hunch offer, priced at 6.
        assertTrue(buy.m_6035_().getString().startsWith("Hunch - 6"), buy.m_6035_().getString());
        buy.m_5691_();
        // Ten minus the 6 paid leaves 4.
        assertEquals(4, me.m_150109_().m_18947_(Items.f_42404_), "six seeds paid");
        // One purchase raises my standing with Thalara to 1.
        assertEquals(1, Standing.of(me, "thalara"));
    }

    @Test
    void aKeypadPressReachesTheServerAsTheArtsSlot() {
        // All five mappings must be registered by name.
        assertTrue(KeyMapping.f_90809_.keySet().containsAll(List.of("key.auren_galdor.first_art", "key.auren_galdor.second_art",
                "key.auren_galdor.first_gift", "key.auren_galdor.second_gift", "key.auren_galdor.ultimate")));
        Host.type(me, "/galdor choose icca");
        // The press is only acted on when the end-phase client tick is posted on the next line.
        KeyMapping.f_90809_.get("key.auren_galdor.first_art").press();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        List<String> told = Host.messages(me);
        // The newest message is the refusal, since Icca has not been stirred yet.
        assertEquals("[bar] Nothing answers.", told.get(told.size() - 1), "an unstirred Icca has no art yet");
        Host.tick(20);
        var cold = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("cold_sweat", "cold_resistance"));
        // After 20 ticks the chosen lineage alone gives cold resistance of 1.0.
        assertEquals(1.0, me.m_21051_(cold).m_22135_(), 1e-9, "Icca's blood keeps the cold off");
    }
}
