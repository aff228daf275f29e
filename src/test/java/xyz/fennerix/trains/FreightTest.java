/*
 * Crown freight and parcels through the stand-in server: a train put into freight service runs the
 * one freight job (hub stock out to a depot short of it, then home), carries a parcel packed by
 * hand, and the parcel opens with its PIN at the depot's box, closed to players and explosions.
 */
package xyz.fennerix.trains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FreightTest {
    /**
     * Fixed station and train ids, written into both the freight config and the railway layout so
     * that the two agree.
     */
    static final String HUB = "00000000-0000-0000-0000-000000000001", MILL = "00000000-0000-0000-0000-000000000002";
    static final String CARGO = "00000000-0000-0000-0000-0000000000c1";
    /**
     * HUB_SEND is the hub's send barrel and HUB_SHELF its parcels barrel; MILL_IN and MILL_BOX are
     * the Mill depot's receive and parcel barrels, at the same coordinates as in the config.
     */
    static final BlockPos HUB_SEND = new BlockPos(51, 64, 10), HUB_SHELF = new BlockPos(52, 64, 10);
    static final BlockPos MILL_IN = new BlockPos(250, 64, 110), MILL_BOX = new BlockPos(252, 64, 110);
    @TempDir
    static Path game;

    @BeforeAll
    static void boot() throws Exception {
        // The hub is a depot entry of its own; only Mill has a target, 100 of minecraft:stick,
        // which makes Mill the depot short of stock.
        Files.writeString(game.resolve("auren-crown-freight.json"), """
                {"enabled": true, "hub": "%s", "depots": [
                  {"station": "%s", "name": "Hub", "receive": [[50,64,10]], "send": [[51,64,10]], "parcels": [[52,64,10]], "targets": {}},
                  {"station": "%s", "name": "Mill", "receive": [[250,64,110]], "send": [[251,64,110]], "parcels": [[252,64,110]],
                   "targets": {"minecraft:stick": 100}}]}""".formatted(HUB, HUB, MILL));
        Host.boot(game, false);
        var level = Host.server().m_129783_();
        // Every barrel named in the config is placed before the layout is built, and the hub's
        // send barrel gets 64 items, fewer than Mill's target of 100.
        for (BlockPos p : List.of(new BlockPos(50, 64, 10), HUB_SEND, HUB_SHELF, MILL_IN, new BlockPos(251, 64, 110), MILL_BOX))
            level.m_7731_(p, Blocks.f_50618_.m_49966_(), 3);
        barrel(HUB_SEND).m_6836_(0, new ItemStack(Items.f_42398_, 64));
        // A ring with chamfered corners: Hub on the south side facing east, Mill on the north side facing west.
        Create.RAILWAYS.layout(level, JsonParser.parseString("""
                {"graphs": [{"nodes": [[10,64,0], [290,64,0], [300,64,10], [300,64,90], [290,64,100], [10,64,100], [0,64,90], [0,64,10]],
                  "track": [[0,1], [1,2], [2,3], [3,4], [4,5], [5,6], [6,7], [7,0]],
                  "stations": [{"id": "%s", "name": "Hub", "track": [0,1], "at": 40}, {"id": "%s", "name": "Mill", "track": [4,5], "at": 40}]}],
                 "trains": [{"id": "%s", "name": "Cargo", "station": "Hub", "carriages": 2, "barrels": 1}]}""".formatted(HUB, MILL, CARGO))
                .getAsJsonObject());
    }

    static BarrelBlockEntity barrel(BlockPos pos) { return (BarrelBlockEntity) Host.server().m_129783_().m_7702_(pos); }

    /**
     * Adds up the counted item over all 27 barrel slots.
     */
    static int count(BlockPos pos) {
        int n = 0;
        for (int i = 0; i < 27; i++) if (barrel(pos).m_8020_(i).m_41720_() == Items.f_42398_) n += barrel(pos).m_8020_(i).m_41613_();
        return n;
    }

    static Train cargo() { return Create.RAILWAYS.trains.get(UUID.fromString(CARGO)); }

    /**
     * Returns only the console lines that this command added, joined by newlines.
     */
    static String console(String command) {
        int before = Host.consoleMessages().size();
        Host.console(command);
        List<String> all = Host.consoleMessages();
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    @Order(1)
    void freightJobCarriesStockAndParcelToTheDepotAndReturns() {
        // Packing the same order number twice is refused, and the train is in freight mode only
        // after a reload and a service change that is first validated and then applied.
        assertEquals("Order 7 packed", console("auren-freight parcel-pack 7 \"minecraft:stick\" 10 " + MILL + " 123456"));
        assertEquals("Order 7 is already packed", console("auren-freight parcel-pack 7 \"minecraft:stick\" 10 " + MILL + " 123456"));
        assertEquals("Crown freight: Ready", console("auren-freight reload"));
        assertTrue(console("auren-train-control " + CARGO + " service freight validate").contains("validated"));
        assertTrue(console("auren-train-control " + CARGO + " service freight apply").contains("completed"));
        assertEquals("freight", CrownFreight.mode(cargo().id));
        // Within 220 ticks all 64 items leave the hub and the job is outbound; 500 more ticks
        // bring them into Mill's receive barrel, with one parcel in its box; 600 more see the
        // train home at Hub with no job and the fleet file written.
        Host.tick(220);
        assertEquals(0, count(HUB_SEND));
        assertTrue(CrownFreight.hasJob(cargo()));
        assertTrue(console("auren-freight status").contains("\"phase\":\"outbound\""));
        Host.tick(500);
        assertEquals(64, count(MILL_IN));
        assertEquals(1, barrel(MILL_BOX).m_8020_(0).m_41613_());
        Host.tick(600);
        assertEquals("Hub", cargo().getCurrentStation().name);
        assertFalse(CrownFreight.hasJob(cargo()));
        assertTrue(Files.exists(game.resolve("auren-crown-fleet.json")));
    }

    @Test
    @Order(2)
    void parcelOpensWithItsPinAtTheDepotBox() {
        // A permission-0 player two blocks from the box: the wrong PIN gets the only message, and
        // the right one empties the box's first slot and leaves 10 of the item in the player's
        // inventory.
        ServerPlayer buyer = Host.join("Buyer", 0);
        buyer.m_6034_(252, 64, 112);
        Host.type(buyer, "/parcel 654321");
        Host.type(buyer, "/parcel 123456");
        assertEquals(List.of("No parcel in this box opens with that PIN."), Host.messages(buyer));
        assertTrue(barrel(MILL_BOX).m_8020_(0).m_41619_());
        buyer.m_6915_();
        assertEquals(10, buyer.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == Items.f_42398_).mapToInt(ItemStack::m_41613_).sum());
    }

    @Test
    @Order(3)
    void routesCancelAndParcelOpenFromTheConsole() {
        // With no job running, cancel only reports personal use and sets the mode back, and a
        // train that doesn't exist is refused.
        assertTrue(console("auren-freight routes " + CARGO).contains("Mill: forward 388; "));
        assertEquals("No freight job; personal use; aboard {}", console("auren-freight cancel " + CARGO));
        assertEquals("personal", CrownFreight.mode(cargo().id));
        assertEquals("Freight cancel refused: Train UUID not found", console("auren-freight cancel " + UUID.randomUUID()));
        assertEquals("Order 8 packed", console("auren-freight parcel-pack 8 \"minecraft:stick\" 3 " + MILL + " 111111"));
        // A parcel can also be opened from the console at a given box, here the hub's parcels
        // barrel at (52, 64, 10), where order 8 was just packed.
        assertEquals("No parcel opens with that PIN", console("auren-freight parcel-open 222222 52 64 10"));
        assertEquals("Opened orders [8]: [3 minecraft:stick]", console("auren-freight parcel-open 111111 52 64 10"));
        String dispatch = "auren-train-control " + CARGO + " dispatch Mill forward ";
        assertTrue(console(dispatch + "validate").contains("dispatch validated"));
        assertTrue(console(dispatch + "apply").contains("dispatch completed"));
        // A validated and applied dispatch sends the train forward to Mill within 400 ticks.
        Host.tick(400);
        assertEquals("Mill", cargo().getCurrentStation().name);
    }

    @Test
    @Order(4)
    void parcelBoxesAreClosedToPlayersAndExplosions() {
        ServerPlayer guest = Host.join("Guest", 0);
        var click = new PlayerInteractEvent.RightClickBlock(guest, InteractionHand.MAIN_HAND, MILL_BOX,
                new BlockHitResult(Vec3.m_82512_(MILL_BOX), Direction.UP, MILL_BOX, false));
        // A player's click on the box is cancelled with a hint to use /parcel, and a blast that
        // would reach both the box and the receive barrel is left touching only the receive
        // barrel.
        assertTrue(MinecraftForge.EVENT_BUS.post(click));
        assertEquals(List.of("Crown parcels open with your PIN: /parcel <PIN>"), Host.messages(guest));
        Explosion blast = new Explosion(Vec3.m_82512_(MILL_IN), new ArrayList<>(List.of(MILL_BOX, MILL_IN)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(Host.server().m_129783_(), blast, List.of()));
        assertEquals(List.of(MILL_IN), blast.m_46081_());
    }

    @Test
    @Order(5)
    void anOrderOfMoreBoxesThanFreeShelfSlotsIsNotPacked() {
        // Slots 1 to 26 of the hub shelf are filled, leaving only slot 0 free; an order of 2000
        // needs more boxes than that, so it is refused and slot 0 stays empty.
        for (int i = 1; i < 27; i++) barrel(HUB_SHELF).m_6836_(i, new ItemStack(Items.f_42398_, 64));
        assertEquals("Not packed: hub parcel shelf full", console("auren-freight parcel-pack 9 \"minecraft:stick\" 2000 " + MILL + " 123456"));
        assertTrue(barrel(HUB_SHELF).m_8020_(0).m_41619_());
    }
}
