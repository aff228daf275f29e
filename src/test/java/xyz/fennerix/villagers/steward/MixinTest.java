/*
 * The villagers' mixins as the stand-in host weaves them (auren_villagers.mixins.json, named by the
 * MixinConfigs manifest attribute): a Crown town founded by command gets its shown owner through the
 * Permissions accessor and stops at level 2; on registered land the land registry decides
 * MineColonies' and FTB Chunks' checks; sealed land hides its containers from hoppers and pipes; a
 * given hold whose colony id is past the int range is passed over by the holds' tick.
 */
package xyz.fennerix.villagers.steward;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.until;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ldtteam.structurize.storage.StructurePackMeta;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.permissions.ColonyPermissionEventHandler;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webapp.AurenRealmApi;
import webapp.WebApp;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.small.Boot;
import xyz.fennerix.villagers.colony.HoldConfig;

/**
 * Every test shares one booted server, level and plot set, so what one test builds stays in place
 * for the others.
 */
class MixinTest {
    @TempDir
    static Path game;
    static WebApp web;
    static ServerLevel level;
    static ServerPlayer ann;
    static ServerPlayer bob;
    /**
     * The topmost solid block at column 0,0 (the heightmap value minus one). Positions use ground
     * + 1 so they sit on the surface.
     */
    static int ground;

