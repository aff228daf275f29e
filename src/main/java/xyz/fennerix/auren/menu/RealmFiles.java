/*
 * Keeps a directory of small files up to date for the menus, on one daemon thread. start writes an
 * empty card and the calendar's season at once, then waits for the config to load before
 * scheduling refresh at a fixed delay. Each refresh fetches the JSON feed and passes it, or null
 * on any failure, to write. write falls back to the calendar season, folds in what it can read of
 * the feed, and writes realm.json, the season flags, feed.flag and a missing card.json, each
 * through put.
 */
package xyz.fennerix.auren.menu;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.loading.FMLPaths;

import xyz.fennerix.auren.AurenMod;

/**
 * Writes the files the menus read: realm.json with the realm's season and bottom line, card.json
 * with the player's card, one flag per season so exactly one is present, and {@code feed.flag},
 * present when the numbers come from the feed rather than the calendar.
 */
public final class RealmFiles {

    private RealmFiles() {
    }

    private static final Gson GSON = new Gson();

    /**
     * Created once by start; a non-null timer means the schedule already exists.
     */
    private static ScheduledExecutorService timer;
    private static int waited;

    /** config/fancymenu/assets/auren/realm under the game directory. */
    public static Path dir() {
        return FMLPaths.GAMEDIR.get().resolve("config").resolve("fancymenu")
                .resolve("assets").resolve("auren").resolve("realm");
    }

    /** The last thing said, so the console says each one only once in a row. */
    private static String lastSaid = "";

    private static void say(String what) {
        // A repeated message is dropped until a different one is said, so a feed that stays down
        // logs once, not on every refresh.
        if (what.equals(lastSaid)) return;
        lastSaid = what;
        AurenMod.LOG.info("Auren menus: {}; the calendar's season stands.", what);
    }

