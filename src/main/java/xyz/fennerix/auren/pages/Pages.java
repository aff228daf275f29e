/*
 * Fetches a player's in-game pages from the web API and sends them to that player's screen. It
 * also writes the screen's actions back to the API and keeps every player's calendar date current.
 * Each request captures the player's UUID and the server, then handles the reply through
 * AurenServer.onServerThread, where the player is looked up again and the reply dropped if they
 * have gone. The character sheet is filled in on the server from optional addons, which are found
 * by reflection on first use. Replies from the screen enter through onPacket and end in open or
 * act, and act always reopens a page afterwards.
 */
package xyz.fennerix.auren.pages;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.auren.AurenServer;
import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.net.ApiResult;
import xyz.fennerix.auren.net.AurenHttp;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CPagePacket;
import xyz.fennerix.auren.world.FolkCalendar;

/**
 * The pages a player reads in-game: each is asked of the web API and sent to the
 * player's screen. The character sheet gets the game's own numbers, the skills and
 * the health, added on the server before it is sent.
 */
public final class Pages {
    private Pages() {}

    /**
     * Shared parser for the screen's replies; outgoing pages are sent with JsonObject.toString
     * instead.
     */
    static final Gson GSON = new Gson();

    /** The pages a player may open; anything else is refused. */
    public static final List<String> PAGES = List.of("sheet", "house", "letters", "journal");

