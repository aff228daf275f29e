/*
 * A client run of wending: chalk opens the drafting screen, the drawn ring's menu opens its screen on the
 * client, and previews, confirmations and experiments go through the channel from that screen's buttons.
 */
package xyz.fennerix.wending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Host;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import xyz.fennerix.wending.client.Client;
import xyz.fennerix.wending.client.DraftScreen;
import xyz.fennerix.wending.client.RingScreen;
import xyz.fennerix.wending.client.Screens;
import xyz.fennerix.wending.core.GlyphKeys;
import xyz.fennerix.small.Boot;

/**
 * The tests run in order and build on each other. The ring drawn in the first is used in the
 * second, and the stone_shot formula found in the second is cast in the fourth and copied in the
 * fifth.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WendingClientTest {
    @TempDir
    static Path game;
    static ServerPlayer me;
    /** The experiment screen's nine glyph buttons, by index. */
    static final String[] GLYPH_MARKS = {"\u25b3", "\u16c9", "\u25a1", "\u2248", "\u2191", "\u25c7", "\u26b7", "\u2295", "\u2318"};
    /**
     * Set by the first test from the server player's open menu and reused by the second.
     */
    static RingEntity ring;

    @BeforeAll
    static void boot() throws Exception {
        // Every feature flag is turned on for the client run.
        me = Boot.me(game, "wending-server.toml", "[features]\nmana = true\nrings = true\nbook = true\npowers = true\nskills = true\ngrammar = true\nexperiments = true\nbrands = true\nscribe = true\ngod = true\neffects = true\n");
        // The character's House gave it the Stone Bent (as the site's House style would).
        Mana.state(me).m_128359_("bent", "Stone");
        me.m_146926_(90);
        // Twenty ticks let the changes above reach the client before the first test.
        Host.tick(20);
    }

    @AfterAll
    static void stop() { Host.stop(); }

    /**
     * The screen the client has open now; it can be null once closed.
     */
    static Screen screen() { return Minecraft.m_91087_().f_91080_; }

    /** Presses the open screen's button with this label, then lets the request's four-tick window pass. */
    static void press(String label) {
        // The first Button whose label text equals the given label is clicked; other widgets are
        // skipped.
        for (AbstractWidget w : screen().widgets) {
            if (w instanceof Button b && b.m_6035_().getString().equals(label)) {
                b.m_5691_();
                Host.tick(4);
                return;
            }
        }
        // Lists the open screen in the error, so a wrong screen shows up in the failure.
        throw new AssertionError("no button " + label + " on " + screen());
    }

    @Test
    @Order(1)
    void chalkDraftsARingWhoseMenuOpensItsScreenAndAWorkingIsPreviewedAndConfirmed() {
        // Two chalks, so the check below can see one used up and one left.
        me.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Content.CHALK.get(), 2));
        Content.CHALK.get().m_7203_(me.m_284548_(), me, InteractionHand.MAIN_HAND);
        assertInstanceOf(DraftScreen.class, screen());
        // The glyphs start I V O X, a Reshape ring.
        press("Draw Ring");
        // Drawing the ring replaces the drafting screen with the ring's screen.
        RingScreen opened = assertInstanceOf(RingScreen.class, screen());
        ring = ((RingMenu) me.f_36096_).ring;
        assertEquals("Reshape", ring.purpose);
        // Server and client menus share the same container id, so both sides hold one menu.
        assertEquals(me.f_36096_.f_38840_, Minecraft.m_91087_().f_91074_.f_36096_.f_38840_, "the client holds the same menu");
        assertEquals(1, me.m_21205_().m_41613_(), "a chalk is used up");
        // Tag type 8 is NBT's string tag, so the ring's options are a list of item ids.
        assertEquals("minecraft:cobblestone", Client.data.m_128437_("ringOptions", 8).m_128778_(0));
        ring.inventory.m_6836_(0, new ItemStack(Items.f_42594_, 9));
        press("Next output");
        press("Next output");
        press("Preview");
        // Nine items go in and eight come out. The label is built from the output item's own name,
        // so it holds in any language.
        assertEquals("[8 × " + new ItemStack(Items.f_42018_).m_41786_().getString() + "]", Client.data.m_128469_("preview").m_128461_("outputs"));
        press("Confirm Wending");
        assertTrue(ring.active());
        // After sixty ticks the work has finished, and the output lies in slot 36.
        Host.tick(60);
        assertEquals(8, ring.inventory.m_8020_(36).m_41613_());
        assertEquals(Items.f_42018_, ring.inventory.m_8020_(36).m_41720_());
        // The same RingScreen object is still open, so no step replaced it.
        assertTrue(opened == screen());
    }

    @Test
    @Order(2)
    void anExperimentWithTheRightGlyphsDiscoversAFormula() {
        // Slot 36 is cleared, and two items go in slot 0, so spending one measure leaves one.
        ring.inventory.m_6836_(36, ItemStack.f_41583_);
        ring.inventory.m_6836_(0, new ItemStack(Items.f_42594_, 2));
        // A snapshot and four ticks let the client see the state before the experiment screen
        // opens.
        Mana.snapshot(me, "");
        Host.tick(4);
        Minecraft.m_91087_().m_91152_(new Screens.ExperimentScreen(ring.m_58899_()));
        // The right glyph order is worked out from the server's secret for stone_shot. Each value
        // indexes GLYPH_MARKS, which holds nine entries to match the 9 passed here.
        int[] key = GlyphKeys.key(State.get(Host.server()).secret(), "stone_shot", 4, 9);
        for (int g : key) press(GLYPH_MARKS[g]);
        // The try button's label is looked up through its translation key, not written out.
        press(net.minecraft.network.chat.Component.m_237115_("auren_wending.experiment.try").getString());
        assertTrue(Formulas.known(Mana.state(me)).contains("stone_shot"), Host.messages(me).toString());
        assertEquals(1, ring.inventory.m_8020_(0).m_41613_(), "a measure of Stone is spent");
    }

    @Test
    @Order(3)
    void aBrandCarvedAtTheBenchTurnsMatterHeldInTheOtherHand() {
        // Three points let the unlock request go through.
        Mana.state(me).m_128405_("points", 3);
        Network.request("unlock", "brand_carving", BlockPos.f_121853_);
        Host.tick(4);
        assertTrue(Mana.state(me).m_128471_("brands"), Host.messages(me).toString());
        // Away from the ring, at a Graver's Bench underfoot.
        me.m_6034_(me.m_20185_() + 3, me.m_20186_(), me.m_20189_());
        BlockPos bench = me.m_20183_().m_7495_();
        me.m_284548_().m_46597_(bench, Content.BENCH.get().m_49966_());
        me.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Content.GRAVER.get()));
        me.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Content.ASH_ROD.get()));
        // Uses the graver on the bench's top face, which opens the screen that holds the carve
        // button.
        me.f_8941_.m_7179_(me, me.m_284548_(), me.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(bench), Direction.UP, bench, false));
        press("Carve brand");
        assertEquals("minecraft:stone_bricks", me.m_21206_().m_41783_().m_128461_("auren_wending_brand"));
        // The carved rod moves to the main hand, and nine of the matter go to the off hand.
        me.m_21008_(InteractionHand.MAIN_HAND, me.m_21206_());
        me.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42594_, 9));
        Content.ASH_ROD.get().m_7203_(me.m_284548_(), me, InteractionHand.MAIN_HAND);
        assertTrue(me.m_21206_().m_41619_(), "the matter is taken into the work");
        Host.tick(100);
        // As at the ring, nine items in give eight out.
        assertEquals(8, me.m_150109_().m_18947_(Items.f_42018_), Host.messages(me).toString());
        // A branded tool that is no focus item does the same work when it is used.
        ItemStack sword = new ItemStack(Items.f_42383_);
        // The sword gets the same brand tag by hand, with no carving.
        sword.m_41784_().m_128359_("auren_wending_brand", "minecraft:stone_bricks");
        me.m_21008_(InteractionHand.MAIN_HAND, sword);
        me.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42594_, 9));
        me.f_8941_.m_6261_(me, me.m_284548_(), sword, InteractionHand.MAIN_HAND);
        assertTrue(me.m_21206_().m_41619_(), Host.messages(me).toString());
        Host.tick(100);
        // Eight from the rod and eight from the sword make sixteen.
        assertEquals(16, me.m_150109_().m_18947_(Items.f_42018_));
    }

    @Test
    @Order(4)
    void theCastKeyStrikesTheCreatureInSightWithTheEquippedFormula() {
        me.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Content.ASH_ROD.get()));
        Network.request("equipPower", "stone_shot", BlockPos.f_121853_);
        Host.tick(4);
        assertEquals("stone_shot", Mana.state(me).m_128461_("equippedPower"), Host.messages(me).toString());
        // The hound stands four blocks along z from the player.
        LesserFoe hound = Mobs.FOE.get("chalk_hound").get().m_20615_(me.m_284548_());
        hound.m_6034_(me.m_20185_(), me.m_20186_(), me.m_20189_() + 4);
        me.m_284548_().m_7967_(hound);
        // The player looks at a point 0.4 above the hound's position.
        me.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, hound.m_20182_().m_82520_(0, 0.4, 0));
        float before = hound.m_21223_();
        double mana = Mana.state(me).m_128459_("mana");
        // The screen is closed before the cast key is pressed.
        Minecraft.m_91087_().m_91152_(null);
        KeyMapping.f_90809_.get("key.auren_wending.cast").press();
        // The key press is acted on when this client tick event is posted.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(hound.m_21223_() < before, Host.messages(me).toString());
        assertTrue(Mana.state(me).m_128459_("mana") < mana);
        // With effects on, the client is shown the cast.
        assertTrue(Network.CHANNEL.sent.stream().anyMatch(m -> m.message() instanceof Network.Snapshot snap
                && snap.data().m_128461_("fx").equals("cast")));
    }

    @Test
    @Order(5)
    void aFormulaIsCopiedAtTheScribesDeskOntoAPageThatTeachesItsReader() {
        Host.tick(4);
        // The desk is one block east of the player.
        BlockPos desk = me.m_20183_().m_7918_(1, 0, 0);
        me.m_284548_().m_46597_(desk, AwakeningContent.SCRIBE_DESK.get().m_49966_());
        me.m_150109_().m_36054_(new ItemStack(Items.f_42516_));
        me.m_150109_().m_36054_(new ItemStack(Items.f_42532_));
        me.f_8941_.m_7179_(me, me.m_284548_(), me.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(desk), Direction.UP, desk, false));
        // Copying takes the formula this player learned in the second test.
        press("Copy");
        Host.tick(100);
        assertEquals(1, me.m_150109_().m_18947_(AwakeningContent.FORMULA_PAGE.get()), Host.messages(me).toString());
        assertEquals(0, me.m_150109_().m_18947_(Items.f_42516_), "the paper is used");
        // Whoever reads the page writes the formula into their own book.
        ServerPlayer reader = Host.join("Reader", 0);
        Boot.play(reader, "c-reader", null);
        // The reader gets a copy of the first formula page found in the first player's main
        // inventory.
        reader.m_21008_(InteractionHand.MAIN_HAND, me.m_150109_().f_35974_.stream()
                .filter(s -> s.m_150930_(AwakeningContent.FORMULA_PAGE.get())).findFirst().orElseThrow().m_41777_());
        reader.m_21205_().m_41720_().m_7203_(reader.m_284548_(), reader, InteractionHand.MAIN_HAND);
        assertTrue(Formulas.known(Mana.state(reader)).contains("stone_shot"), Host.messages(reader).toString());
    }

    @Test
    @Order(6)
    void aGodRaisedByTheConsoleVeilsWithTheToggleKey() {
        Host.console("wending god grant Me the moot raised this one");
        Host.tick(20);
        // A shown god has more than the default 20 health, and the ability flag checked next is
        // on.
        assertTrue(me.m_21233_() > 20, "a shown god's gifts are on");
        assertTrue(me.m_150110_().f_35936_);
        Minecraft.m_91087_().m_91152_(null);
        // The toggle key, with no screen open, veils the god.
        KeyMapping.f_90809_.get("key.auren_wending.god_toggle").press();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertFalse(Mana.state(me).m_128471_("godActive"), Host.messages(me).toString());
        // The 0.01 allows for float rounding in max health.
        assertEquals(20, me.m_21233_(), 0.01, "a veiled god is stripped of them");
    }

    @Test
    @Order(7)
    void anUnveiledGodOfAnAspectRaisesAWardThatSlaysTheWeakWithin() {
        Host.console("wending god aspect c-me eadweard");
        // Sixty ticks let the aspect take effect before the toggle unveils the god again.
        Host.tick(60);
        KeyMapping.f_90809_.get("key.auren_wending.god_toggle").press();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertTrue(Mana.state(me).m_128471_("godActive"), Host.messages(me).toString());
        // The hound stands three blocks along x, inside the ward's reach.
        LesserFoe hound = Mobs.FOE.get("chalk_hound").get().m_20615_(me.m_284548_());
        hound.m_6034_(me.m_20185_() + 3, me.m_20186_(), me.m_20189_());
        me.m_284548_().m_7967_(hound);
        Host.tick(4);
        // The power key raises the ward, and twenty ticks later the hound must be dead.
        KeyMapping.f_90809_.get("key.auren_wending.god_power").press();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        Host.tick(20);
        assertFalse(hound.m_6084_(), Host.messages(me).toString());
    }

    @Test
    @Order(8)
    void withTheSenseMarkHeldASoundPlaysMuffledAndATickingOneKeepsTicking() {
        State.add(Mana.state(me), "marks", "sense");
        // The snapshot passes the new sense mark on to the client before any sound plays.
        Mana.snapshot(me, "");
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        sounds.m_120367_(SimpleSoundInstance.m_119752_(Sounds.BOOK_PAGE.get(), 1.0F));
        // A sound asked for at volume 1.0 is recorded at 0.25 × 0.45 = 0.1125, with a tolerance of
        // 1e-6.
        assertEquals(0.25F * 0.45F, sounds.played.get(sounds.played.size() - 1).m_7769_(), 1e-6F);
        // A tickable sound whose tick does nothing. The check below expects the very same object
        // to be played, not a copy.
        AbstractTickableSoundInstance hum = new AbstractTickableSoundInstance(Sounds.CHARGE_HUM.get(), SoundSource.AMBIENT, SoundInstance.m_235150_()) {
            @Override public void m_7788_() {}
        };
        sounds.m_120367_(hum);
        assertSame(hum, sounds.played.get(sounds.played.size() - 1));
    }
}
