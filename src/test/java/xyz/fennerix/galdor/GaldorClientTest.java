/*
 * A client run of galdor: the five keypad mappings registered at client setup, and a press of the
 * first sent to the server as Net.Key at the client's tick.
 */
package xyz.fennerix.galdor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.auren.character.AurenCharacterData;

class GaldorClientTest {
    @TempDir
    static Path game;
    static ServerPlayer me;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-galdor.toml"), "[lineages]\nenabled = true\n[arts]\nenabled = true\n");
        Host.boot(game, true);
        me = Host.join("Me", 0);
        CompoundTag identity = new CompoundTag();
        identity.m_128359_("id", "c-me");
        AurenCharacterData.get(Host.server()).setActive(me.m_20148_(), "c-me", identity);
        Minecraft.m_91087_().f_91074_ = new net.minecraft.client.player.LocalPlayer(me.m_284548_(), me.m_36316_());
        Host.tick(5);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    @Test
    void aKeypadPressReachesTheServerAsTheArtsSlot() {
        assertTrue(KeyMapping.f_90809_.keySet().containsAll(List.of("key.auren_galdor.first_art", "key.auren_galdor.second_art",
                "key.auren_galdor.first_gift", "key.auren_galdor.second_gift", "key.auren_galdor.ultimate")));
        Host.type(me, "/galdor choose icca");
        KeyMapping.f_90809_.get("key.auren_galdor.first_art").press();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        List<String> told = Host.messages(me);
        assertEquals("[bar] Nothing answers.", told.get(told.size() - 1), "an unstirred Icca has no art yet");
    }
}
