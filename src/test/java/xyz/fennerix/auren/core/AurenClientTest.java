/*
 * Auren's core in a client run: /auren opens the character select screen, its census button asks
 * the server (C2SCensusOpenPacket) and the census screen opens with the site's choices; a
 * disconnect with the gate's code prompt shows the gate's code screen, whose button copies the code.
 * The host's frames draw the HUD's date mark, the worn cloak on a player (the house cape, or wool in
 * its garment colour, which also tints the cloak in the hotbar) and a soldier in its default skin.
 * The census, look, kin and page screens open from what the server sends and their buttons send
 * the packets that reach the site. Ordered: Wulf is taken up (the look screen) before the cloak.
 */
package xyz.fennerix.auren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import com.mojang.blaze3d.vertex.VertexConsumer;

import host.Host;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.census.CensusItems;
import xyz.fennerix.auren.client.CensusScreen;
import xyz.fennerix.auren.client.CharacterSelectScreen;
import xyz.fennerix.auren.client.ClientSkins;
import xyz.fennerix.auren.client.GateCodeScreen;
import xyz.fennerix.auren.client.KinScreen;
import xyz.fennerix.auren.client.LookScreen;
import xyz.fennerix.auren.client.PageScreen;
import xyz.fennerix.auren.wede.Garments;
import xyz.fennerix.auren.wede.WedeRegistry;
import xyz.fennerix.auren.wede.Worn;
import xyz.fennerix.auren.war.Soldier;
import xyz.fennerix.auren.world.FolkCalendar;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AurenClientTest {
    /** The house cape's picture on the site. */
    static final String CAPE = "fedcba9876543210fedcba9876543210";
    /**
     * One directory serves the whole class. It is static so that boot() can write the config into
     * it before the host starts, and JUnit removes it after the last test.
     */
    @TempDir
    static Path game;
    /**
     * Every test shares this site: its state map is seeded with pictures, and its request log is
     * read to see what the mod sent.
     */
    static WebApp site;
    static ServerPlayer player;
    static Minecraft mc = Minecraft.m_91087_();

    /**
     * The site is filled before the host boots, because the config written here points the mod at
     * it. It gets an account, a character whose house carries the cape hash, a claim code for that
     * account, and the cape's picture stored under the hash.
     */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void boot() throws Exception {
        site = WebApp.start();
        JsonObject account = AurenApi.account(site, "acc1", "Aelfric");
        // The cape property goes on the house object of the returned character, so the site names
        // CAPE as the cape of house Oak. Test order 8 waits for exactly this picture.
        AurenApi.character(site, account, "wulf", "Wulf", "Oak").getAsJsonObject("house").addProperty("cape", CAPE);
        AurenApi.code(site, "ABCDEF", "acc1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank 64 by 32 picture is enough, since the cape test only checks that a texture was
        // made from it and drawn, never its pixels.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        ((java.util.Map<String, byte[]>) site.state.get("auren.skins")).put(CAPE, png.toByteArray());
        Files.createDirectories(game.resolve("config"));
        // Written before Host.boot so the mod's first config read already has the site's base URL
        // and the token the site expects.
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + site.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        Host.boot(game, true);
        player = Host.join("Steve", 0);
        // The code ABCDEF was bound to acc1 above, so typing it links this player to that account
        // and its one character.
        Host.type(player, "/auren link ABCDEF");
        // Waits at most 250 ticks for the roster message. The loop does not fail by itself, so a
        // link that never completes shows up later as a failing test.
        for (int i = 0; i < 250 && Host.messages(player).stream().noneMatch(m -> m.contains("on your roster")); i++) tick();
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    /**
     * One server tick, then a 20 ms sleep, so work done off the tick, such as site requests and
     * picture fetches, has real time to finish. The 250-round wait loops therefore allow at least
     * five seconds.
     */
    static void tick() {
        Host.tick(1);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the calling test stops instead of carrying on
            // after a cut-short wait.
            throw new IllegalStateException(e);
        }
    }

    /** One frame; what it drew into the level's buffers, each vertex as "texture rrggbb". */
    static List<String> frame(GuiGraphics g) {
        // Collects one entry per vertex colour call, in draw order, from every buffer the frame
        // asks for.
        List<String> drawn = new ArrayList<>();
        Host.frame(g, type -> new VertexConsumer() {
            @Override
            public VertexConsumer m_85950_(float r, float gr, float b, float a) {
                // Each channel is scaled by 255, rounded and written as two lowercase hex digits,
                // and alpha is dropped. White 1, 1, 1 reads "ffffff", and a tint of 0x3C8F6A comes
                // back as "3c8f6a" because 60/255 times 255 rounds to 60 again.
                drawn.add(type.texture() + " " + String.format("%02x%02x%02x", Math.round(r * 255), Math.round(gr * 255), Math.round(b * 255)));
                // Returns itself so chained vertex calls keep landing in the same recorder.
                return this;
            }
        });
        return drawn;
    }

    static EditBox box(String label) {
        for (AbstractWidget w : mc.f_91080_.widgets) {
            // Compares the box's message with the translation of the key, so callers pass
            // translation keys, not display text. The first match in widget order wins.
            if (w instanceof EditBox b && b.m_6035_().getString().equals(net.minecraft.network.chat.Component.m_237115_(label).getString())) return b;
        }
        // Fails at once, naming the open screen, rather than returning null. Callers that must
        // wait for a box poll before calling.
        throw new AssertionError("no " + label + " box on " + mc.f_91080_);
    }

    static AbstractButton button(String label) {
        for (AbstractWidget w : mc.f_91080_.widgets) {
            // Labels are compared as given, untranslated, and the first matching button in widget
            // order is returned. A label used twice reaches only the earlier button.
            if (w instanceof AbstractButton b && b.m_6035_().getString().equals(label)) return b;
        }
        throw new AssertionError("no " + label + " button on " + mc.f_91080_);
    }

    @Test
    @Order(5)
    void theSelectScreensCensusButtonOpensTheCensus() {
        // The command opens the select screen within the same call, so it is asserted with no
        // wait. The census screen opens only once the server answers the button's request, so that
        // one is polled.
        Host.type(player, "/auren");
        assertInstanceOf(CharacterSelectScreen.class, mc.f_91080_);
        button("New character").m_5691_();
        for (int i = 0; i < 250 && !(mc.f_91080_ instanceof CensusScreen); i++) tick();
        assertInstanceOf(CensusScreen.class, mc.f_91080_);
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void aSkinPictureIsFetchedByHashOnceAndKeptAsATexture() throws Exception {
        // Stores a second blank picture under its own hash, apart from the house cape, so this
        // fetch is counted alone.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        String hash = "0123456789abcdef0123456789abcdef";
        ((java.util.Map<String, byte[]>) site.state.get("auren.skins")).put(hash, png.toByteArray());
        String url = site.base() + "/api/skins/hash/" + hash + ".png";
        // The first ask finds nothing yet and returns null.
        assertEquals(null, ClientSkins.picture(url, hash));
        // ClientSkins.tick is driven directly, with a 20 ms pause between rounds, until the
        // picture is ready or 250 rounds pass.
        for (int i = 0; i < 250 && ClientSkins.picture(url, hash) == null; i++) {
            ClientSkins.tick();
            Thread.sleep(20);
        }
        assertEquals(true, ClientSkins.picture(url, hash) != null);
        // All the repeated asks above were made while the fetch was pending, yet the site saw a
        // single request. So a hash is fetched once and then served from the kept texture.
        assertEquals(1, site.requestsTo("/api/skins/hash/" + hash).size());
    }

    @Test
    @Order(1)
    void theGatesCodePromptOpensTheCodeScreen() {
        // The reason uses the auren.gate.code key with an empty first argument, the code and the
        // link. Setting this screen must leave the gate's code screen open in its place.
        mc.m_91152_(new DisconnectedScreen(null, Component.m_237115_("disconnect.lost"),
                Component.m_264642_("auren.gate.code", "", "K7P2QX", "https://site/link")));
        assertInstanceOf(GateCodeScreen.class, mc.f_91080_);
        GuiGraphics g = new GuiGraphics();
        // Drawing once into a fresh GuiGraphics gathers the screen's text, so the instruction
        // sentence built from the link can be checked.
        mc.f_91080_.m_88315_(g, 0, 0, 0);
        assertTrue(g.text.contains("Type this code at https://site/link within five minutes. It works once."), g.text.toString());
        button("Copy code").m_5691_();
        // Copying must leave exactly the code, not the link or the sentence.
        assertEquals("K7P2QX", mc.f_91068_.m_90876_());
        // Closes the screen so it does not stand in front of the tests that follow.
        mc.m_91152_(null);
    }

    @Test
    @Order(3)
    void theHudMarksTheFolkCalendarsDay() {
        // Today's day is read from the same overworld calendar, so the expected mark matches
        // whatever day the host is on. It reads as the month name, the day, a comma and the
        // season.
        FolkCalendar.Day day = FolkCalendar.today(Host.server().m_129783_());
        GuiGraphics g = new GuiGraphics();
        frame(g);
        assertTrue(g.text.contains(day.month().name() + " " + day.day() + ", " + day.season()), g.text.toString());
    }

    @Test
    @Order(6)
    void theCensusIsFilledInAndEntered() {
        // Reopens the census from the command, not from the screen of order 5, and waits for it.
        Host.type(player, "/auren census");
        for (int i = 0; i < 250 && !(mc.f_91080_ instanceof CensusScreen); i++) tick();
        // Picks the town, then the race, each followed by Next. The labels must match the choices
        // the site offers.
        button("Wicham").m_5691_();
        button("Next").m_5691_();
        button("Elf").m_5691_();
        button("Next").m_5691_();
        box("screen.auren.census.field.name").m_94144_("Eadric");
        box("screen.auren.census.field.house").m_94144_("Ash");
        // Once the name has settled the screen asks the Scholar about the house; a new one wants a colour.
        String colour = net.minecraft.network.chat.Component.m_237115_("screen.auren.census.field.colour").getString();
        for (int i = 0; i < 250 && mc.f_91080_.widgets.stream().noneMatch(w -> w.m_6035_().getString().equals(colour)); i++) tick();
        box("screen.auren.census.field.colour").m_94144_("#3C6E3C");
        // Four Next presses walk the remaining pages to the one with Enter. A change in the page
        // count breaks this count.
        for (int i = 0; i < 4; i++) button("Next").m_5691_();
        button("Enter").m_5691_();
        // Waits for the POST itself, since the same path may also have been asked with other
        // methods.
        for (int i = 0; i < 250 && site.requestsTo("/api/mc/census").stream().noneMatch(r -> r.method().equals("POST")); i++) tick();
        // Fifty more ticks give the site's answer time to come back and the screen time to show
        // the take-up button clicked below.
        for (int i = 0; i < 50; i++) tick();
        JsonObject entered = site.requestsTo("/api/mc/census").stream().filter(r -> r.method().equals("POST")).findFirst().orElseThrow().json();
        // The four fields are joined so one failure shows them all. The race goes out in lower
        // case as "elf", though its button reads "Elf".
        assertEquals("Eadric elf Ash Wicham", String.join(" ", entered.get("name").getAsString(), entered.get("race").getAsString(),
                entered.get("house").getAsString(), entered.get("town").getAsString()));
        button("Take up this character").m_5691_();
        assertInstanceOf(CharacterSelectScreen.class, mc.f_91080_);
        mc.m_91152_(null);
    }

    @Test
    @Order(7)
    void theLookScreenOpensOnTakingUpAFirstCharacterAndEntersTheLook() {
        // Clears any screen first, so the wait below can only end on the look screen.
        mc.m_91152_(null);
        Host.type(player, "/auren switch Wulf");
        for (int i = 0; i < 250 && !(mc.f_91080_ instanceof LookScreen); i++) tick();
        assertInstanceOf(LookScreen.class, mc.f_91080_);
        // The third row is the face: one step on from the first.
        ((AbstractButton) mc.f_91080_.widgets.stream().filter(w -> w.m_6035_().getString().equals("›")).skip(2).findFirst().orElseThrow()).m_5691_();
        // Entering the look posts it to the site and closes the screen, so the current screen is
        // null afterwards.
        button("Enter").m_5691_();
        for (int i = 0; i < 250 && site.requestsTo("/api/mc/look").isEmpty(); i++) tick();
        JsonObject look = site.requestsTo("/api/mc/look").get(0).json();
        // "wulf 1" means the look went to the character switched to, with the face one step on
        // from the first.
        assertEquals("wulf 1", look.get("character_id").getAsString() + " " + look.get("face").getAsInt());
        assertEquals(null, mc.f_91080_);
    }

    @Test
    @Order(8)
    void aWornCloakIsDrawnInItsHouseCapeOrInWoolOfItsColour() throws Exception {
        // Wulf of Oak (taken up above) has a house cape: the server names it to the client, which fetches it.
        String url = site.base() + "/api/skins/hash/" + CAPE + ".png";
        // Polls up to 250 ticks until the client holds the cape's picture.
        for (int i = 0; i < 250 && ClientSkins.picture(url, CAPE) == null; i++) tick();
        ResourceLocation cape = ClientSkins.picture(url, CAPE);
        assertTrue(cape != null, "the cape picture arrives");

        LocalPlayer me = mc.f_91074_;
        mc.f_91073_.m_104627_(me.m_19879_(), me);
        // A third-person camera makes the frame draw the local player's own body and cloak. First
        // person is restored at the end.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        Worn.set(me, Worn.CLOAK, new ItemStack(WedeRegistry.CYNN_CLOAK.get()));
        // This cloak, worn by a character whose house has a cape, draws with the cape's texture,
        // untinted white.
        assertTrue(frame(new GuiGraphics()).contains(cape + " ffffff"));

        ItemStack wool = new ItemStack(CensusItems.UNDYED_CLOAK.get());
        // The undyed cloak carries its colour as an int under Garments.DYE. The expected vertex
        // colour 3c8f6a is that int written as hex.
        wool.m_41784_().m_128405_(Garments.DYE, 0x3C8F6A);
        Worn.set(me, Worn.CLOAK, wool);
        // Also put in the first hotbar slot, so the GUI draws it and records its tint, which must
        // equal the same colour.
        me.m_150109_().f_35974_.set(0, wool);
        GuiGraphics g = new GuiGraphics();
        List<String> drawn = frame(g);
        assertTrue(drawn.contains("minecraft:textures/block/white_wool.png 3c8f6a"), drawn.toString());
        assertEquals(0x3C8F6A, g.tints.get(wool));
        // The player is discarded from the client level and first person is restored, so later
        // frames do not draw it.
        mc.f_91073_.m_171642_(me.m_19879_(), Entity.RemovalReason.DISCARDED);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    }

    @Test
    @Order(4)
    void aSoldierIsDrawnInTheDefaultSkinOfItsId() {
        // A soldier is built from its type alone with no skin set, so its look must come from its
        // UUID.
        Soldier soldier = AurenMod.SOLDIER.get().m_20615_(mc.f_91073_);
        // Placed under id -7, which the removal below uses again.
        mc.f_91073_.m_104627_(-7, soldier);
        List<String> drawn = frame(new GuiGraphics());
        // Removed before the assertion, so a failure does not leave it drawn in later frames.
        mc.f_91073_.m_171642_(-7, Entity.RemovalReason.DISCARDED);
        // The expected texture is the one DefaultPlayerSkin picks for this soldier's UUID, drawn
        // untinted.
        assertTrue(drawn.contains(DefaultPlayerSkin.m_118627_(soldier.m_20148_()) + " ffffff"), drawn.toString());
    }

    @Test
    @Order(9)
    void theKinScreenOpensAndItsRefreshAsksTheSiteAgain() {
        mc.m_91152_(null);
        Host.type(player, "/auren kin");
        for (int i = 0; i < 250 && !(mc.f_91080_ instanceof KinScreen); i++) tick();
        assertInstanceOf(KinScreen.class, mc.f_91080_);
        // Counts the kin requests made so far, so the refresh is seen as exactly one more.
        int asked = site.requestsTo("/api/mc/kin").size();
        button("Refresh").m_5691_();
        for (int i = 0; i < 250 && site.requestsTo("/api/mc/kin").size() == asked; i++) tick();
        assertEquals(asked + 1, site.requestsTo("/api/mc/kin").size());
        // Twenty-five more ticks let the refreshed answer land before Close, which must leave no
        // screen open.
        for (int i = 0; i < 25; i++) tick();
        button("Close").m_5691_();
        assertEquals(null, mc.f_91080_);
    }

    @Test
    @Order(10)
    void thePageScreensJournalTabWritesAnEntryAndShowsIt() {
        mc.m_91152_(null);
        Host.type(player, "/auren sheet");
        for (int i = 0; i < 250 && !(mc.f_91080_ instanceof PageScreen); i++) tick();
        // The Write button appears only after the journal tab has loaded, so the wait is for that
        // button.
        button("Journal").m_5691_();
        for (int i = 0; i < 250 && mc.f_91080_.widgets.stream().noneMatch(w -> w.m_6035_().getString().equals("Write")); i++) tick();
        ((MultiLineEditBox) mc.f_91080_.widgets.stream().filter(w -> w instanceof MultiLineEditBox).findFirst().orElseThrow())
                .m_240159_("Walked the Downs at dawn.");
        button("Write").m_5691_();
        GuiGraphics g = new GuiGraphics();
        // Redraws each round into a new GuiGraphics, so text from an earlier frame cannot satisfy
        // the check. The entry may take several ticks to show.
        for (int i = 0; i < 250 && !g.text.contains("Walked the Downs at dawn."); i++) {
            tick();
            g = new GuiGraphics();
            mc.f_91080_.m_88315_(g, 0, 0, 0);
        }
        assertTrue(g.text.contains("Walked the Downs at dawn."), g.text.toString());
        mc.m_91152_(null);
    }
}
