/*
 * The files the menus read (config/fancymenu/assets/auren/realm), written in a client run from the realm
 * feed that the web-app stand-in serves: realm.json, the one season flag, feed.flag and the empty card.
 */
package xyz.fennerix.auren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webapp.AurenApi;
import webapp.WebApp;

/**
 * There is one test and no ordering. The fetch and the file writing happen during boot, driven by
 * the host.
 */
class AurenMenusTest {
    @TempDir
    static Path game;
    static WebApp site;

    @BeforeAll
    static void boot() throws Exception {
        site = WebApp.start();
        // The realm object is edited in place before boot, so the first feed the host fetches
        // already carries the season and the notice.
        JsonObject realm = AurenApi.root(site).getAsJsonObject("realm");
        realm.add("season", JsonParser.parseString("{\"name\": \"autumn\", \"day\": 3, \"days\": 7}"));
        realm.addProperty("notice", "The fair is on.");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/auren-menus.toml"), "[menus]\nfeedUrl = \"" + site.base() + "/api/realm\"\n");
        // This is booted with true, unlike the server tests, which pass false.
        Host.boot(game, true);
    }

    @AfterAll
    static void stop() {
        Host.stop();
        site.stop();
    }

    @Test
    void theMenusFilesFollowTheRealmFeed() throws Exception {
        Path dir = game.resolve("config/fancymenu/assets/auren/realm");
        // The first fetch runs about seven seconds after the start.
        for (int i = 0; i < 300 && !Files.exists(dir.resolve("feed.flag")); i++) Thread.sleep(50);
        JsonObject out = JsonParser.parseString(Files.readString(dir.resolve("realm.json"))).getAsJsonObject();
        // A source of "feed" shows the file was built from the fetched feed.
        assertEquals("feed", out.get("source").getAsString());
        assertEquals("The fair is on.", out.get("notice").getAsString());
        try (var flags = Files.list(dir.resolve("season"))) {
            // Only one flag is present, named after the season name autumn.
            assertEquals(List.of("autumn.flag"), flags.map(f -> f.getFileName().toString()).toList());
        }
        assertTrue(Files.exists(dir.resolve("card.json")));
    }
}
