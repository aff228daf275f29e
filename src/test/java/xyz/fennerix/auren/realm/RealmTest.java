/*
 * The auren realm through the stand-in server and the web-app stand-in: land refusals, explosions spared and
 * guest grants from the registry's snapshot, a property's marked sign, the fines for rented building broken,
 * a sealed property's goods sent to the market and moves left open by a crash settled, rent in goods; the
 * market chest's hand-over and sale, a refused sale, the bank's withdrawals and deposits and its guard on
 * coin; the wardrobe, grave markers, dye crops, their seeds and the dye recipe; lore books; and a trade
 * taken, worked and listed, and a farmer's bone meal given back only when used up.
 */
package xyz.fennerix.auren.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.until;

import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.puffish.skillsmod.api.SkillsAPI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenRealmApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.Garments;
import xyz.fennerix.auren.wede.Growing;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.small.Boot;

/**
 * All tests share one booted server, one web app and the players Ann and Bob, so each test works
 * at its own coordinates (plots at x 100, 500, 800, 1000 and 1200, barrels at 1100, chests at x 40
 * to 48) and takes off any market order it adds, keeping later counts exact.
 */
class RealmTest {
    /**
     * The field is static, so JUnit makes this directory once for the whole class; the game files
     * and the config files given to Boot.boot are written into it.
     */
    @TempDir
    static Path game;
    static WebApp web;
    static AurenRealmApi.Books books;
    static ServerLevel level;
    static ServerPlayer ann;
    static ServerPlayer bob;

