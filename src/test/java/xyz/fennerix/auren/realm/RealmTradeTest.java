/*
 * More of the realm through the start: a town charter surveyed and then provisioned as an FTB team with
 * claims, a haul packed at one depot and delivered at another, a shop chest stocked by its holder and its
 * purchase delivered through the market, a merchant's lot and a lot refused to a light purse, the clerk
 * with no heir to name, and an Iron's Spells cast while no line is loaded.
 */
package xyz.fennerix.auren.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.auren.realm.RealmTest.heard;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.data.ServerTeam;
import host.Host;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenRealmApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.small.Boot;

/**
 * Booted apart from RealmTest with the market, charter, land and freight switches on; Ann and Bob
 * play characters whose display names equal their ids, so replies name them as c-ann and c-bob.
 */
class RealmTradeTest {
    @TempDir
    static Path game;
    static WebApp web;
    static AurenRealmApi.Books books;
    static ServerLevel level;
    static ServerPlayer ann;
    static ServerPlayer bob;

    @BeforeAll
    static void boot() throws Exception {
        // Each file name is followed by its contents; surveysAndClaims here is what lets
        // "/towncharter survey" answer, unlike in RealmTest.
        level = Boot.boot(game,
                "auren-market.toml", "[market]\nenabled = true\n",
                "auren-charters.toml", "surveysAndClaims = true\n",
                "auren-land.toml", "characterLand = true\n",
                "auren-town-freight.toml", "depots = true\n").m_129783_();
        web = Boot.site;
        books = (AurenRealmApi.Books) web.state.get("realm");
        ann = Host.join("Ann", 0);
        bob = Host.join("Bob", 0);
        Boot.play(ann, "c-ann", "c-ann");
        Boot.play(bob, "c-bob", "c-bob");
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // The charter office is asked for jobs every 600 ticks, so up to 1300 ticks are waited.
        Boot.until(1300, done);
    }

    @Test
    void aCharterIsSurveyedThenProvisionedAsATeamWithClaims() throws Exception {
        // Away from the spawn, which is protected and so no land a town may hold.
        ann.m_8999_(level, 400.5, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 400, 400), 400.5, 0, 0);
        Host.type(ann, "/towncharter survey");
        until(() -> heard(ann, "Survey recorded."));
        // Exactly one survey is recorded for the one command.
        assertEquals(1, books.surveys.size());

