/*
 * Blot's forge rites and old faith through the stand-in server, for a character of Rinc's line
 * (galdor): a piece worked at the anvil by a lit hearth at night rises a level and earns smithing
 * (laf), a thread bound is loosed again with shears at a sapling, and at stage two milk and a hide
 * in the bowl under the full moon bind a wolf as her familiar.
 */
package xyz.fennerix.blot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.small.Boot;

class BlotFaithTest {
    /**
     * The game folder is a fresh temporary directory for the class, and boot writes its config
     * files into it before Host.boot so the server reads them at start.
     */
    @TempDir
    static Path game;
    /**
     * level and ann are set once in boot and shared by every test, so blocks, time and Ann's
     * position carry from one test to the next.
     */
    static ServerLevel level;
    static ServerPlayer ann;

    @BeforeAll
    static void boot() throws Exception {
        Path config = Files.createDirectories(game.resolve("config"));
        // kneelTicks = 40 is the kneel length that the 70-tick waits below exceed, and all four
        // rite sections are switched on.
        Files.writeString(config.resolve("auren-blot.toml"), "[rites]\nenabled = true\nkneelTicks = 40\n[summoning]\nenabled = true\n[forge]\nenabled = true\n[oldFaith]\nenabled = true\n");
        Files.writeString(config.resolve("auren-galdor.toml"), "[lineages]\nenabled = true\n");
        Files.writeString(config.resolve("auren-laf.toml"), "[craeft]\nenabled = true\n");
        level = Host.boot(game, false).m_129783_();
        ann = Host.join("Ann", 0);
        // The character is set up first and only then is rinc chosen for it, the line whose
        // familiar the bowl test expects.
        Boot.play(ann, "c-ann", "Ann of Wic");
        Host.type(ann, "/galdor choose rinc");
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    void aPieceWorkedAtTheAnvilByALitHearthAtNightRisesALevel() {
        // The anvil sits two blocks along x from Ann and the lit hearth two past it, and 18000
        // sets the clock to night.
        BlockPos anvil = ann.m_20183_().m_7918_(2, 0, 0);
        level.m_7731_(anvil, Blocks.f_50322_.m_49966_(), 3);
        level.m_7731_(anvil.m_7918_(2, 0, 0), Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true), 3);
        level.m_8615_(18000);
        ItemStack sword = new ItemStack(Items.f_42383_);
        // The piece starts at level 1, so reading 2 afterwards shows one step up.
        sword.m_41784_().m_128405_(ForgeRites.LEVEL, 1);
        ann.m_21008_(InteractionHand.MAIN_HAND, sword);
        // Two tokens go in the off hand, so finding one left shows exactly one is paid.
        ann.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_151049_, 2));
        ann.m_20260_(true);
        Boot.use(ann, anvil);
        ann.m_20260_(false);
        assertEquals(2, ForgeRites.level(ann.m_21205_()));
        assertEquals(1, ann.m_21206_().m_41613_(), "the night's token is paid");
        assertTrue(Host.messages(ann).contains("Your smithing rises to 1."), Host.messages(ann).toString());
    }

    @Test
    void aThreadBoundIsLoosedWithShearsAtASapling() {
        BlockPos sapling = ann.m_20183_().m_7918_(0, 0, 3);
        level.m_7731_(sapling, Blocks.f_50746_.m_49966_(), 3);
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42401_));
        ann.m_20260_(true);
        // Posting the right-click event while kneeling with the item in hand binds the thread, and
        // the emptied hand shows the item was used up.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(ann, InteractionHand.MAIN_HAND));
        ann.m_20260_(false);
        assertTrue(ann.m_21205_().m_41619_(), "the string is spent");
        ann.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42574_));
        Boot.use(ann, sapling);
        var said = Host.messages(ann);
        assertTrue(said.contains("[bar] The thread is bound."), said.toString());
        assertTrue(said.contains("[bar] The thread is loosed."), said.toString());
    }
    @Test
    void milkAndAHideInTheBowlUnderTheFullMoonBindAFamiliarOfHerLine() {
        // Stage 2 is set through the server console before the bowl is laid.
        Host.console("galdor admin set Ann stage 2");
        BlockPos bowl = ann.m_20183_().m_7918_(-2, 0, 0);
        level.m_7731_(bowl, AurenBlot.BOWL.get().m_49966_(), 3);
        for (var id : new net.minecraft.world.item.Item[] {Items.f_42455_, Items.f_42454_}) {
            level.m_7967_(new ItemEntity(level, bowl.m_123341_() + 0.5, bowl.m_123342_() + 1, bowl.m_123343_() + 0.5, new ItemStack(id)));
        }
        ann.m_20260_(true);
        Host.tick(70);
        ann.m_20260_(false);
        // Only wolves within 3 blocks of the bowl that carry the auren_familiar tag are counted,
        // and the single match must have Ann's id as its owner.
        var wolves = level.m_6443_(Wolf.class, new AABB(bowl).m_82400_(3), w -> w.m_19880_().contains("auren_familiar"));
        assertEquals(1, wolves.size(), "Rinc's line calls a wolf");
        assertEquals(ann.m_20148_(), wolves.get(0).m_21805_());
    }

    @Test
    void ironLaidToTheHearthFireMarksTheFirstForgingInGaldorsRecord() {
        // The hearth is 30 blocks off on both x and z, away from what the other tests build, and
        // Ann's start is kept in was.
        BlockPos was = ann.m_20183_(), hearth = was.m_7918_(30, 0, 30);
        level.m_7731_(hearth, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true), 3);
        ann.m_6034_(hearth.m_123341_() - 1.5, hearth.m_123342_(), hearth.m_123343_() + 0.5);
        level.m_7967_(new ItemEntity(level, hearth.m_123341_() + 0.5, hearth.m_123342_() + 1, hearth.m_123343_() + 0.5, new ItemStack(Items.f_42416_)));
        ann.m_20260_(true);
        Host.tick(70);
        ann.m_20260_(false);
        // Ann is put back on her starting block, centred, because the other tests place their
        // blocks relative to her position.
        ann.m_6034_(was.m_123341_() + 0.5, was.m_123342_(), was.m_123343_() + 0.5);
        assertTrue(xyz.fennerix.galdor.Souls.of(ann).more.m_128471_("rite:forge_first"));
    }
}