    /**
     * Sends to this one player only, with the JSON carried as a string and labelled by kind so the
     * screen knows which page it is.
     */
    static void send(ServerPlayer p, String kind, JsonObject json) {
        AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new S2CPagePacket(kind, json.toString()));
    }

    /**
     * A one-line message under the kind "note", used both for confirmations and for failures.
     */
    static void note(ServerPlayer p, String line) {
        JsonObject o = new JsonObject();
        o.addProperty("line", line);
        send(p, "note", o);
    }

    /** Ask the API for a page and send it back, the sheet with its game-side numbers added. */
    public static int open(ServerPlayer p, String page) {
        String character = AurenApi.characterId(p);
        // Returns 0 when refused and 1 once the request is sent, so 1 says nothing about whether
        // the API answered.
        if (character == null || !PAGES.contains(page)) {
            return 0;
        }
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("action", page);
        b.put("mc_uuid", p.m_20148_().toString());
        b.put("character_id", character);
        // The server and UUID are captured now because the callback runs later, when this player
        // object may be stale.
        MinecraftServer server = p.f_8924_;
        UUID id = p.m_20148_();
        AurenHttp.post("/api/mc/pages", b).thenAccept(r -> AurenServer.onServerThread(server, () -> {
            // A player who logged out meanwhile is simply skipped and gets no reply.
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online == null) {
                return;
            }
            if (r instanceof ApiResult.Ok<JsonObject> ok) {
                JsonObject body = ok.body();
                if (page.equals("sheet")) {
                    // Adds the game-side fields to the body in place, before it is sent.
                    addGameSide(online, body);
                }
                send(online, page, body);
            } else {
                note(online, "The record is not to be had just now.");
            }
        }));
        return 1;
    }

    /** A reply from the screen: an action to write through to the API. */
    public static void onPacket(ServerPlayer p, String kind, String json) {
        JsonObject in;
        try {
            in = GSON.fromJson(json, JsonObject.class);
        } catch (RuntimeException e) {
            // Malformed JSON from the screen is dropped without a reply, and so is a null parse
            // result.
            return;
        }
        if (in == null) {
            return;
        }
        switch (kind) {
            // A missing page becomes "", which open refuses because it is not in PAGES.
            case "open" -> open(p, in.has("page") ? in.get("page").getAsString() : "");
            // Each field is clipped by str, so str never hands null to Map.of. On success the
            // letters page is reopened after the note.
            case "send" -> act(p, "send", Map.of(
                    "to", str(in, "to", 80),
                    "subject", str(in, "subject", 120),
                    "body", str(in, "body", 4000)), "letters", "The letter is sent.");
            // A null done means no note is shown, only the letters page reopened.
            case "read" -> act(p, "read", Map.of("letter_id", str(in, "letter_id", 20)), "letters", null);
            case "write" -> act(p, "write", Map.of("body", str(in, "body", 8000)), "journal", "Written.");
            // Unknown kinds are ignored.
            default -> {}
        }
    }

    /**
     * Missing keys and non-primitive values, such as objects or arrays, become "". Longer strings
     * are cut to n characters, so a 100-character "to" keeps its first 80.
     */
    static String str(JsonObject o, String k, int n) {
        String s = o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
        return s.length() > n ? s.substring(0, n) : s;
    }

    /**
     * The caller's fields are copied first and the fixed keys put after them, so action, mc_uuid
     * and character_id always win over a same-named key in more. then names the page reopened on
     * success, and done is the note shown first, or null for none.
     */
    static void act(ServerPlayer p, String action, Map<String, Object> more, String then, String done) {
        String character = AurenApi.characterId(p);
        if (character == null) {
            return;
        }
        Map<String, Object> b = new LinkedHashMap<>(more);
        b.put("action", action);
        b.put("mc_uuid", p.m_20148_().toString());
        b.put("character_id", character);
        MinecraftServer server = p.f_8924_;
        UUID id = p.m_20148_();
        AurenHttp.post("/api/mc/pages", b).thenAccept(r -> AurenServer.onServerThread(server, () -> {
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online == null) {
                return;
            }
            if (r instanceof ApiResult.Ok) {
                if (done != null) {
                    note(online, done);
                }
                // Reopening fetches the page again, so the player sees the result of the action;
                // open's own checks still apply.
                open(online, then);
            } else {
                // Only a Refused result whose reason contains "nobody living" gets the specific
                // message; every other failure, or a null reason, gets the generic one.
                String why = r instanceof ApiResult.Refused<JsonObject> no && no.reason() != null
                        ? no.reason() : "";
                note(online, why.contains("nobody living")
                        ? "Nobody living answers to that name."
                        : "That could not be done.");
            }
        }));
    }

    /* ---- the sheet's own numbers, read on the server where they live ------------ */

    private static boolean looked;
    /**
     * Cached for the server's life; a null method means that addon's numbers are left out.
     */
    private static Method lafLevel;
    private static Method wundDowned;
    private static List<?> lafSkills;

    static void addGameSide(ServerPlayer p, JsonObject sheet) {
        // looked is set before the lookups, so a failed lookup is not retried on every sheet.
        if (!looked) {
            looked = true;
            // find an addon only when asked, by reflection so it stays optional
            try {
                if (ModList.get().isLoaded("auren_laf")) {
                    Class<?> c = Class.forName("xyz.fennerix.laf.Craeft");
                    lafLevel = c.getMethod("level", ServerPlayer.class, String.class);
                    lafSkills = (List<?>) c.getField("SKILLS").get(null);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // Clearing lafLevel alone is enough, because the skills loop checks only lafLevel
                // before using lafSkills.
                lafLevel = null;
            }
            try {
                if (ModList.get().isLoaded("auren_wund")) {
                    wundDowned = Class.forName("xyz.fennerix.wund.WundApi").getMethod("downed", UUID.class);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                wundDowned = null;
            }
        }
        JsonObject skills = new JsonObject();
        if (lafLevel != null) {
            // One property per skill, keyed by the skill's string form; a skill whose call fails
            // is left out and the others still go.
            for (Object s : lafSkills) {
                try {
                    skills.addProperty(String.valueOf(s), (Integer) lafLevel.invoke(null, p, s));
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        // skills is always present, and is an empty object when the addon is absent.
        sheet.add("skills", skills);
        // Math.round on a float gives an int, so a health of 19.6 is sent as 20.
        sheet.addProperty("health", Math.round(p.m_21223_()));
        sheet.addProperty("max_health", Math.round(p.m_21233_()));
        boolean down = false;
        try {
            // downed stays false when the addon is absent or its call fails.
            down = wundDowned != null && (Boolean) wundDowned.invoke(null, p.m_20148_());
        } catch (ReflectiveOperationException ignored) {
        }
        sheet.addProperty("downed", down);
    }

    /* ---- the date, out and on the minute -------------------------------------- */

    private static String lastDate = "";

    static JsonObject date(MinecraftServer server) {
        // When the calendar gives no day, the result is an empty object, which is still sent.
        FolkCalendar.Day d = FolkCalendar.today(server.m_129783_());
        JsonObject o = new JsonObject();
        if (d == null) {
            return o;
        }
        o.addProperty("month", d.month().name());
        o.addProperty("day", d.day());
        o.addProperty("season", d.season());
        o.addProperty("year", d.year());
        return o;
    }

    public static void onLogin(ServerPlayer p) {
        // Sends at once without touching lastDate, so a newcomer does not wait for the next
        // change.
        send(p, "date", date(p.f_8924_));
    }

    public static void tick(MinecraftServer server) {
        // The date is checked only when the server's counter is a multiple of 1200.
        if (server.m_129921_() % 1200 != 0) {
            return;
        }
        JsonObject d = date(server);
        String s = d.toString();
        // The serialized JSON is compared, so an unchanged date sends nothing; a changed one goes,
        // as the same object, to every player online.
        if (s.equals(lastDate)) {
            return;
        }
        lastDate = s;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            send(p, "date", d);
        }
    }
}