    @BeforeAll
    static void boot() throws Exception {
        // Each file name is followed by its contents. The woad box from 0,0 to 50,50 is what the
        // dye tests rely on: (20, 20) and the grass at (30, 10) lie inside it and (80, 80)
        // outside. A seedChance of 1.0 makes the grass test's seed drop certain rather than a
        // matter of chance.
        level = Boot.boot(game,
                "auren-land.toml", "characterLand = true\n",
                "auren-market.toml", "[market]\nenabled = true\n",
                "auren-trades.toml", "[trades]\nenabled = true\n",
                "auren-bank.toml", "bank = true\n",
                "auren-world.toml", "[wede]\nwoadGrows = [\"box:0,0,50,50\"]\nseedChance = 1.0\n").m_129783_();
        web = Boot.site;
        // The realm's records sit in the web app's state under the key "realm"; tests read and
        // change these collections directly (plots, prices, purses, orders, moves) rather than
        // going through requests.
        books = (AurenRealmApi.Books) web.state.get("realm");
        // Both join with 0 as the second argument. Oda later joins with 2 and is the only one
        // answered by "/land status", so 0 gives no operator rights.
        ann = Host.join("Ann", 0);
        bob = Host.join("Bob", 0);
        // The character ids set here are the ones the plots and books use ("c-ann" as holder and
        // purse key); the display names show up in replies such as "Trades of Ann of Wic".
        Boot.play(ann, "c-ann", "Ann of Wic");
        Boot.play(bob, "c-bob", "Bob of Wic");
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    /**
     * Matches a substring of any message the player has received so far, so a phrase from an
     * earlier step still counts; a check that needs a second occurrence has to count exact matches
     * instead.
     */
    static boolean heard(ServerPlayer p, String text) {
        return Host.messages(p).stream().anyMatch(m -> m.contains(text));
    }

    /** Types a command again every ten ticks until the answer is heard (the land books may still be coming in). */
    static void retype(ServerPlayer p, String command, String answer) throws InterruptedException {
        // At most 40 attempts of up to 10 ticks each, so the command is typed at most 40 times
        // over up to 400 ticks; both loops stop as soon as the answer is heard, so a quick answer
        // means a single typing.
        for (int i = 0; i < 40 && !heard(p, answer); i++) {
            Host.type(p, command);
            for (int t = 0; t < 10 && !heard(p, answer); t++) {
                // Each tick is followed by a 10 ms sleep, which gives replies arriving off the
                // server thread time to land before the next check.
                Host.tick(1);
                Thread.sleep(10);
            }
        }
        // On failure the message lists everything the player heard, which shows what the command
        // answered instead.
        assertTrue(heard(p, answer), Host.messages(p).toString());
    }

    static void use(ServerPlayer p, BlockPos pos) {
        // The hit result is aimed at the centre of the block from its top face, as a right-click
        // from above would be.
        BlockState state = level.m_8055_(pos);
        state.m_60734_().m_6227_(state, level, pos, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Forge's post returns true when a listener cancelled the event, so true means the break at
     * pos is refused for p; the event is only posted and the block itself is not removed here.
     */
    static boolean refused(ServerPlayer p, BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), p);
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /**
     * Each plot made here spans z 0 to 10 and heights -64 to 200 in the overworld, and is a
     * visible, held, unsealed house in Wic with c-ann as sole holder and no keepers; only the id,
     * the x range and the builders vary. Tests keep the returned object and change fields on it
     * later; the sign test shows those changes take effect because the same object sits in
     * books.plots.
     */
    static JsonObject plot(String id, int x1, int x2, String... builders) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("dim", "minecraft:overworld");
        o.addProperty("x1", x1);
        o.addProperty("x2", x2);
        o.addProperty("z1", 0);
        o.addProperty("z2", 10);
        o.addProperty("floor", -64);
        o.addProperty("ceiling", 200);
        o.addProperty("kind", "house");
        o.addProperty("status", "held");
        o.addProperty("town", "Wic");
        o.addProperty("visible", true);
        JsonArray holders = new JsonArray();
        holders.add("c-ann");
        o.add("holders", holders);
        JsonArray b = new JsonArray();
        for (String s : builders) b.add(s);
        o.add("builders", b);
        o.addProperty("sealed", false);
        o.add("keepers", new JsonArray());
        return o;
    }

    @Test
    void landRefusesOutsidersAndHonoursGuestGrants() throws Exception {
        BlockPos inside = new BlockPos(105, 64, 5);
        BlockPos outside = new BlockPos(130, 64, 5);
        level.m_46597_(inside, Blocks.f_50069_.m_49966_());
        level.m_46597_(outside, Blocks.f_50069_.m_49966_());
        // p-100 runs from x 100 to 110, so inside at x 105 falls in it, while outside at x 130
        // lies beyond every plot these tests make.
        books.plots.add(plot("p-100", 100, 110, "c-ann"));
        // The land rules take plots from the registry's snapshot, which comes in only after some
        // ticks, so the first check waits for Bob to be refused rather than asserting at once.
        until(() -> refused(bob, inside));
        assertFalse(refused(ann, inside), "Ann builds in her own plot");
        assertFalse(refused(bob, outside), "land rules have no say outside every plot");
        // A post that returns true means the placement on the block above inside was cancelled for
        // Bob.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, inside.m_7494_(), Blocks.f_50069_.m_49966_(), bob)),
                "nor may Bob place there");
        assertTrue(MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                bob, InteractionHand.MAIN_HAND, inside, new BlockHitResult(Vec3.m_82512_(inside), Direction.UP, inside, false))),
                "nor use what stands there");
        // A piston outside may not push into the property; one away from every property may push.
        assertTrue(MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.PistonEvent.Pre(level, new BlockPos(99, 64, 5), Direction.EAST, true)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.PistonEvent.Pre(level, new BlockPos(130, 64, 8), Direction.EAST, true)));
        // An explosion spares the property and takes what lies outside it.
        var blast = new net.minecraft.world.level.Explosion(Vec3.m_82512_(inside), new java.util.ArrayList<>(java.util.List.of(inside, outside)));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(level, blast, new java.util.ArrayList<>()));
        assertEquals(java.util.List.of(outside), blast.m_46081_());
        // Standing at (105.5, 5.5) puts Ann inside p-100; the reply to "/land here" takes the
        // kind, the status Held and the town Wic from the plot's JSON.
        ann.m_6034_(105.5, 64, 5.5);
        Host.type(ann, "/land here");
        assertTrue(heard(ann, "Property p-100 · house · Held. Ask the hall in Wic."), Host.messages(ann).toString());
        Host.type(ann, "/land let c-bob");
        // The grant is recorded asynchronously: the reply and then Bob's permission appear only
        // after ticks, hence the two waits.
        until(() -> heard(ann, "The guest grant is recorded."));
        until(() -> !refused(bob, inside));
        Host.type(ann, "/land mine");
        assertTrue(heard(ann, "Property p-100 in Wic · house"));
        // The books' state is for operators only.
        ServerPlayer oda = Host.join("Oda", 2);
        Host.type(oda, "/land status");
        assertTrue(heard(oda, "footprints. Grants are current."), Host.messages(oda).toString());
        Host.type(ann, "/land status");
        assertFalse(heard(ann, "footprints."));
        // Only a holder lets: Bob, a guest, cannot; Ann takes her grant back.
        bob.m_6034_(104.5, 64, 5.5);
        Host.type(bob, "/land let c-cat");
        until(() -> heard(bob, "Only a holder of this property can let it."));
        Host.type(ann, "/land unlet c-bob");
        // Taking the grant back restores Bob's refusal, again only once the change has come
        // through.
        until(() -> refused(bob, inside));
    }

    @Test
    void aMarkedSignFollowsTheBooksAndRentedBuildingBrokenIsFined() throws Exception {
        // p-800 spans x 800 to 806; its tenancy id t-800 is the key under which the footprint and
        // any fine are recorded.
        JsonObject rented = plot("p-800", 800, 806, "c-ann");
        rented.addProperty("tenancy", "t-800");
        rented.addProperty("tenure", "rented");
        // The height comes from the terrain at x 800 rather than a fixed 64, so the wall and the
        // sign sit on the ground.
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 800, 0);
        BlockPos wall = new BlockPos(805, y, 8);
        level.m_46597_(wall, Blocks.f_50705_.m_49966_());
        books.plots.add(rented);
        // The rented interior is surveyed and its footprint recorded with the town.
        for (int i = 0; i < 1300 && !books.footprints.containsKey("t-800"); i++) Host.tick(1);
        until(() -> books.footprints.containsKey("t-800"));

        BlockPos sign = new BlockPos(800, y + 1, 2);
        level.m_46597_(sign, Blocks.f_50705_.m_49966_());
        // The sign's block entity is made and added at the sign position by hand, so "/land
        // marker" has text to write to.
        var board = new net.minecraft.world.level.block.entity.SignBlockEntity(null, sign, level.m_8055_(sign));
        level.m_151523_(board);
        // Ann stands at (800.5, y, 0.5), two blocks short of the sign in z.
        ann.m_8999_(level, 800.5, y, 0.5, 0, 0);
        Host.type(ann, "/land marker");
        assertTrue(heard(ann, "The sign now marks property p-800."), Host.messages(ann).toString());
        // The first line of the sign's text is set to the property id.
        assertEquals("Property p-800", board.m_277142_().m_277138_(0, false).getString());
        assertTrue(board.m_277118_(), "waxed against edits");
        // Changing the same plot object to for_rent with a rent of "30" is enough for the sign to
        // follow: 30 pence reads as 2s 6d (2 × 12 + 6).
        rented.addProperty("status", "for_rent");
        rented.addProperty("rent", "30");
        until(() -> board.m_277142_().m_277138_(1, false).getString().equals("For rent: 2s 6d a week"));

        ann.m_8999_(level, 805.5, y + 1, 6.5, 0, 0);
        // Ann is a builder of p-800, so the break goes through; the rented tenure is what brings
        // the warning of a fine.
        assertTrue(ann.f_8941_.m_9280_(wall));
        assertTrue(heard(ann, "This is rented land: the town fines you"));
        // Up to 700 ticks run until a fine is recorded; it names the tenancy, the block's id and
        // the wall's x of 805.
        for (int i = 0; i < 700 && books.damage.isEmpty(); i++) Host.tick(1);
        until(() -> !books.damage.isEmpty());
        JsonObject fine = books.damage.get(0);
        assertEquals("t-800", fine.get("tenancy").getAsString());
        assertEquals("minecraft:oak_planks", fine.get("block").getAsString());
        assertEquals(805, fine.get("x").getAsInt());
    }

    /** A barrel placed with one stack in it. */
    static net.minecraft.world.Container barrel(BlockPos at, ItemStack stack) {
        // Only slot 0 is filled; the sealed and lapsed property tests check that slot afterwards
        // to see whether the goods were taken.
        level.m_46597_(at, Blocks.f_50618_.m_49966_());
        var barrel = (net.minecraft.world.Container) level.m_7702_(at);
        barrel.m_6836_(0, stack);
        return barrel;
    }

    @Test
    void aKeeperSendsASealedPropertysGoodsToTheMarketAndALapsedOneIsCleared() throws Exception {
        // No builders are passed; the plot still has c-ann as holder from plot(), and she is added
        // as keeper of the sealed property.
        JsonObject sealed = plot("p-1000", 1000, 1010);
        sealed.addProperty("sealed", true);
        sealed.getAsJsonArray("keepers").add("c-ann");
        books.plots.add(sealed);
        var barrel = barrel(new BlockPos(1005, 64, 5), new ItemStack(Items.f_42406_, 5));
        ann.m_8999_(level, 1003.5, 64, 5.5, 0, 0);
        // The barrel of 5 bread is the one container in p-1000; the command is retyped because the
        // plot may not have reached the land rules yet.
        retype(ann, "/land belongings", "1 container(s) sent to your Market chest.");
        // An empty slot 0 shows the goods left the barrel rather than being copied to the market.
        assertTrue(barrel.m_8020_(0).m_41619_());
        // The town books it as an order waiting at Ann's Market chest (taken off again for the other tests).
        java.util.function.Predicate<JsonObject> bread = o -> o.get("item").getAsString().equals("minecraft:bread") && o.get("count").getAsInt() == 5;
        // The order must match the barrel's item and count; it is removed so that the market chest
        // test's "Collected 5 item(s)" counts only its own sticks.
        until(() -> books.orders.getOrDefault("c-ann", java.util.List.of()).stream().anyMatch(bread));
        books.orders.get("c-ann").removeIf(bread);

        // A sealed property is not cleared; one with no holder left is, into the town's stock.
        Host.type(ann, "/land clear");
        // Ann is still inside p-1000, which is sealed, so clearing is refused.
        assertTrue(heard(ann, "Only an empty property whose seal has lapsed can be cleared."));
        JsonObject lapsed = plot("p-1200", 1200, 1210);
        // Removing c-ann leaves p-1200 with no holder, which is what lets "/land clear" go ahead
        // there.
        lapsed.getAsJsonArray("holders").remove(0);
        books.plots.add(lapsed);
        // The 7 sticks go into the town's stock, leaving slot 0 empty.
        var stash = barrel(new BlockPos(1205, 64, 5), new ItemStack(Items.f_42398_, 7));
        ann.m_8999_(level, 1203.5, 64, 5.5, 0, 0);
        retype(ann, "/land clear", "1 container(s) cleared into the town's stock.");
        assertTrue(stash.m_8020_(0).m_41619_());
    }

    /** A prepared move left open at the town five minutes ago, as a crash between prepare and settle leaves it. */
    static void openMove(String token, BlockPos at, String item) {
        // The move names c-ann, the to_market kind, the container's position and two of one item;
        // the token the caller picks decides whether the container shows the move as carried out.
        JsonObject move = new JsonObject();
        move.addProperty("token", token);
        move.addProperty("character", "c-ann");
        move.addProperty("kind", "to_market");
        move.addProperty("dim", "minecraft:overworld");
        move.addProperty("x", at.m_123341_());
        move.addProperty("y", at.m_123342_());
        move.addProperty("z", at.m_123343_());
        JsonArray items = new JsonArray();
        JsonObject one = new JsonObject();
        one.addProperty("item", item);
        one.addProperty("count", 2);
        items.add(one);
        move.add("items", items);
        // Stamped 300,000 ms (five minutes) in the past, as a move left open by a crash would be.
        move.addProperty("at", System.currentTimeMillis() - 300_000);
        books.moves.put(token, move);
    }

    @Test
    void aMoveLeftOpenByACrashIsSettledByWhatTheContainerHolds() throws Exception {
        // Two barrels two blocks apart at x 1100 and 1102, outside every plot these tests make.
        BlockPos emptied = new BlockPos(1100, 64, 5);
        BlockPos untouched = new BlockPos(1102, 64, 5);
        level.m_46597_(emptied, Blocks.f_50618_.m_49966_());
        level.m_46597_(untouched, Blocks.f_50618_.m_49966_());
        // The first barrel was emptied and carries the move's token; the second never was.
        net.minecraft.nbt.ListTag tokens = new net.minecraft.nbt.ListTag();
        // The list of tokens is stored in the emptied barrel's block entity data under
        // "auren:moved"; t-kept's barrel carries no such list.
        tokens.add(net.minecraft.nbt.StringTag.m_129297_("t-moved"));
        level.m_7702_(emptied).getPersistentData().m_128365_("auren:moved", tokens);
        openMove("t-moved", emptied, "minecraft:apple");
        openMove("t-kept", untouched, "minecraft:carrot");
        // Up to 1300 ticks run while any move is open, with a 5 ms pause every 20 ticks so replies
        // can arrive.
        for (int i = 0; i < 1300 && !books.moves.isEmpty(); i++) {
            Host.tick(1);
            if (i % 20 == 0) Thread.sleep(5);
        }
        // The moved goods reach the market (and are taken off again for the other tests); the kept ones do not.
        java.util.function.Predicate<JsonObject> apples = o -> o.get("item").getAsString().equals("minecraft:apple");
        // Both moves must be gone: t-moved is settled by adding apples to Ann's orders, while
        // t-kept is settled without any carrots reaching them.
        until(() -> books.moves.isEmpty() && books.orders.getOrDefault("c-ann", java.util.List.of()).stream().anyMatch(apples));
        books.orders.get("c-ann").removeIf(apples);
        assertFalse(books.orders.get("c-ann").stream().anyMatch(o -> o.get("item").getAsString().equals("minecraft:carrot")));
    }

    @Test
    void rentInGoodsTakesWhatTheTownPricesAndGivesTheRestBack() throws Exception {
        // p-500 spans x 500 to 510; bread is priced at 2 pence each, and sticks are given no
        // price.
        JsonObject rented = plot("p-500", 500, 510, "c-ann");
        rented.addProperty("tenancy", "t-500");
        rented.addProperty("tenure", "rented");
        books.plots.add(rented);
        books.prices.put("minecraft:bread", 2);
        ann.m_8999_(level, 505.5, 64, 5.5, 0, 0);
        // A depot block stands at (507, 64, 5) inside the plot near Ann before the rent box is
        // asked for.
        level.m_46597_(new BlockPos(507, 64, 5), WedeRegistry.DEPOT.get().m_49966_());
        // Retypes "/land rent" until a chest menu opens, at most 40 times with up to 10 ticks
        // each.
        for (int i = 0; i < 40 && !(ann.f_36096_ instanceof ChestMenu); i++) {
            Host.type(ann, "/land rent");
            for (int t = 0; t < 10 && !(ann.f_36096_ instanceof ChestMenu); t++) {
                Host.tick(1);
                Thread.sleep(10);
            }
        }
        ChestMenu box = (ChestMenu) ann.f_36096_;
        // 10 bread at 2 pence make 20 pence; the stick has no price.
        box.m_39261_().m_6836_(0, new ItemStack(Items.f_42406_, 10));
        box.m_39261_().m_6836_(1, new ItemStack(Items.f_42398_, 1));
        // Counted before the box is handed in, so the stick's return shows as exactly one more.
        int sticks = ann.m_150109_().m_18947_(Items.f_42398_);
        // The call after filling is what hands the contents over; the reply gives the 20 pence as
        // 1s 8d.
        ann.m_6915_();
        until(() -> heard(ann, "The town takes the goods as rent: 1s 8d credited"));
        assertEquals(sticks + 1, ann.m_150109_().m_18947_(Items.f_42398_), "what the town does not price comes back");
        // rentCredit is kept in pence per character: 10 × 2 = 20.
        assertEquals(20L, books.rentCredit.get("c-ann"));
    }

    @Test
    void marketChestHandsOverOrdersAndSellsWhatIsPutIn() throws Exception {
        BlockPos chest = new BlockPos(40, 64, 40);
        level.m_46597_(chest, WedeRegistry.MARKET_CHEST.get().m_49966_());
        // An order of 5 sticks waits for Ann; opening the chest hands them over, raising her stick
        // count by exactly 5.
        books.order("c-ann", "minecraft:stick", 5);
        books.prices.put("minecraft:wheat", 2);
        int sticks = ann.m_150109_().m_18947_(Items.f_42398_);
        use(ann, chest);
        until(() -> ann.m_150109_().m_18947_(Items.f_42398_) == sticks + 5);
        until(() -> heard(ann, "Collected 5 item(s)"));
        ChestMenu menu = (ChestMenu) ann.f_36096_;
        // 10 wheat at 2 pence each make 20 pence, shown as 1s 8d, and the purse grows by exactly
        // 20.
        menu.m_39261_().m_6836_(0, new ItemStack(Items.f_42405_, 10));
        long purse = books.purse("c-ann");
        ann.m_6915_();
        until(() -> heard(ann, "Sold 10 item(s) for 1s 8d"));
        assertEquals(purse + 20, books.purse("c-ann"));
    }

    @Test
    void theMarketGivesBackWhatItWillNotBuy() throws Exception {
        BlockPos chest = new BlockPos(44, 64, 40);
        level.m_46597_(chest, WedeRegistry.MARKET_CHEST.get().m_49966_());
        // Bob opens his own chest at x 44 and puts in 3 of an item the market will not buy;
        // afterwards all 3 are back in his inventory.
        use(bob, chest);
        ((ChestMenu) bob.f_36096_).m_39261_().m_6836_(0, new ItemStack(Items.f_42416_, 3));
        bob.m_6915_();
        until(() -> heard(bob, "The market took nothing"));
        assertEquals(3, bob.m_150109_().m_18947_(Items.f_42416_));
    }

    @Test
    void theMarketNeedsACharacter() {
        // Cat joins but is never given a character through Boot.play, so the chest refuses and no
        // chest menu opens.
        ServerPlayer cat = Host.join("Cat", 0);
        BlockPos chest = new BlockPos(48, 64, 40);
        level.m_46597_(chest, WedeRegistry.MARKET_CHEST.get().m_49966_());
        use(cat, chest);
        assertTrue(Host.messages(cat).stream().anyMatch(m -> m.contains("Take up a character first")));
        assertFalse(cat.f_36096_ instanceof ChestMenu);
    }

    @Test
    void theBankPaysOutCoinAndRefusesALightPurse() throws Exception {
        // Dan is a fresh player with his own character, so his coin and stick counts start at
        // zero.
        ServerPlayer dan = Host.join("Dan", 0);
        Boot.play(dan, "c-dan", "Dan of Wic");
        // The bank block stands two blocks east of Dan at his feet height, near enough for "/bank
        // withdraw".
        BlockPos bank = new BlockPos(dan.m_146903_() + 2, (int) dan.m_20186_(), dan.m_146907_());
        level.m_46597_(bank, WedeRegistry.BANK.get().m_49966_());
        // Purses are in pence: 1000 pence is £4 3s 4d (4 × 240 + 3 × 12 + 4).
        books.setPurse("c-dan", 1000);
        // 600 pence is £2 10s (2 × 240 + 10 × 12); it comes out as one crown and one bevel and
        // leaves 400 in the purse.
        Host.type(dan, "/bank withdraw 600");
        until(() -> heard(dan, "Withdrawn: £2 10s."));
        var crown = ForgeRegistries.ITEMS.getValue(new ResourceLocation("numismatics", "crown"));
        var bevel = ForgeRegistries.ITEMS.getValue(new ResourceLocation("numismatics", "bevel"));
        assertEquals(1, dan.m_150109_().m_18947_(crown));
        assertEquals(1, dan.m_150109_().m_18947_(bevel));
        assertEquals(400, books.purse("c-dan"));
        // 4096 is more than the 400 left, so nothing is drawn and the purse stays at 400.
        Host.type(dan, "/bank withdraw 4096");
        until(() -> heard(dan, "Your purse holds too little."));
        assertEquals(400, books.purse("c-dan"));

        // The bank block's box takes coin in as a deposit and gives anything else back.
        use(dan, bank);
        ChestMenu box = (ChestMenu) dan.f_36096_;
        // One crown and one stick go in; the purse rises from 400 to 912, a deposit of 512 pence,
        // shown as £2 2s 8d (480 + 24 + 8).
        box.m_39261_().m_6836_(0, new ItemStack(crown));
        box.m_39261_().m_6836_(1, new ItemStack(Items.f_42398_));
        dan.m_6915_();
        until(() -> heard(dan, "Deposited: £2 2s 8d."));
        assertEquals(912, books.purse("c-dan"));
        // Dan had no sticks before, so a count of 1 is the stick given back.
        assertEquals(1, dan.m_150109_().m_18947_(Items.f_42398_));
    }

    @Test
    void coinComesOnlyFromTheBankAndOnlyTheSwitchesOpenTheirCommands() {
        // Away from a bank block nothing is drawn; the creative vendor and Numismatics' pay are shut.
        ann.m_8999_(level, 900.5, 64, 900.5, 0, 0);
        Host.type(ann, "/bank withdraw 10");
        assertTrue(heard(ann, "Stand by a bank to draw coin."));
        BlockPos vendor = new BlockPos(902, 64, 900);
        level.m_46597_(vendor, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("numismatics", "creative_vendor")).m_49966_());
        // A post that returns true means the right-click on Numismatics' creative vendor was
        // cancelled.
        assertTrue(MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                ann, InteractionHand.MAIN_HAND, vendor, new BlockHitResult(Vec3.m_82512_(vendor), Direction.UP, vendor, false))));
        Host.type(ann, "/nm pay Ann 5");
        assertTrue(heard(ann, "Coin is made and melted only at the Auren bank."));
        // The town charter's switch is off here: the command is not there at all.
        Host.type(ann, "/towncharter survey");
        // Surveys stay empty and no reply mentions one, since this class's boot files never turn
        // the charter switch on.
        assertTrue(books.surveys.isEmpty());
        assertFalse(heard(ann, "Survey"), Host.messages(ann).toString());
    }

    @Test
    void theWardrobeOpensItsEighteenSlots() throws Exception {
        BlockPos at = new BlockPos(60, 64, 60);
        level.m_46597_(at, WedeRegistry.WARDROBE.get().m_49966_());
        use(ann, at);
        // The pattern binds menu only when the open menu is a ChestMenu, so the size check runs
        // only on a chest menu.
        assertTrue(ann.f_36096_ instanceof ChestMenu menu && menu.m_39261_().m_6643_() == 18);
        ((ChestMenu) ann.f_36096_).m_39261_().m_6836_(0, new ItemStack(WedeRegistry.HOOD.get()));
        ann.m_6915_();
        // Used sneaking, it changes clothes: the hood it holds is put on, the cloak worn goes in.
        xyz.fennerix.auren.wede.Worn.set(ann, "cloak", new ItemStack(WedeRegistry.CYNN_CLOAK.get()));
        // Sneaking is switched on only around the use call and off again straight after it.
        ann.m_20260_(true);
        use(ann, at);
        ann.m_20260_(false);
        assertTrue(xyz.fennerix.auren.wede.Worn.get(ann, "hood").m_150930_(WedeRegistry.HOOD.get()));
        assertTrue(xyz.fennerix.auren.wede.Worn.get(ann, "cloak").m_41619_());
        assertTrue(heard(ann, "You change"), Host.messages(ann).toString());
        // Waits until Ann may break the wardrobe at (60, 64, 60), which lies outside every plot.
        until(() -> !refused(ann, at));
        assertTrue(ann.f_8941_.m_9280_(at));
        // No block entity is left at the position once the wardrobe is broken.
        assertEquals(null, level.m_7702_(at));
        // Broken, it gives itself back by its loot table.
        assertTrue(level.m_45976_(ItemEntity.class, new AABB(at).m_82377_(1, 1, 1)).stream()
                .anyMatch(d -> d.m_32055_().m_150930_(WedeRegistry.WARDROBE_ITEM.get())));
    }

    /** Ann reads a lore book holding a tradition (none for a blank one). */
    static void read(String tradition) {
        ItemStack book = new ItemStack(WedeRegistry.LORE_BOOK.get());
        // For a blank book no "tradition" tag is written at all.
        if (tradition != null) book.m_41784_().m_128359_("tradition", tradition);
        ann.m_21008_(InteractionHand.MAIN_HAND, book);
        // Ann holds the book in her main hand while the item's use is called directly.
        WedeRegistry.LORE_BOOK.get().m_7203_(level, ann, InteractionHand.MAIN_HAND);
    }

    @Test
    void aLoreBookTeachesOneTraditionBeyondOnesOwn() {
        // In order: the blank book teaches nothing, hedgecraft is learned, hedgecraft again is
        // refused as known, and glyphcraft is refused as one too many, so her known set stays
        // hedgecraft alone.
        read(null);
        assertTrue(heard(ann, "You know no tradition to write down."), Host.messages(ann).toString());
        read("hedgecraft");
        assertTrue(heard(ann, "You learn "));
        read("hedgecraft");
        assertTrue(heard(ann, "You already know this tradition."));
        read("glyphcraft");
        assertTrue(heard(ann, "You can hold no more traditions."));
        assertEquals(java.util.Set.of("hedgecraft"), xyz.fennerix.auren.aedre.Traditions.knownTo(ann));
    }

    @Test
    void aGraveMarkerKeepsItsRecordThroughBreakingAndPlacing() throws Exception {
        BlockPos at = new BlockPos(70, 64, 70);
        // The stack carries the name, the town, the epitaph and the number 12.
        ItemStack marker = xyz.fennerix.auren.yrfe.GraveMarkerBlock.marker("Eadgar", "Wic", "Here he rests", 12);
        level.m_46597_(at, WedeRegistry.GRAVE_MARKER.get().m_49966_());
        // The placing step is given the stack, so the block keeps its record; using it then reads
        // "Here lies Eadgar of Wic.".
        WedeRegistry.GRAVE_MARKER.get().m_6402_(level, at, level.m_8055_(at), ann, marker);
        use(ann, at);
        assertTrue(heard(ann, "Here lies Eadgar of Wic."));
        until(() -> !refused(ann, at));
        assertTrue(ann.f_8941_.m_9280_(at));
        var drops = level.m_45976_(ItemEntity.class, new AABB(at).m_82377_(1, 1, 1));
        // Exactly one item drops within one block of the marker, and its "auren_grave" tag still
        // holds the name.
        assertEquals(1, drops.size());
        assertEquals("Eadgar", drops.get(0).m_32055_().m_41783_().m_128469_("auren_grave").m_128461_("name"));
    }

    @Test
    void dyeCropsGrowOnlyWhereTheyAreConfigured() {
        var woad = (xyz.fennerix.auren.wede.DyeCropBlock) WedeRegistry.WOAD_CROP.get();
        assertEquals(Growing.Kind.WOAD, woad.kind());
        BlockPos in = new BlockPos(20, 64, 20);
        BlockPos out = new BlockPos(80, 64, 80);
        // The item the crop gives for its state is the woad seed, even at out, where woad does not
        // grow.
        assertEquals(WedeRegistry.WOAD_SEEDS.get(), woad.m_7397_(level, out, woad.m_49966_()).m_41720_());
        for (BlockPos at : new BlockPos[] {in, out}) {
            level.m_46597_(at, woad.m_49966_());
            // Comparing by identity is enough because at is taken from the same array that holds
            // in.
            boolean inside = at == in;
            assertEquals(inside, Growing.grows(Growing.Kind.WOAD, level, at), "woad grows in its box only");
            BlockEvent.CropGrowEvent.Pre pre = new BlockEvent.CropGrowEvent.Pre(level, at, woad.m_49966_());
            MinecraftForge.EVENT_BUS.post(pre);
            // Inside the box growth is not denied; outside it is.
            assertEquals(inside, pre.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY, "growth at " + at);
            BonemealEvent meal = new BonemealEvent(ann, level, at, woad.m_49966_(), new ItemStack(Items.f_42499_));
            // Bone meal is cancelled outside the box only.
            assertEquals(!inside, MinecraftForge.EVENT_BUS.post(meal), "bone meal at " + at);
        }
    }

    @Test
    void grassBrokenWhereADyeGrowsDropsItsSeed() throws Exception {
        // (30, 10) lies in the woad box, and seedChance 1.0 from the boot config makes a seed drop
        // certain.
        BlockPos grass = new BlockPos(30, 64, 10);
        level.m_46597_(grass, Blocks.f_50034_.m_49966_());
        // Waits until the land rules allow the break, since they refuse everything before their
        // first snapshot.
        until(() -> !refused(ann, grass));
        // Ann stands two blocks from the grass in z.
        ann.m_8999_(level, 30.5, 64, 12.5, 0, 0);
        assertTrue(ann.f_8941_.m_9280_(grass));
        var drops = level.m_45976_(ItemEntity.class, new AABB(grass).m_82377_(1, 1, 1));
        // Woad grows here by the config (madder and weld by biome, which may match too): one seed of them drops.
        assertTrue(drops.stream().anyMatch(d -> java.util.stream.Stream.of(WedeRegistry.WOAD_SEEDS, WedeRegistry.MADDER_SEEDS,
                WedeRegistry.WELD_SEEDS).anyMatch(seed -> d.m_32055_().m_150930_(seed.get()))), drops.toString());
    }

    /** A crafting grid for the recipe. */
    static final class Grid extends SimpleContainer implements CraftingContainer {
        /**
         * Nine slots with both sizes returning 3 make a 3 by 3 grid for the recipe to match
         * against.
         */
        Grid() { super(9); }

        @Override
        public int m_39346_() { return 3; }

        @Override
        public int m_39347_() { return 3; }
    }

    @Test
    void theDyeRecipeColoursAHoodOnce() throws Exception {
        // The recipe is read from the test classpath; its "type" field names the serializer, which
        // then builds the recipe from the same JSON.
        String json = new String(RealmTest.class.getClassLoader()
                .getResourceAsStream("data/auren/recipes/dye_garment.json").readAllBytes());
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(o.get("type").getAsString()));
        var recipe = (xyz.fennerix.auren.wede.DyeGarmentRecipe) serializer.m_6729_(new ResourceLocation("auren", "dye_garment"), o);
        Grid grid = new Grid();
        grid.m_6836_(0, new ItemStack(WedeRegistry.HOOD.get()));
        grid.m_6836_(1, new ItemStack(WedeRegistry.WOAD.get()));
        // A hood with one woad matches, and the result carries the dye tag.
        assertTrue(recipe.m_5818_(grid, level));
        assertTrue(recipe.m_5874_(grid, null).m_41783_().m_128441_(Garments.DYE));
        // A second woad in slot 2 means the grid no longer matches.
        grid.m_6836_(2, new ItemStack(WedeRegistry.WOAD.get()));
        assertFalse(recipe.m_5818_(grid, level), "the same dyestuff twice is no dyeing");
    }

    @Test
    void aTakenTradeEarnsExperienceFromItsWork() throws Exception {
        Host.type(ann, "/trade take miner");
        assertTrue(heard(ann, "Miner"));
        var miner = SkillsAPI.getCategory(new ResourceLocation("auren_trades", "miner")).orElseThrow();
        assertTrue(miner.isUnlocked(ann));
        int before = miner.getExperience().orElseThrow().getTotal(ann);
        BlockPos rock = new BlockPos(200, 64, 200);
        level.m_46597_(rock, Blocks.f_50069_.m_49966_());
        ann.m_8999_(level, 200.5, 65, 201.5, 0, 0);
        // Land refuses every break until its first registry snapshot has come in.
        until(() -> !refused(ann, rock));
        // Read again after until, since waiting runs ticks and the total may have moved; the break
        // must add exactly 1.
        before = miner.getExperience().orElseThrow().getTotal(ann);
        assertTrue(ann.f_8941_.m_9280_(rock));
        assertEquals(before + 1, miner.getExperience().orElseThrow().getTotal(ann));

        // Two trades at once: a third is refused; a confirmed drop closes the tree and forgets it.
        Host.type(ann, "/trade take woodcutter");
        Host.type(ann, "/trade take farmer");
        var farmer = SkillsAPI.getCategory(new ResourceLocation("auren_trades", "farmer")).orElseThrow();
        assertFalse(farmer.isUnlocked(ann));
        // Without "confirm" miner stays unlocked; with it the tree locks and its experience
        // returns to 0.
        Host.type(ann, "/trade drop miner");
        assertTrue(miner.isUnlocked(ann), "a drop without confirm changes nothing");
        Host.type(ann, "/trade drop miner confirm");
        assertFalse(miner.isUnlocked(ann));
        assertEquals(0, miner.getExperience().orElseThrow().getTotal(ann));
        // After the drop Ann holds one of the two allowed trades, and the reply gives the 7 days
        // before a new one may be taken.
        Host.type(ann, "/trade");
        assertTrue(heard(ann, "Trades of Ann of Wic (1 of 2)") && heard(ann, "You can take up a new trade in 7 days."),
                Host.messages(ann).toString());
    }

    @Test
    void thriftyHandGivesBackOnlyBoneMealThatWasUsedUp() {
        // Bob takes farmer, and thrifty_hand is unlocked directly through the skills API rather
        // than earned.
        Host.type(bob, "/trade take farmer");
        SkillsAPI.getCategory(new ResourceLocation("auren_trades", "farmer")).orElseThrow()
                .getSkill("thrifty_hand").orElseThrow().unlock(bob);
        // Bone meal on dirt grows nothing and is not used up, so none comes back however often it is tried.
        ItemStack meal = new ItemStack(Items.f_42499_, 4);
        // 40 tries on dirt at (90, 64, 90), with a tick after each so anything delayed would have
        // come through.
        for (int i = 0; i < 40; i++) {
            MinecraftForge.EVENT_BUS.post(new BonemealEvent(bob, level, new BlockPos(90, 64, 90), Blocks.f_50493_.m_49966_(), meal));
            Host.tick(1);
        }
        assertEquals(0, bob.m_150109_().m_18947_(Items.f_42499_));
    }
}
