/*
 * The steward through the stand-in server, the MineColonies and Structurize stand-ins and the
 * web-app stand-in: a planned plot is begun as a hut with a build order and reported as building,
 * a road joins the hut to the hall (also once a founded hall is raised over its first door), the
 * road search and grading rules, and a sanctuary that turns natural hostile spawns away and sweeps
 * the unkept.
 */
package xyz.fennerix.villagers.steward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.until;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.storage.StructurePackMeta;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.blocks.AbstractBlockHut;
import com.minecolonies.api.blocks.ModBlocks;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.api.tileentities.AbstractTileEntityColonyBuilding;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.modules.RestaurantMenuModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingCook;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.VillagersApi;
import webapp.WebApp;
import xyz.fennerix.small.Boot;

class StewardTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer ann;
    static IColony wic;
    static int ground;
    /**
     * One shared block instance. The blueprint below places it, and the tests compare blocks by
     * identity against it, so both must use this same object.
     */
    static final AbstractBlockHut<?> BUILDER_HUT = new AbstractBlockHut<>(BuildingBuilder::new);

    /**
     * Boots once with the steward, care, roads and sanctuary turned on. The steward serves only
     * Wic, care keeps 20 of each stocked item, roads run every second, and sweeps run every
     * second.
     */
    @BeforeAll
    static void boot() throws Exception {
        level = Boot.boot(game,
                "auren-steward.toml", "[steward]\nenabled = true\ntowns = [\"Wic\"]\n",
                "auren-steward-care.toml", "[care]\nenabled = true\nstockOfEach = 20\n",
                "auren-steward-roads.toml", "[roads]\nenabled = true\nseconds = 1\n",
                "auren-sanctuary.toml", "[sanctuary]\nenabled = true\nareas = [\"300 300 16\"]\nsweepSeconds = 1\n").m_129783_();
        web = Boot.site;
        ann = Host.join("Ann", 2);
        ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) - 1;

        BlockPos hall = new BlockPos(0, ground + 1, 0);
        wic = ColonyManager.INSTANCE.createColony(level, hall, ann, "Wic", "Medieval");
        // The hall block must be placed before the next line. The building is registered from the
        // block entity at that position, so it must already hold the hut's entity.
        level.m_46597_(hall, ModBlocks.blockHutTownHall.m_49966_());
        wic.getServerBuildingManager().addNewBuilding((AbstractTileEntityColonyBuilding) level.m_7702_(hall), level);

        StructurePacks.packMetas.put("Medieval", new StructurePackMeta("Medieval", game));
        // The builder blueprint is 5 by 3 by 5. Its bottom layer is one kind of block, and the hut
        // sits at the anchor (2,0,2). For a plot at x 20, z -2, the hut lands at x 22, z 0.
        StructurePacks.blueprints.put("Medieval", Map.of("fundamentals/builder1.blueprint", () -> {
            Blueprint bp = new Blueprint(5, 3, 5, new BlockPos(2, 0, 2));
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) bp.blocks.put(new BlockPos(x, 0, z), Blocks.f_50652_.m_49966_());
            bp.blocks.put(new BlockPos(2, 0, 2), BUILDER_HUT.m_49966_());
            return bp;
        }));
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, String> reported() {
        return (Map<Integer, String>) web.state.get("villagers.status");
    }

    @Test
    void aPlannedPlotIsBegunAsAHutWithABuildOrderAndARoadToTheHall() throws Exception {
        JsonObject plot = new JsonObject();
        plot.addProperty("plot", 7);
        plot.addProperty("n", 1);
        plot.addProperty("x", 20);
        plot.addProperty("z", -2);
        plot.addProperty("w", 5);
        plot.addProperty("d", 5);
        plot.addProperty("y", ground);
        plot.addProperty("kind", "builder");
        plot.addProperty("blueprint", "fundamentals/builder1");
        plot.addProperty("turned", false);
        plot.addProperty("style", "Medieval");
        // The plot is 5 by 5 with its corner at x 20, z -2 and its floor at ground. Its kind and
        // blueprint select the builder blueprint registered in boot.
        VillagersApi.plan(web, "Wic", plot);

        // The command runs a steward pass now instead of waiting for the timer.
        Host.type(ann, "/burh staff steward now");
        until(() -> "building".equals(reported().get(7)));
        // The corner (20, -2) plus the anchor (2, 2) gives x 22, z 0. The hut stands one above the
        // plot's y, which is ground.
        BlockPos hut = new BlockPos(22, ground + 1, 0);
        assertEquals(BUILDER_HUT, level.m_8055_(hut).m_60734_());
        IBuilding b = wic.getServerBuildingManager().getBuilding(hut);
        assertTrue(b instanceof BuildingBuilder);
        assertEquals("fundamentals/builder1.blueprint", b.getBlueprintPath());
        assertEquals("Medieval", b.getStructurePack());
        List<WorkOrderBuilding> orders = wic.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class);
        // Exactly one work order is expected: a BUILD to level 1 at the hut.
        assertEquals(1, orders.size());
        assertEquals(WorkOrderType.BUILD, orders.get(0).getWorkOrderType());
        assertEquals(hut, orders.get(0).getLocation());
        assertEquals(1, orders.get(0).getTargetLevel());
        // Waits until the record of plot 7 in the saved steward data reports it has been told
        // once.
        until(() -> StewardData.get(Host.server()).begun.get(7).told() == 1);

        // Roads are laid on a one-second timer, so the test polls until the hut's key is among
        // Wic's joined positions.
        until(() -> Roads.Data.get(level).joined.getOrDefault("Wic", Set.of()).contains(hut.m_121878_()));
        Set<Long> road = Roads.Data.get(level).roads.get("Wic");
        // The hall is at x 0 and the hut at x 22, so any road between them needs more than ten
        // cells.
        assertTrue(road.size() > 10, "a road runs the twenty blocks to the hall");
        // Roads.kx and Roads.kz give each road key's x and z back. The block at the surface height
        // there must be the road block.
        for (long k : road) {
            int y = Roads.surface(level, Roads.kx(k), Roads.kz(k));
            assertEquals(Blocks.f_152481_, level.m_8055_(new BlockPos(Roads.kx(k), y, Roads.kz(k))).m_60734_());
        }
        Host.type(ann, "/burh staff steward status");
        // (?s) lets .* run over several lines. ([1-9]) captures the joined count, and both \1
        // require the walkable count to equal it. For example, "joined 2 of 3 buildings; walkable
        // to the hall 2 of 2" matches.
        assertTrue(Host.messages(ann).stream().anyMatch(m -> m.matches("(?s).*joined ([1-9]) of \\d buildings; walkable to the hall \\1 of \\1.*")),
                "every joined building is walkable to the hall");
    }

    @Test
    void aHallRaisedAfterTheFirstRoadPassStillLetsRoadsBeLaid() throws Exception {
        // The pack directory and an empty townhall1.blueprint file are created on disk. The map
        // entry below supplies the blueprint's content.
        StructurePacks.packMetas.put("Medieval Oak", new StructurePackMeta("Medieval Oak", Files.createDirectories(game.resolve("oak"))));
        Files.writeString(game.resolve("oak/townhall1.blueprint"), "");
        StructurePacks.blueprints.put("Medieval Oak", Map.of("townhall1.blueprint", () -> new Blueprint(5, 1, 5, new BlockPos(2, 0, 2))));
        Host.type(ann, "/burh staff steward found -600 " + (ground + 1) + " -600 Burh Medieval Oak");
        // At 20 ticks to the second, this lets a one-second road pass run before the hall is
        // raised. That pass is the case the test name refers to.
        Host.tick(20);
        Host.type(ann, "/burh staff steward raise Burh 1");
        // Ten blocks east of the founded hall at x -600. The colony is then looked up from this
        // position, so the hut must fall inside Burh.
        BlockPos hut = new BlockPos(-590, ground + 1, -600);
        level.m_46597_(hut, BUILDER_HUT.m_49966_());
        ColonyManager.INSTANCE.getColonyByPosFromWorld(level, hut).getServerBuildingManager()
                .addNewBuilding((AbstractTileEntityColonyBuilding) level.m_7702_(hut), level);
        // A second pass after the raise must still join the new building.
        Host.tick(20);
        assertTrue(Roads.Data.get(level).joined.get("Burh").contains(hut.m_121878_()), "a road joins the second building");
    }

    @Test
    void onlyAnUnheldCrownColonyGovernsItselfAndItStopsAtLevelTwoAndTheWebAppHearsOfIt() throws Exception {
        BlockPos at = new BlockPos(1000, ground + 1, 1000);
        // The colony's owner is a fake player, not a joined one. Wic, owned by Ann, is the held
        // colony that is refused below.
        IColony crown = ColonyManager.INSTANCE.createColony(level, at, FakePlayerFactory.getMinecraft(level), "Cyng", "Medieval");
        level.m_46597_(at, ModBlocks.blockHutTownHall.m_49966_());
        crown.getServerBuildingManager().addNewBuilding((AbstractTileEntityColonyBuilding) level.m_7702_(at), level);

        Host.type(ann, "/burh staff governance self " + wic.getID());
        assertTrue(Host.messages(ann).stream().anyMatch(m -> m.startsWith("Only an unheld Crown colony")));
        Host.type(ann, "/burh staff governance self " + crown.getID());
        assertTrue(Host.messages(ann).contains("Cyng is self-governing: every building is capped at level 2."));
        // Asking to raise to level 3 is refused whole: the reply says nothing was raised.
        Host.type(ann, "/burh staff steward raise Cyng 3");
        assertTrue(Host.messages(ann).stream().anyMatch(m -> m.contains("Cyng: self-governing towns stop at level 2; nothing raised")));

        // Ticks one at a time, 1250 times. The test then waits for the inventory list to have two
        // rows, with Wic first and Cyng at index 1.
        for (int i = 0; i < 1250; i++) Host.tick(1);
        until(() -> ((JsonArray) web.state.get("villagers.inventory")).size() == 2);
        JsonObject row = ((JsonArray) web.state.get("villagers.inventory")).get(1).getAsJsonObject();
        assertEquals("Cyng", row.get("name").getAsString());
        assertTrue(row.get("self_governing").getAsBoolean());
        // One building: the town hall registered above.
        assertEquals(1, row.get("buildings").getAsInt());
    }

    @Test
    void aBuildingsRequestIsSuppliedIntoItsHut() throws Exception {
        BlockPos hut = new BlockPos(-20, ground + 1, 10);
        level.m_46597_(hut, BUILDER_HUT.m_49966_());
        IBuilding b = wic.getServerBuildingManager().addNewBuilding((AbstractTileEntityColonyBuilding) level.m_7702_(hut), level);
        // Asks for three items. The next line checks that the request sits with the player
        // resolver.
        b.createRequest(new Stack(new ItemStack(Items.f_42616_, 3)), false);
        assertEquals(1, wic.getRequestManager().getPlayerResolver().getAllAssignedRequests().size());
        // Ticks at most 420 times, stopping early once no request is assigned.
        for (int i = 0; i < 420 && !wic.getRequestManager().getPlayerResolver().getAllAssignedRequests().isEmpty(); i++) Host.tick(1);
        assertTrue(wic.getRequestManager().getPlayerResolver().getAllAssignedRequests().isEmpty(), "the request is answered");
        // A one-element array is used so the lambda below can add to the total.
        int[] held = {0};
        b.getTileEntity().getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
            // Sums the matching items over every slot, so stacks split across slots still count
            // toward the three.
            for (int i = 0; i < h.getSlots(); i++) if (h.getStackInSlot(i).m_150930_(Items.f_42616_)) held[0] += h.getStackInSlot(i).m_41613_();
        });
        assertEquals(3, held[0], "what was asked for lies in the hut");
    }

    @Test
    void aRestaurantIsGivenItsMenuAndItsLarderIsStocked() {
        BlockPos hut = new BlockPos(-20, ground + 1, -20);
        level.m_46597_(hut, new AbstractBlockHut<>(BuildingCook::new).m_49966_());
        IBuilding cook = wic.getServerBuildingManager().addNewBuilding((AbstractTileEntityColonyBuilding) level.m_7702_(hut), level);
        // The level is set by hand because the menu and larder checks run on a built restaurant.
        cook.setBuildingLevel(1);
        RestaurantMenuModule menu = (RestaurantMenuModule) cook.getModule(BuildingModules.RESTAURANT_MENU);
        // Ticks at most 620 times, stopping as soon as the menu has something on it.
        for (int i = 0; i < 620 && menu.getMenu().isEmpty(); i++) Host.tick(1);
        assertEquals(List.of(Items.f_42406_), menu.getMenu().stream().map(s -> s.getItemStack().m_41720_()).toList(),
                "bread is the one dish of the default menu the game knows here");
        int[] bread = {0};
        cook.getTileEntity().getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(h -> {
            for (int i = 0; i < h.getSlots(); i++) if (h.getStackInSlot(i).m_150930_(Items.f_42406_)) bread[0] += h.getStackInSlot(i).m_41613_();
        });
        // 20 is stockOfEach from the care config in boot.
        assertEquals(20, bread[0], "the larder is kept at its stock");
    }

    @Test
    void theRoadSearchGoesRoundBoxesAndGradingRefusesAStepTooSteep() {
        int z = 40;
        // The search starts at x 0, z 40, and the target is x 4, z 40.
        long from = Roads.key(0, z);
        // A wall at x 2 spanning z 37 to 43 lies across the straight line from start to target.
        List<Roads.Box> wall = List.of(new Roads.Box(2, z - 3, 2, z + 3));
        // The area spans x -2..6 and z 34..46, which leaves room to pass round either end of the
        // wall. A bend makes the path longer than the five cells of a straight line.
        List<long[]> way = Roads.find(level, from, Set.of(Roads.key(4, z)), wall, -2, z - 6, 6, z + 6, 4, z);
        assertTrue(way.size() > 5, "the way bends round the box");
        // Each cell is {x, y, z}, so no cell may stand on the wall's column within three of z.
        assertTrue(way.stream().noneMatch(c -> c[0] == 2 && Math.abs(c[2] - z) <= 3));
        // Here the z range shrinks to 37..43, exactly the wall's span. No column is left to go
        // round, so the search returns null.
        assertNull(Roads.find(level, from, Set.of(Roads.key(4, z)), wall, -2, z - 3, 6, z + 3, 4, z),
                "with no room round the box there is no way");

        // From y 60 to y 64 over two steps needs a rise of at least 2 per step, so no grading can
        // make it walkable.
        List<long[]> climb = List.of(new long[] {0, 60, 0}, new long[] {1, 61, 0}, new long[] {2, 64, 0});
        assertFalse(Roads.walkable(Roads.grade(climb)), "four up in two steps is too steep");
        List<long[]> bump = List.of(new long[] {0, 60, 0}, new long[] {1, 63, 0}, new long[] {2, 61, 0});
        // The heights 60, 63, 61 grade to 60, 61, 61. The middle is cut from 63 to 61, so each
        // step rises at most one.
        int[] t = Roads.grade(bump);
        assertTrue(Roads.walkable(t));
        assertEquals(61, t[1], "a bump is cut down to a step of one");
    }

    @Test
    void aSanctuaryTurnsNaturalSpawnsAwayAndSweepsTheUnkept() throws Exception {
        // The zombie is created but not yet added to the level. The spawn events below are checked
        // on it first.
        Zombie inside = EntityType.f_20501_.m_20615_(level);
        inside.m_6034_(305, ground + 1, 300);
        MobSpawnEvent.PositionCheck natural = new MobSpawnEvent.PositionCheck(inside, level, MobSpawnType.NATURAL);
        // A natural spawn inside the area is denied.
        MinecraftForge.EVENT_BUS.post(natural);
        assertEquals(Event.Result.DENY, natural.getResult());
        // An EVENT spawn at the same place keeps its DEFAULT result.
        MobSpawnEvent.PositionCheck raid = new MobSpawnEvent.PositionCheck(inside, level, MobSpawnType.EVENT);
        MinecraftForge.EVENT_BUS.post(raid);
        assertEquals(Event.Result.DEFAULT, raid.getResult(), "event spawns are let through");
        // A spawner spawn is not stopped at the position check but cancelled at finalize.
        MobSpawnEvent.FinalizeSpawn spawner = new MobSpawnEvent.FinalizeSpawn(inside, level, 305, ground + 1, 300, MobSpawnType.SPAWNER);
        MinecraftForge.EVENT_BUS.post(spawner);
        assertTrue(spawner.isSpawnCancelled());
        Zombie outside = EntityType.f_20501_.m_20615_(level);
        outside.m_6034_(340, ground + 1, 300);
        // At x 340 the same natural spawn falls outside the area and is left alone.
        MobSpawnEvent.PositionCheck away = new MobSpawnEvent.PositionCheck(outside, level, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(away);
        assertEquals(Event.Result.DEFAULT, away.getResult());

        Zombie kept = EntityType.f_20501_.m_20615_(level);
        kept.m_6034_(300, ground + 1, 305);
        // Marks the zombie persistent, so the sweep must spare it.
        kept.m_21530_();
        level.m_7967_(inside);
        level.m_7967_(kept);
        level.m_7967_(outside);
        // With sweepSeconds = 1, the test waits until the unkept zombie inside is gone.
        until(() -> !inside.m_6084_());
        assertTrue(kept.m_6084_(), "a persistent mob is kept");
        assertTrue(outside.m_6084_(), "outside the sanctuary nothing is swept");
    }
}
