/*
 * Test helper shared by the parts' tests: the web-app stand-in and the start with the config files a test
 * writes (or a client run without the site), a player linked to a site account with an active character
 * or simply playing one, waiting on what the site answers or on a message, and what a player is told.
 */
package xyz.fennerix.small;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import webapp.AurenApi;
import webapp.WebApp;
import xyz.fennerix.auren.character.AurenCharacterData;

public final class Boot {
    public static WebApp site;

    private Boot() {}

    /** Starts the site, writes auren's config and the given files (name, text, ...) under config/, starts the host. */
    public static MinecraftServer boot(Path game, String... files) throws Exception {
        return boot(game, false, files);
    }

    /** As boot, as a client run when client is set (its first player to join is the client's own). */
    public static MinecraftServer boot(Path game, boolean client, String... files) throws Exception {
        site = WebApp.start();
        write(game, "auren-common.toml", "apiBaseUrl = \"" + site.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        write(game, files);
        return Host.boot(game, client);
    }

    /** Writes the given files (name, text, ...) under config/, with the folders they stand in. */
    public static void write(Path game, String... files) throws IOException {
        for (int i = 0; i + 1 < files.length; i += 2) {
            Path file = game.resolve("config").resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
    }

    /** A client run without the site: the files under config/, the host started, and the client's own player Me playing c-me. */
    public static ServerPlayer me(Path game, String... files) throws Exception {
        write(game, files);
        Host.boot(game, true);
        ServerPlayer me = Host.join("Me", 0);
        play(me, "c-me", null);
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(me.m_284548_(), me.m_36316_());
        return me;
    }

    public static void stop() {
        Host.stop();
        site.stop();
    }

    /** A player whose site account holds one character (id, name), linked and switched to it. */
    public static ServerPlayer character(String player, int permission, String id, String name) throws Exception {
        JsonObject account = AurenApi.account(site, "acc-" + player, player);
        AurenApi.character(site, account, id, name, "Oak");
        String code = (player.toUpperCase().replace('I', 'J').replace('O', 'P') + "ZZZZZZ").substring(0, 6);
        AurenApi.code(site, code, "acc-" + player);
        ServerPlayer p = Host.join(player, permission);
        // The login's own roster check answers "not linked" first; a late answer would undo the link.
        await(() -> Host.messages(p).stream().anyMatch(m -> m.contains("link your Auren account")), "the login of " + player);
        Host.type(p, "/auren link " + code);
        await(() -> Host.messages(p).stream().anyMatch(m -> m.contains("Found ")), "the roster of " + player);
        Host.type(p, "/auren switch " + name);
        await(() -> id.equals(xyz.fennerix.auren.api.AurenApi.characterId(p)), player + " as " + name);
        return p;
    }

    /** The player plays the character (id, and name unless null), as a switch to it leaves it. */
    public static void play(ServerPlayer p, String id, String name) {
        CompoundTag identity = new CompoundTag();
        identity.m_128359_("id", id);
        if (name != null) identity.m_128359_("name", name);
        AurenCharacterData.get(Host.server()).setActive(p.m_20148_(), id, identity);
    }

    /** Ticks (letting the site answer) until done holds; fails after five seconds. */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            if (done.getAsBoolean()) return;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("never: " + what + " " + Host.server().m_6846_().m_11314_().stream().map(Host::messages).toList());
    }

    /** Ticks until a message the player was sent matches, or fails after five seconds. */
    public static String await(ServerPlayer p, Predicate<String> wanted) throws InterruptedException {
        return await(p, 0, wanted);
    }

    /** As await, for the messages after the first `from`. */
    public static String await(ServerPlayer p, int from, Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            List<String> all = Host.messages(p);
            for (String m : all.subList(Math.min(from, all.size()), all.size())) if (wanted.test(m)) return m;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("no such message in " + Host.messages(p));
    }

    /** Ticks (10 ms apart) until done holds; fails after that many ticks. */
    public static void until(int ticks, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            Host.tick(1);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        until(400, done);
    }

    /** The messages a line typed by the player brings back. */
    public static String said(ServerPlayer p, String line) {
        int before = Host.messages(p).size();
        Host.type(p, line);
        List<String> all = Host.messages(p);
        return String.join("\n", all.subList(before, all.size()));
    }

    /** The last message the player was sent. */
    public static String last(ServerPlayer p) {
        List<String> m = Host.messages(p);
        return m.get(m.size() - 1);
    }

    /** The player right-clicks the block. */
    public static void use(ServerPlayer p, BlockPos at) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, at,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)));
    }
}
