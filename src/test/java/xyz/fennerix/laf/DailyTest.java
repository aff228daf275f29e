/*
 * Laf's daily errands through the stand-in server and web app: reading the notice board hands in
 * a finished bring-errand, the reeve pays through the web app's purse and takes the items, and a
 * paid errand is not paid twice.
 */
package xyz.fennerix.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.character.AurenCharacterData;

class DailyTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        web = WebApp.start();
        Path config = Files.createDirectories(game.resolve("config/auren/laf"));
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + web.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        Files.writeString(game.resolve("config/auren-laf.toml"), "[daily]\nenabled = true\npencePerErrand = 12\n");
        Files.writeString(config.resolve("daegweorc.json"), """
                {"errands": [
                  {"id": "bread", "text": "Bring two loaves.", "kind": "bring", "what": "minecraft:bread", "count": 2},
                  {"id": "hides", "text": "Bring five hides.", "kind": "bring", "what": "minecraft:leather", "count": 5},
                  {"id": "zombie", "text": "Slay a zombie.", "kind": "slay", "what": "minecraft:zombie", "count": 1}]}
                """);
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 0);
        JsonObject account = AurenApi.account(web, "a-ann", "Ann");
        account.addProperty("mc_uuid", ann.m_20148_().toString());
        AurenApi.character(web, account, "c-ann", "Ann of Wic", null);
        CompoundTag identity = new CompoundTag();
        identity.m_128359_("id", "c-ann");
        identity.m_128359_("name", "Ann of Wic");
        AurenCharacterData.get(Host.server()).setActive(ann.m_20148_(), "c-ann", identity);
    }

    @AfterAll
    static void stop() {
        Host.stop();
        web.stop();
    }

    static void readBoard(BlockPos board) throws InterruptedException {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND, board,
                new BlockHitResult(Vec3.m_82512_(board), Direction.UP, board, false)));
        for (int i = 0; i < 200 && web.requestsTo("/api/mc/reward").size() < 1; i++) Thread.sleep(10);
        Thread.sleep(100);
        Host.tick(2);
    }

    @Test
    void aFinishedErrandIsPaidOnceAndItsItemsTaken() throws Exception {
        BlockPos board = ann.m_20183_().m_7918_(2, 0, 0);
        level.m_7731_(board, AurenLaf.NOTICE_BOARD.get().m_49966_(), 3);
        ann.m_150109_().m_150079_(new ItemStack(Items.f_42406_, 3));
        readBoard(board);
        assertTrue(Host.messages(ann).contains("The reeve pays you; your purse now holds 12 pence."), Host.messages(ann).toString());
        assertEquals(1, ann.m_150109_().m_18947_(Items.f_42406_), "two loaves handed over");
        readBoard(board);
        assertEquals(1, web.requestsTo("/api/mc/reward").size(), "paid once");
        assertTrue(Host.messages(ann).contains("  ✔ Bring two loaves."), Host.messages(ann).toString());
    }
}
