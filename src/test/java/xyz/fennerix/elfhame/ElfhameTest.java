/*
 * Elfhame through the start: a rite's door takes a character over, they land an eighth of the way
 * out in Elfhame by the hall of the sleeping founders, a founder sleeps on for one not of its line,
 * and the staff send them home to where they crossed; the goblin market takes a name for a true
 * name, and the fey will not deal with one who carries cold iron.
 */
package xyz.fennerix.elfhame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xyz.fennerix.small.Boot.last;

import java.nio.file.Path;
import java.util.List;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.small.Boot;

/**
 * Ann and Bob are shared; Ann makes the crossing and Bob deals with the goblin in the overworld.
 */
class ElfhameTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static ServerPlayer ann, bob;

    @BeforeAll
    static void boot() throws Exception {
        // Switches on realm, ways_ring, lesser_folk, iron and sleepers.
        server = Boot.boot(game, "auren-elfhame.toml",
                "[switches]\nrealm = true\nways_ring = true\nlesser_folk = true\niron = true\nsleepers = true\n");
        ann = Boot.character("Ann", 3, "ann", "Ann");
        bob = Boot.character("Bob", 0, "bob", "Bob");
    }

    @AfterAll
    static void stop() { Boot.stop(); }

    @Test
    void aRiteTakesOneOverToTheSleepersHallAndTheStaffSendThemHome() {
        // The spot where she crosses, 400.5, 65, 400.5, is the block she is sent home to, 400, 65,
        // 400.
        ann.m_8999_(server.m_129783_(), 400.5, 65, 400.5, 0, 0);
        CompoundTag ring = new CompoundTag();
        ring.m_128359_("arg", "ring");
        // The ring tag carries arg "ring", the strength is 1.0, and Ann alone is in the party.
        assertTrue(OwHooks.riteEffect("elfhame_door", ann, ann.m_20183_(), ring, 1.0, List.of(ann)));
        // Sixty-one ticks pass before she is checked; the return trip below waits the same.
        Host.tick(61);
        assertTrue(Crossing.inElfhame(ann));
        // One eighth of 400 is 50 on both axes, at y 64.
        assertEquals(new BlockPos(50, 64, 50), ann.m_20183_());
        ServerLevel elf = ann.m_284548_();
        // The founders are searched for in the box 0..19, 60..72, 0..15 around the hall and
        // filtered by role "founder"; eight are found.
        List<Fey> founders = elf.m_6443_(Fey.class, new AABB(0, 60, 0, 19, 72, 15), f -> f.role().equals("founder"));
        assertEquals(8, founders.size());
        assertTrue(elf.m_8055_(new BlockPos(0, 66, 0)).m_60713_(ElfContent.HOLLOW_HILL.get()), "the hall's wall");
        ann.m_36157_(founders.get(0), InteractionHand.MAIN_HAND);
        // last(ann) is her newest message; she is not of the first founder's line.
        assertEquals("[bar] The founder sleeps on; you are not of this line.", last(ann));
        // The staff command takes the character's name and then a free-text reason.
        assertEquals("Going home.", Boot.said(ann, "/elfhame free Ann the test is over now"));
        Host.tick(61);
        assertFalse(Crossing.inElfhame(ann));
        assertEquals(new BlockPos(400, 65, 400), ann.m_20183_());
    }

    @Test
    void theGoblinMarketTakesANameButNotFromOneCarryingIron() {
        Fey goblin = ElfContent.FEY.get().m_20615_(bob.m_284548_());
        goblin.setRole("goblin");
        // The goblin stands one block along x from Bob.
        goblin.m_7678_(bob.m_20185_() + 1, bob.m_20186_(), bob.m_20189_(), 0, 0);
        bob.m_284548_().m_7967_(goblin);
        bob.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42416_));
        bob.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42656_));
        bob.m_36157_(goblin, InteractionHand.MAIN_HAND);
        // With the off-hand item held, the main-hand stack stays at 1, so nothing is taken.
        assertEquals(1, bob.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "cold iron: no bargain");
        bob.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        // The off hand is replaced and the same trade is tried again; this time the main hand
        // comes back holding a true name.
        bob.m_36157_(goblin, InteractionHand.MAIN_HAND);
        assertTrue(bob.m_21120_(InteractionHand.MAIN_HAND).m_150930_(ElfContent.TRUE_NAME.get()), "a name sold for a true name");
        // The sale is kept in ElfData under Bob's id as the nameGiven flag.
        assertTrue(ElfData.get(server).character("bob").m_128471_("nameGiven"));
    }
}