    /**
     * Runs once before all tests. It boots with land rules turned on, joins two players, and puts
     * one sealed plot straight into the realm's books.
     */
    @BeforeAll
    static void boot() throws Exception {
        level = Boot.boot(game, "auren-land.toml", "characterLand = true\n").m_129783_();
        web = Boot.site;
        // Ann joins with 2 as Host.join's second argument and Bob with 0. Ann types the found
        // command in the first test.
        ann = Host.join("Ann", 2);
        bob = Host.join("Bob", 0);
        // Each player is bound to the character id "c-" plus their name. The plot below lists only
        // "c-Ann", so Bob holds, builds and keeps nothing there.
        for (ServerPlayer p : new ServerPlayer[] {ann, bob}) Boot.play(p, "c-" + p.m_36316_().getName(), p.m_36316_().getName());
        ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) - 1;
        // One sealed plot, x 100..110, z 0..10, where only Ann builds.
        JsonObject o = new JsonObject();
        for (String[] kv : new String[][] {{"id", "p-100"}, {"dim", "minecraft:overworld"}, {"kind", "house"}, {"status", "held"}, {"town", "Wic"}})
            o.addProperty(kv[0], kv[1]);
        // The bounds are parsed to ints so they are stored as JSON numbers, not strings. Floor -64
        // and ceiling 200 cover the plot's height range.
        for (String[] kv : new String[][] {{"x1", "100"}, {"x2", "110"}, {"z1", "0"}, {"z2", "10"}, {"floor", "-64"}, {"ceiling", "200"}})
            o.addProperty(kv[0], Integer.parseInt(kv[1]));
        o.addProperty("visible", true);
        o.addProperty("sealed", true);
        // One JsonArray object is added as holders, builders and keepers alike, so any change to
        // it shows in all three lists.
        JsonArray ids = new JsonArray();
        ids.add("c-Ann");
        o.add("holders", ids);
        o.add("builders", ids);
        o.add("keepers", ids);
        ((AurenRealmApi.Books) web.state.get("realm")).plots.add(o);
    }

    @AfterAll
    static void stop() {
        Boot.stop();
    }

    @Test
    void aFoundedCrownTownIsShownAsTheCrownsAndStopsAtLevelTwo() {
        // The pack must be registered before the command runs, because the command names its
        // style, "Medieval Oak", as its last words.
        StructurePacks.packMetas.put("Medieval Oak", new StructurePackMeta("Medieval Oak", game));
        BlockPos at = new BlockPos(-600, ground + 1, -600);
        Host.type(ann, "/burh staff steward found -600 " + (ground + 1) + " -600 Cyng Medieval Oak");
        // On failure, every message Ann received is printed.
        assertTrue(Host.messages(ann).stream().anyMatch(m -> m.startsWith("founded Cyng (colony ")), String.join("\n", Host.messages(ann)));
        IColony cyng = IColonyManager.getInstance().getColonyByPosFromWorld(level, at);
        // Ann typed the command, yet the owner shown through the Permissions accessor is the
        // Crown.
        assertEquals("The Crown", cyng.getPermissions().getOwnerName());

        IBuilding hall = cyng.getServerBuildingManager().getBuilding(at);
        // Setting level 2 and then level 3 shows the cap: the second call is refused and the level
        // stays at 2.
        hall.setBuildingLevel(2);
        hall.setBuildingLevel(3);
        assertEquals(2, hall.getBuildingLevel(), "the level past the cap is refused");
        // An upgrade request past the cap is answered with a message to the player and queues no
        // build work order.
        hall.requestUpgrade(ann, at);
        assertTrue(Host.messages(ann).contains("Self-governing towns stop at building level 2."));
        assertTrue(cyng.getWorkManager().getWorkOrdersOfType(WorkOrderBuilding.class).isEmpty(), "no order past the cap");
    }

    @Test
    void onRegisteredLandTheRegistryDecidesMineColoniesAndFtbChunksChecks() throws Exception {
        BlockPos inside = new BlockPos(105, ground + 1, 5);
        // A block is placed inside the plot (x 105, z 5 lies within 100..110 and 0..10) so the
        // checks below have a block to break.
        level.m_46597_(inside, Blocks.f_50069_.m_49966_());
        // Bob's colony covers the plot: by MineColonies' own ranks, Bob may build there and Ann not.
        Colony wic = (Colony) IColonyManager.getInstance().createColony(level, new BlockPos(100, ground + 1, 20), bob, "Wic", "Medieval");
        // The permission handler is built directly on the colony so its block check can be called
        // without firing a real event.
        ColonyPermissionEventHandler rules = new ColonyPermissionEventHandler(wic);
        // Polls until Ann, who is no member of Bob's colony, is no longer denied. The registry's
        // answer for the plot replaces the colony's ranks.
        until(() -> !rules.checkBlockEventDenied(level, inside, ann, level.m_8055_(inside), Action.BREAK_BLOCKS));
        assertTrue(rules.checkBlockEventDenied(level, inside, bob, level.m_8055_(inside), Action.BREAK_BLOCKS), "Bob may not build on Ann's plot");

        // The cast to the implementation gives access to shouldPreventInteraction. No chunk here
        // has been claimed.
        ClaimedChunkManagerImpl ftb = (ClaimedChunkManagerImpl) FTBChunksAPI.api().getManager();
        assertTrue(ftb.shouldPreventInteraction(bob, InteractionHand.MAIN_HAND, inside, Protection.EDIT_BLOCK, null), "unclaimed, yet the plot is kept from Bob");
        assertFalse(ftb.shouldPreventInteraction(ann, InteractionHand.MAIN_HAND, inside, Protection.EDIT_BLOCK, null));
    }

    @Test
    void sealedLandHidesItsContainersFromHoppersAndPipes() throws Exception {
        BlockPos inside = new BlockPos(102, ground + 1, 2);
        BlockPos outside = new BlockPos(120, ground + 1, 2);
        // The same block goes inside the sealed plot (x 102) and outside it (x 120, past x2 =
        // 110), so the two results differ only by the land.
        level.m_46597_(inside, WedeRegistry.WARDROBE.get().m_49966_());
        level.m_46597_(outside, WedeRegistry.WARDROBE.get().m_49966_());
        // The hopper lookup is made at the block's centre, hence the .5 offsets. The test waits
        // until nothing is found inside the plot.
        until(() -> HopperBlockEntity.m_59347_(level, 102.5, ground + 1.5, 2.5) == null);
        assertNotNull(HopperBlockEntity.m_59347_(level, 120.5, ground + 1.5, 2.5));
        // Pipes reach containers through the item-handler capability. Inside sealed land the
        // capability is absent, and outside it is present.
        assertFalse(level.m_7702_(inside).getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent());
        assertTrue(level.m_7702_(outside).getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent());
    }

    @Test
    void aGivenHoldWhoseColonyIdIsPastTheIntRangeIsPassedOver() {
        HoldConfig.ENABLED.set(true);
        // The entry takes the form colony id = character id. 99999999999 is above
        // Integer.MAX_VALUE (2147483647), so the id cannot be read as an int.
        HoldConfig.GIVEN.set(List.of("99999999999=c-Ann"));
        try {
            // A hundred ticks give the holds' tick time to meet the bad entry. The test passes if
            // no exception escapes.
            assertDoesNotThrow(() -> Host.tick(100));
        } finally {
            HoldConfig.GIVEN.set(List.of());
            HoldConfig.ENABLED.set(false);
        }
    }
}