    public static void start() {
        // A second call returns here, so there is only ever one refresh schedule.
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Auren-Menus");
            t.setDaemon(true);
            return t;
        });
        // The calendar first, before the feed is fetched: whatever happens next, the files hold a season.
        timer.execute(() -> safely(() -> { card("", "", "", "", ""); write(null); }));
        timer.schedule(RealmFiles::firstRefresh, 2, TimeUnit.SECONDS);
    }

    private static void firstRefresh() {
        try {
            // Read only to find out whether the config has loaded; refresh uses the value itself.
            MenusConfig.ENABLED.get();
        } catch (IllegalStateException notLoadedYet) {
            // The config has not loaded yet: retry every two seconds, up to 60 times.
            if (++waited < 60) timer.schedule(RealmFiles::firstRefresh, 2, TimeUnit.SECONDS);
            // After the last try nothing more is scheduled, so the files keep the calendar season
            // written by start.
            return;
        }
        // The interval is read once here; a later change to refreshSeconds does not alter this
        // schedule.
        int every = Math.max(60, readRefresh());
        // The first refresh runs five seconds after this, then each next one runs every seconds
        // after the previous one ends.
        timer.scheduleWithFixedDelay(() -> safely(RealmFiles::refresh), 5, every, TimeUnit.SECONDS);
    }

    private static int readRefresh() {
        try {
            return MenusConfig.REFRESH_SECONDS.get();
        } catch (IllegalStateException notLoadedYet) {
            return 300;
        }
    }

    /**
     * Every scheduled task runs through here because an exception escaping a
     * scheduleWithFixedDelay task would stop all its later runs.
     */
    private static void safely(IoRunnable task) {
        try {
            task.run();
        } catch (IOException | RuntimeException e) {
            AurenMod.LOG.debug("Auren menus: {}", e.toString());
        }
    }

    private static void refresh() throws IOException {
        if (!MenusConfig.ENABLED.get()) return;
        JsonObject feed = null;
        try {
            // A new client is built per refresh, with a 4-second connect timeout and a 6-second
            // request timeout, so one hung fetch cannot hold the thread for long.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(4))
                    .version(HttpClient.Version.HTTP_1_1)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(MenusConfig.FEED_URL.get()))
                    .timeout(Duration.ofSeconds(6))
                    .header("User-Agent", "auren-link/" + AurenMod.version() + " (menus)")
                    .GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 200) {
                // Malformed JSON throws a RuntimeException, which the catch below reports as
                // unreachable.
                feed = GSON.fromJson(response.body(), JsonObject.class);
            } else {
                say("the realm's feed answered " + response.statusCode());
            }
        } catch (IOException | InterruptedException | RuntimeException unreachable) {
            feed = null;
            say("the realm's feed could not be reached (" + unreachable + ")");
        }
        // A reply whose shape we do not know degrades like no reply at all.
        try {
            // write reads feed fields with getAsX and get calls, which throw on a missing or
            // mistyped field; the calendar-only write then replaces the result. An IOException
            // from either write goes up to safely.
            write(feed);
        } catch (RuntimeException misshapen) {
            say("the realm's feed could not be read (" + misshapen + ")");
            write(null);
        }
    }

    /**
     * Writes realm.json and flips the season flags. A null feed writes the calendar's season and
     * clears feed.flag.
     */
    static void write(JsonObject feed) throws IOException {
        long epoch;
        try {
            epoch = MenusConfig.SUMMER_EPOCH.get();
        } catch (IllegalStateException notLoadedYet) {
            epoch = 1_791_676_800L;
        }
        // The calendar season comes first and stands unless the feed's season name is one of
        // ORDER; a feed season of "monsoon" keeps the calendar's.
        Seasons.Season season = Seasons.byCalendar(System.currentTimeMillis() / 1000, epoch);
        String players = "";
        String version = packVersion();
        String notice = "";
        String crown = "";
        String chronicle = "";
        boolean reached = false;

        // Players, version, notice, chronicle and crown are read only when the feed has a season
        // object, so a feed without one gives the calendar line alone.
        if (feed != null && feed.has("season") && feed.get("season").isJsonObject()) {
            JsonObject s = feed.getAsJsonObject("season");
            String name = s.has("name") ? s.get("name").getAsString() : "";
            if (Arrays.asList(Seasons.ORDER).contains(name)) {
                season = new Seasons.Season(name, s.get("day").getAsInt(), s.get("days").getAsInt());
                reached = true;
            }
            if (feed.has("players") && feed.get("players").isJsonObject()) {
                players = feed.getAsJsonObject("players").get("online").getAsInt() + " in the realm";
            }
            // The local pack version file wins; the feed's version is used only when that file is
            // absent or blank.
            if (feed.has("pack") && feed.getAsJsonObject("pack").has("version")
                    && !feed.getAsJsonObject("pack").get("version").isJsonNull() && version.isEmpty()) {
                version = feed.getAsJsonObject("pack").get("version").getAsString();
            }
            if (feed.has("notice") && !feed.get("notice").isJsonNull()) {
                notice = feed.get("notice").getAsString();
            }
            if (feed.has("chronicle") && feed.get("chronicle").isJsonObject()) {
                chronicle = "The Chronicle: " + feed.getAsJsonObject("chronicle").get("title").getAsString();
            }
            if (feed.has("crown") && feed.get("crown").isJsonObject()) {
                JsonObject c = feed.getAsJsonObject("crown");
                // Whole days, rounded down and never below 0: 90000 seconds gives "in 1 day",
                // 200000 gives "in 2 days", and anything under 86400 or already past gives
                // "today".
                long days = Math.max(0, c.get("in_seconds").getAsLong() / 86400);
                crown = c.get("event").getAsString() + " · "
                        + (days == 0 ? "today" : "in " + days + (days == 1 ? " day" : " days"));
            }
        }

        // Example: winter on day 3 of 7, with 12 online and no version, gives "Winter · day 3 of 7
        // · 12 in the realm".
        StringBuilder line = new StringBuilder(Seasons.title(season.name()))
                .append(" · day ").append(season.day()).append(" of ").append(season.days());
        if (!players.isEmpty()) line.append(" · ").append(players);
        if (!version.isEmpty()) line.append(" · ").append(version);

        JsonObject out = new JsonObject();
        out.addProperty("line", line.toString());
        out.addProperty("season", season.name());
        out.addProperty("season_title", Seasons.title(season.name()));
        out.addProperty("day", season.day());
        out.addProperty("days", season.days());
        out.addProperty("players", players);
        out.addProperty("version", version);
        out.addProperty("crown", crown);
        out.addProperty("notice", notice);
        out.addProperty("chronicle", chronicle);
        out.addProperty("lore", lore());
        out.addProperty("source", reached ? "feed" : "calendar");

        Path dir = dir();
        Files.createDirectories(dir.resolve("season"));
        put(dir.resolve("realm.json"), GSON.toJson(out));

        // Exactly one season flag. A flag that already stands for the current season is left alone.
        for (String name : Seasons.ORDER) {
            Path flag = dir.resolve("season").resolve(name + ".flag");
            if (name.equals(season.name())) {
                if (!Files.exists(flag)) Files.writeString(flag, name);
            } else {
                Files.deleteIfExists(flag);
            }
        }
        Path feedFlag = dir.resolve("feed.flag");
        if (reached) {
            if (!Files.exists(feedFlag)) Files.writeString(feedFlag, "1");
        } else {
            Files.deleteIfExists(feedFlag);
        }
        // An empty card when none has been written yet.
        if (!Files.exists(dir.resolve("card.json"))) card("", "", "", "", "");
    }

    /**
     * Writes card.json and card.flag for the given character; an empty name clears the card.
     */
    public static void card(String name, String house, String burh, String blood, String standing) {
        JsonObject out = new JsonObject();
        out.addProperty("name", name);
        out.addProperty("house", house);
        out.addProperty("burh", burh);
        out.addProperty("blood", blood);
        out.addProperty("standing", standing);
        // house_line is empty without a name, "Of no House yet" with a name but no house, and
        // otherwise "House " plus the house.
        out.addProperty("house_line", name.isEmpty() ? "" : house.isEmpty() ? "Of no House yet" : "House " + house);
        out.addProperty("burh_line", burh.isEmpty() ? "" : "of " + burh);
        out.addProperty("blood_line", blood.isEmpty() ? "" : "The blood is " + blood);
        out.addProperty("present", !name.isEmpty());
        try {
            Files.createDirectories(dir());
            put(dir().resolve("card.json"), GSON.toJson(out));
            // The flag and the card are written and cleared together.
            Path flag = dir().resolve("card.flag");
            if (name.isEmpty()) Files.deleteIfExists(flag);
            else if (!Files.exists(flag)) Files.writeString(flag, "1");
        } catch (IOException e) {
            AurenMod.LOG.debug("Auren menus: the card could not be written: {}", e.toString());
        }
    }

    /**
     * Cached for the session once lore has chosen; a change to lore.txt is not seen until a
     * restart.
     */
    private static String loreLine;

    /** One line from the staff's config/auren/lore.txt, chosen once per session. */
    private static String lore() {
        if (loreLine != null) return loreLine;
        String chosen = "The line runs under the fells, and the fells remember.";
        try {
            Path f = FMLPaths.GAMEDIR.get().resolve("config").resolve("auren").resolve("lore.txt");
            if (Files.exists(f)) {
                // Blank lines and lines starting with # are skipped. If none remain, or the file
                // is missing or unreadable, the built-in line is used.
                List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8).stream()
                        .map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
                if (!lines.isEmpty()) chosen = lines.get(new Random().nextInt(lines.size()));
            }
        } catch (IOException | RuntimeException ignored) {
        }
        loreLine = chosen;
        return chosen;
    }

    /**
     * Read again on every write; a missing or unreadable file gives an empty version.
     */
    private static String packVersion() {
        try {
            Path f = FMLPaths.GAMEDIR.get().resolve("config").resolve("auren-pack-version.txt");
            return Files.exists(f) ? Files.readString(f).strip() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static void put(Path file, String text) throws IOException {
        // Writing to a .tmp sibling and then moving it over the target means a reader sees either
        // the old file or the whole new one. Where an atomic move is not supported, the move
        // throws and the old file stays.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @FunctionalInterface
    private interface IoRunnable {
        void run() throws IOException;
    }
}
