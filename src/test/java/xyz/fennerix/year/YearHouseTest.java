/*
 * Year's house and road through the stand-in server: a ferry boarded sails on the minute and lands
 * its passenger; a fed Cold Sweat hearth under a roof with a bed and a door is made a household,
 * and /year home leads back to it; food in the pack gets a spoil date and rots once it has passed,
 * and the same food three times running costs saturation; long jumps are counted against the
 * day's travel, and one past it is undone.
 */
package xyz.fennerix.year;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.auren.character.AurenCharacterData;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class YearHouseTest {
    @TempDir
    static Path game;
    static ServerLevel level;
    static ServerPlayer ann;
    static BlockPos spawn;

    @BeforeAll
    static void boot() throws Exception {
        Path config = Files.createDirectories(game.resolve("config/auren-year"));
        Files.writeString(game.resolve("config/auren-year.toml"), String.join("\n", "[hearth]", "enabled = true",
                "[household]", "enabled = true", "[larder]", "enabled = true", "[diet]", "enabled = true", "[travel]", "enabled = true", "perDay = 2",
                "[ferries]", "enabled = true", ""));
        Files.writeString(config.resolve("ferries.json"), """
                {"routes": [{"id": "sund", "name": "Sund ferry", "everyMinutes": 1, "sailMinutes": 0,
                             "from": {"x": 0.5, "y": 64, "z": 0.5}, "to": {"x": 600.5, "y": 64, "z": 0.5}}]}
                """);
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 0);
        CompoundTag identity = new CompoundTag();
        identity.m_128359_("id", "c-ann");
        identity.m_128359_("name", "Ann of Wic");
        AurenCharacterData.get(Host.server()).setActive(ann.m_20148_(), "c-ann", identity);
        ann.m_6034_(0.5, 64, 0.5);
        spawn = ann.m_20183_();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    @Order(1)
    void aFerryBoardedSailsOnTheMinuteAndLands() {
        Cow ferryman = new Cow(EntityType.f_20557_, level);
        ferryman.m_20049_("auren_ferryman_sund");
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(ann, InteractionHand.MAIN_HAND, ferryman));
        Host.tick(20);
        var said = Host.messages(ann);
        assertTrue(said.stream().anyMatch(s -> s.startsWith("You board the Sund ferry;")), said.toString());
        assertTrue(said.contains("The ferry lands."), said.toString());
        assertEquals(600.5, ann.m_20185_());
        Host.tick(2);
        assertEquals(600.5, ann.m_20185_(), "the guard lets the ferry's own move pass");
    }

    @Test
    @Order(2)
    void aFedHearthUnderARoofWithABedAndADoorIsMadeAHousehold() {
        BlockPos hearth = spawn.m_7918_(3, 0, 0);
        level.m_7731_(hearth, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("cold_sweat", "hearth_bottom")).m_49966_(), 3);
        CompoundTag fuel = new CompoundTag();
        fuel.m_128405_("HotFuel", 500);
        level.m_7702_(hearth).m_142466_(fuel);
        level.m_7731_(hearth.m_6630_(3), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(spawn.m_7918_(5, 0, 2), Blocks.f_50066_.m_49966_(), 3);
        level.m_7731_(spawn.m_7918_(6, 0, -2), Blocks.f_50166_.m_49966_(), 3);
        ann.m_20260_(true);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(ann, InteractionHand.MAIN_HAND, hearth,
                new BlockHitResult(Vec3.m_82512_(hearth), Direction.UP, hearth, false)));
        ann.m_20260_(false);
        var said = Host.messages(ann);
        assertTrue(said.contains("This hearth is your home now."), said.toString());
        assertTrue(said.contains("A household is made here, 16 blocks about the hearth."), said.toString());
        assertEquals(hearth.m_7494_(), ann.m_8961_());
        assertEquals(1, YearData.get(Host.server()).claimsOf("c-ann").size());
    }

    @Test
    @Order(3)
    void homeTakesTheTravellerToHerHearthAndCountsTheJourney() {
        Host.type(ann, "/year home");
        assertTrue(Host.messages(ann).contains("You are home."), Host.messages(ann).toString());
        assertEquals(spawn.m_7918_(3, 1, 0), ann.m_20183_());
        Host.tick(1);
        assertEquals(spawn.m_7918_(3, 1, 0), ann.m_20183_(), "the guard lets the journey home pass");
    }

    @Test
    @Order(4)
    void foodInThePackRotsOnceItsDateHasPassed() {
        ann.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 4));
        Host.tick(100);
        CompoundTag bread = ann.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42406_)).findFirst().orElseThrow().m_41783_();
        long spoils = bread.m_128454_("AurenSpoils");
        assertTrue(spoils > System.currentTimeMillis() / 1000 + 86400, "bread keeps two days");
        bread.m_128356_("AurenSpoils", spoils - 3 * 86400);
        Host.tick(100);
        assertEquals(4, ann.m_150109_().m_18947_(Items.f_42583_));
        assertTrue(Host.messages(ann).contains("Some of your food has spoiled."));
    }

    @Test
    @Order(5)
    void theSameBreadThreeTimesRunningCostsSaturation() {
        ann.m_36324_().m_38717_(5f);
        for (int i = 0; i < 3; i++) MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(ann, new ItemStack(Items.f_42406_)));
        assertEquals(5f - 5 * 0.6f * 2 / 3, ann.m_36324_().m_38722_(), 0.001f);
    }

    @Test
    @Order(6)
    void theDaysJourneysAreCountedAndTheNextUndone() {
        ann.m_6034_(900.5, 64, 0.5);
        Host.tick(1);
        assertTrue(Host.messages(ann).contains("That journey is counted against today's travel."), Host.messages(ann).toString());
        ann.m_6034_(600.5, 64, 0.5);
        Host.tick(1);
        assertTrue(Host.messages(ann).contains("You have no travel left today."));
        assertEquals(900.5, ann.m_20185_(), "sent back to where she was");
    }
}