        // The job asks for a new FTB team with a random id, placed at (400, 400), named Wic, with
        // Ann as founder.
        UUID team = UUID.randomUUID();
        JsonObject job = new JsonObject();
        job.addProperty("id", "j1");
        job.addProperty("team", team.toString());
        job.addProperty("x", 400);
        job.addProperty("z", 400);
        job.addProperty("name", "Wic");
        job.addProperty("colour", 0x336699);
        job.addProperty("founder", ann.m_20148_().toString());
        books.charterJobs.add(job);
        // charterStatus gets an entry for j1 once the job has run; the status says the claims are
        // made and the export step is still waiting.
        until(() -> books.charterStatus.containsKey("j1"));
        assertEquals("Claims made. Waiting for the saved claim export.", books.charterStatus.get("j1"));
        var made = (ServerTeam) FTBTeamsAPI.api().getManager().getTeamByID(team).orElseThrow();
        assertTrue(made.getMembers().containsKey(ann.m_20148_()));
        // Block (400, 400) lies in chunk (25, 25), since 400 >> 4 = 25, and that chunk must belong
        // to the new team.
        assertEquals(made, FTBChunksAPI.api().getManager().getChunk(new ChunkDimPos(level.m_46472_(), 400 >> 4, 400 >> 4))
                .getTeamData().getTeam());
    }

    /** Stands Ann two blocks short of a depot at eye height, looking at it, with Create's station beside it. */
    static BlockPos depotBefore(int x, int z) {
        // The depot stands at (x, y + 1, z + 2) with the station on its east side, and Ann at (x,
        // y, z), two blocks short of it in z.
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockPos depot = new BlockPos(x, y + 1, z + 2);
        level.m_46597_(depot, WedeRegistry.DEPOT.get().m_49966_());
        level.m_46597_(depot.m_121945_(Direction.EAST), com.simibubi.create.Create.TRACK_STATION.get().m_49966_());
        ann.m_8999_(level, x + 0.5, y, z + 0.5, 0, 0);
        return depot;
    }

    @Test
    void aHaulIsPackedAtOneDepotAndDeliveredAtAnother() throws Exception {
        BlockPos from = depotBefore(600, 600);
        // The station beside the first depot is removed so that registration is refused; it is put
        // back before packing.
        level.m_46597_(from.m_121945_(Direction.EAST), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
        Host.type(ann, "/townhaul register Wic");
        assertTrue(heard(ann, "A depot needs a train station beside it."));
        level.m_46597_(from.m_121945_(Direction.EAST), com.simibubi.create.Create.TRACK_STATION.get().m_49966_());
        // Packing at a depot that is not registered is refused, so registration has to come first.
        Host.type(ann, "/townhaul pack 7");
        until(() -> heard(ann, "This depot is not registered to a town."));
        Host.type(ann, "/townhaul register Wic");
        until(() -> heard(ann, "Depot registered."));
        // Packing 7 puts a cargo crate in Ann's inventory and one shipment in the books.
        Host.type(ann, "/townhaul pack 7");
        until(() -> heard(ann, "The crate is ready."));
        var inv = ann.m_150109_();
        // The loop leaves the selected index on the last slot holding the crate, so the crate is
        // in Ann's main hand when she uses the second depot.
        for (int i = 0; i < inv.f_35974_.size(); i++) if (inv.f_35974_.get(i).m_150930_(WedeRegistry.CARGO_CRATE.get())) inv.f_35977_ = i;
        assertEquals(1, books.shipments.size());

        BlockPos to = depotBefore(700, 700);
        Host.type(ann, "/townhaul register Ealdburh");
        // "Depot registered." was already heard at the first depot, so an exact count of 2 waits
        // for the second registration.
        until(() -> heard(ann, "Depot registered.") && Host.messages(ann).stream().filter(m -> m.equals("Depot registered.")).count() == 2);
        BlockState depot = level.m_8055_(to);
        // Using the second depot with the crate in hand delivers it into Ealdburh's store and
        // closes the shipment.
        depot.m_60734_().m_6227_(depot, level, to, ann, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(to), Direction.UP, to, false));
        until(() -> heard(ann, "The freight is in the town store."));
        assertTrue(ann.m_21205_().m_41619_(), "the crate is spent");
        assertTrue(books.shipments.isEmpty());
        // Depots are keyed by dimension and x, y, z joined with spaces; the first depot stays
        // registered to Wic.
        assertEquals("Wic", books.depots.get("minecraft:overworld " + from.m_123341_() + " " + from.m_123342_() + " " + from.m_123343_()));
    }

    @Test
    void aShopChestSellsOffItsShelfAndTheMarketDelivers() throws Exception {
        JsonObject plot = new JsonObject();
        plot.addProperty("id", "shop-1");
        plot.addProperty("dim", "minecraft:overworld");
        plot.addProperty("x1", 300);
        plot.addProperty("x2", 310);
        plot.addProperty("z1", 0);
        plot.addProperty("z2", 10);
        plot.addProperty("floor", -64);
        plot.addProperty("ceiling", 200);
        plot.addProperty("kind", "shop");
        plot.addProperty("status", "held");
        plot.addProperty("town", "Wic");
        plot.addProperty("visible", true);
        JsonArray holders = new JsonArray();
        holders.add("c-ann");
        plot.add("holders", holders);
        // The builders are a deep copy of the holders, so the same id c-ann sits in two separate
        // arrays.
        plot.add("builders", holders.deepCopy());
        plot.addProperty("sealed", false);
        plot.add("keepers", new JsonArray());
        books.plots.add(plot);
        // For bread the first number is the stock and the second the price: Bob's purchase of 16
        // at 3 pence takes his purse from 100 to 52 and the stock from 20 to 4.
        books.shops.put("shop-1", new java.util.LinkedHashMap<>(java.util.Map.of("minecraft:bread", new int[] {20, 3})));
        books.setPurse("c-bob", 100);
        BlockPos chest = new BlockPos(305, 64, 5);
        level.m_46597_(chest, WedeRegistry.SHOP_CHEST.get().m_49966_());
        BlockState state = level.m_8055_(chest);
        // The shop is known once the land registry's snapshot holds its plot; until then the chest
        // says so, and it is used again.
        for (int i = 0; i < 40 && bob.f_36096_ == bob.f_36095_; i++) {
            state.m_60734_().m_6227_(state, level, chest, bob, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(chest), Direction.UP, chest, false));
            for (int t = 0; t < 10 && bob.f_36096_ == bob.f_36095_; t++) {
                Host.tick(1);
                Thread.sleep(10);
            }
        }
        assertTrue(bob.f_36096_ != bob.f_36095_, Host.messages(bob).toString());
        // Clicking slot 0 of the shop menu buys, and 16 bread reach Bob.
        bob.f_36096_.m_150399_(0, 0, ClickType.PICKUP, bob);
        until(() -> bob.m_150109_().m_18947_(Items.f_42406_) == 16);
        assertEquals(100 - 16 * 3, books.purse("c-bob"));
        assertEquals(4, books.shops.get("shop-1").get("minecraft:bread")[0]);

        // Ann holds the shop: the chest is her stock box, and what she puts in is stocked.
        state.m_60734_().m_6227_(state, level, chest, ann, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(chest), Direction.UP, chest, false));
        ((net.minecraft.world.inventory.ChestMenu) ann.f_36096_).m_39261_().m_6836_(0, new net.minecraft.world.item.ItemStack(Items.f_42406_, 10));
        ann.m_6915_();
        until(() -> heard(ann, "Stocked 10 thing(s). Set prices on the site."));
        // The 10 bread she puts in join the 4 left: 4 + 10 = 14.
        assertEquals(14, books.shops.get("shop-1").get("minecraft:bread")[0]);
    }

    @Test
    void aMerchantSellsOneLotPerClick() throws Exception {
        // One ware: wheat at 2 pence an item in lots of 8, from an open merchant.
        JsonObject merchant = new JsonObject();
        merchant.addProperty("open", true);
        merchant.addProperty("fair", false);
        JsonArray wares = new JsonArray();
        JsonObject ware = new JsonObject();
        ware.addProperty("item", "minecraft:wheat");
        ware.addProperty("price", 2);
        ware.addProperty("lot", 8);
        ware.addProperty("special", false);
        wares.add(ware);
        merchant.add("wares", wares);
        books.merchants.put("North Gate", merchant);
        books.setPurse("c-ann", 50);
        // A cow serves as the trader: it is tagged as a merchant and with its town, where the
        // space in "North Gate" is written as an underscore.
        Cow trader = EntityType.f_20557_.m_20615_(level);
        trader.m_20049_("auren_merchant");
        trader.m_20049_("auren_town:North_Gate");
        trader.m_6034_(ann.m_20185_() + 1, ann.m_20186_(), ann.m_20189_());
        level.m_7967_(trader);
        // Posting the interaction is what opens the merchant's menu for Ann.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ann, InteractionHand.MAIN_HAND, trader));
        until(() -> ann.f_36096_ != ann.f_36095_);
        // One click buys one lot: 8 wheat for 8 × 2 = 16 pence, taking the purse from 50 to 34.
        ann.f_36096_.m_150399_(0, 0, ClickType.PICKUP, ann);
        until(() -> ann.m_150109_().m_18947_(Items.f_42405_) == 8);
        assertEquals(50 - 16, books.purse("c-ann"));
        // A purse too light for the lot: the web app refuses the sale and nothing is handed over.
        books.setPurse("c-ann", 5);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ann, InteractionHand.MAIN_HAND, trader));
        until(() -> ann.f_36096_ != ann.f_36095_);
        ann.f_36096_.m_150399_(0, 0, ClickType.PICKUP, ann);
        until(() -> heard(ann, "Your purse holds too little."));
        // Ann still has only the first lot's 8 wheat, and her purse stays at 5.
        assertEquals(8, ann.m_150109_().m_18947_(Items.f_42405_));
        assertEquals(5, books.purse("c-ann"));
    }

    @Test
    void theClerkNamesNoHeirForACharacterOffTheRoster() {
        // Bob plays c-bob, yet the clerk answers that there is nobody here to speak to.
        Host.type(bob, "/auren succeed");
        assertTrue(heard(bob, "There is nobody here to speak to."), Host.messages(bob).toString());
    }

    @Test
    void anIronsCastKeepsItsCostWhileNoLineIsLoaded() {
        // A firebolt cast with a cost of 40 in the fire school; after the event is posted the cost
        // is still 40.
        SpellOnCastEvent cast = new SpellOnCastEvent(ann, "irons_spellbooks:firebolt", 40,
                new SchoolType(new ResourceLocation("irons_spellbooks", "fire")));
        MinecraftForge.EVENT_BUS.post(cast);
        assertEquals(40, cast.getManaCost());
    }
}
