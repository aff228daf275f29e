/*
 * The land's own retries through the stand-in server: rent in goods, shop stock and the fines for rented
 * building broken, each handed in while the web-app stand-in is out of reach, are held (the goods in the
 * player's outboxes, the fines in their queue) and reach the books once the web app answers again.
 */
package xyz.fennerix.auren.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenRealmApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.small.Boot;

class RealmOutboxTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        level = Boot.boot(game,
                "auren-land.toml", "characterLand = true\n",
                "auren-market.toml", "[market]\nenabled = true\n").m_129783_();
        web = Boot.site;
        ann = Host.join("Ann", 0);
        Boot.play(ann, "c-ann", "Ann of Wic");
    }

    @AfterAll
    static void stop() {
        Host.stop();
        web.stop();
    }

    /** The rented house and the shop, as the books hold them. */
    static void register(AurenRealmApi.Books books) {
        JsonObject rented = RealmTest.plot("p-500", 500, 510, "c-ann");
        rented.addProperty("tenancy", "t-500");
        rented.addProperty("tenure", "rented");
        books.plots.add(rented);
        JsonObject shop = RealmTest.plot("shop-1", 520, 530, "c-ann");
        shop.addProperty("kind", "shop");
        books.plots.add(shop);
        books.prices.put("minecraft:bread", 2);
    }

    /** Puts bread into the open box and closes it. */
    static void handIn(int bread) {
        ((ChestMenu) ann.f_36096_).m_39261_().m_6836_(0, new ItemStack(Items.f_42406_, bread));
        ann.m_6915_();
    }

    @Test
    void rentShopStockAndFinesMadeWhileTheBooksAreAwayReachThemLater() throws Exception {
        AurenRealmApi.Books books = (AurenRealmApi.Books) web.state.get("realm");
        register(books);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 500, 0);
        BlockPos wall = new BlockPos(505, y, 8);
        level.m_46597_(wall, Blocks.f_50705_.m_49966_());
        level.m_46597_(new BlockPos(507, y, 5), WedeRegistry.DEPOT.get().m_49966_());
        BlockPos chest = new BlockPos(525, y, 5);
        level.m_46597_(chest, WedeRegistry.SHOP_CHEST.get().m_49966_());
        for (int i = 0; i < 1300 && !books.footprints.containsKey("t-500"); i++) Host.tick(1);
        Boot.until(() -> books.footprints.containsKey("t-500"));
        ann.m_8999_(level, 505.5, y + 1, 5.5, 0, 0);
        for (int i = 0; i < 40 && !(ann.f_36096_ instanceof ChestMenu); i++) {
            Host.type(ann, "/land rent");
            for (int t = 0; t < 10 && !(ann.f_36096_ instanceof ChestMenu); t++) {
                Host.tick(1);
                Thread.sleep(10);
            }
        }

        // The web app goes away while the land books are still fresh.
        int port = java.net.URI.create(web.base()).getPort();
        web.stop();
        handIn(10);
        assertTrue(ann.f_8941_.m_9280_(wall), "Ann may break her rented building");
        BlockState state = level.m_8055_(chest);
        state.m_60734_().m_6227_(state, level, chest, ann, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(chest), Direction.UP, chest, false));
        handIn(5);
        Boot.until(() -> RealmTest.heard(ann, "Your goods are held and will be settled")
                && RealmTest.heard(ann, "Your goods are held and will be stocked"));
        assertEquals(0, ann.m_150109_().m_18947_(Items.f_42406_), "the goods are held, not given back");
        // The fines are sent every 600 ticks: one sending falls while the books are away.
        Host.tick(600 - Host.server().m_129921_() % 600 + 1);
        // A retry sent on the last ticks fails first, so it cannot reach the new books before they are registered.
        Thread.sleep(500);
        web = WebApp.start(port, 0);
        AurenRealmApi.Books back = (AurenRealmApi.Books) web.state.get("realm");
        register(back);
        java.util.function.BooleanSupplier settled = () -> RealmTest.heard(ann, "The town takes the goods as rent: 1s 8d credited")
                && RealmTest.heard(ann, "Stocked 5 thing(s).") && !back.damage.isEmpty();
        // Rent is sent again at tick 600 of every 1200, shop stock at 700, the fines every 600; a request
        // caught by the restart may hang up to its 20 s timeout, so the ticks go on for 30 s at most.
        for (long end = System.nanoTime() + 30_000_000_000L; !settled.getAsBoolean() && System.nanoTime() < end; ) {
            Host.tick(1);
            Thread.sleep(1);
        }
        Boot.until(() -> RealmTest.heard(ann, "The town takes the goods as rent: 1s 8d credited"));
        Boot.until(() -> RealmTest.heard(ann, "Stocked 5 thing(s)."));
        Boot.until(() -> !back.damage.isEmpty());
        assertEquals(20L, back.rentCredit.get("c-ann"));
        assertEquals(5, back.shops.get("shop-1").get("minecraft:bread")[0]);
        assertEquals("t-500", back.damage.get(0).get("tenancy").getAsString());
        assertEquals(505, back.damage.get(0).get("x").getAsInt());
    }
}
