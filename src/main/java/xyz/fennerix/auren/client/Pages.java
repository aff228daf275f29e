/*
 * Receives page packets as a kind plus a JSON string and routes them. date sets the static date
 * fields, note sets the footer of an open PageScreen, known goes to ClientNames, and any other
 * kind is taken as a page key. A page refills an open PageScreen, opens a new one only when no
 * screen is up, and is dropped when another screen is showing.
 */
package xyz.fennerix.auren.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

/**
 * Client side of the page packets: opens or refills the page screen, passes on notes and known
 * names, and keeps the last date the server sent.
 */
public final class Pages {
    private Pages() {}

    private static final Gson GSON = new Gson();

    /** The last date the server sent, so whatever screen wants the day can reach it. */
    static String month = "", season = "";
    static int day;

    /** A page arrives: refill the page screen if it is open, or open it if no screen is. */
    public static void take(String kind, String json) {
        JsonObject o;
        try {
            // Malformed JSON drops the packet. A null result becomes an empty object, so the page
            // builders never receive null data.
            o = GSON.fromJson(json, JsonObject.class);
        } catch (RuntimeException e) {
            return;
        }
        if (o == null) {
            o = new JsonObject();
        }
        Minecraft mc = Minecraft.m_91087_();
        switch (kind) {
            case "date" -> {
                // Missing fields reset to empty or zero instead of keeping the previous date.
                month = o.has("month") ? o.get("month").getAsString() : "";
                season = o.has("season") ? o.get("season").getAsString() : "";
                day = o.has("day") ? o.get("day").getAsInt() : 0;
            }
            case "note" -> {
                if (mc.f_91080_ instanceof PageScreen p) {
                    p.note = o.has("line") ? o.get("line").getAsString() : "";
                }
            }
            case "known" -> ClientNames.known(o);
            default -> {
                if (mc.f_91080_ instanceof PageScreen p) {
                    p.take(kind, o);
                } else if (mc.f_91080_ == null) {
                    mc.m_91152_(new PageScreen(kind, o));
                }
            }
        }
    }

    static void clear() {
        Pages.month = Pages.season = "";
        Pages.day = 0;
    }
}
