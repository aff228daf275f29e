/*
 * Test helper of the small mods (dom, eard, elfhame, spraec, wund): the web-app stand-in and the start
 * with the config files a test writes, a player linked to a site account with an active character,
 * waiting on what the site answers, and what a typed line brings back.
 */
package xyz.fennerix.small;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;

import host.Host;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import webapp.AurenApi;
import webapp.WebApp;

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
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-common.toml"),
                "apiBaseUrl = \"" + site.base() + "\"\napiToken = \"" + AurenApi.TOKEN + "\"\n");
        for (int i = 0; i + 1 < files.length; i += 2) Files.writeString(game.resolve("config").resolve(files[i]), files[i + 1]);
        return Host.boot(game, client);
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

    /** Ticks (letting the site answer) until done holds; fails after five seconds. */
    public static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            if (done.getAsBoolean()) return;
            Host.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("never: " + what + " " + Host.server().m_6846_().m_11314_().stream().map(Host::messages).toList());
    }

    /** The messages a line typed by the player brings back. */
    public static String said(ServerPlayer p, String line) {
        int before = Host.messages(p).size();
        Host.type(p, line);
        List<String> all = Host.messages(p);
        return String.join("\n", all.subList(before, all.size()));
    }
}
