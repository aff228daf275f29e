/*
 * Holds one entrant's census answers as one string per field in FIELDS and cuts each value on set.
 * It sends them across the network field by field in FIELDS order, or turns them into an
 * ApiModels.CensusRequest. Because encode and decode walk the same insertion-ordered map, both
 * sides must share FIELDS exactly; adding or reordering a field changes the wire format.
 */
package xyz.fennerix.auren.census;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

import xyz.fennerix.auren.net.ApiModels;

/**
 * The census sheet one entrant is filling in. Every field is capped at its maximum length; longer values are cut.
 */
public final class CensusDraft {

    /** Field name to maximum length; also bounds each field's length on the wire. */
    public static final Map<String, Integer> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("town", 60);
        FIELDS.put("race", 24);
        FIELDS.put("name", 100);
        FIELDS.put("house", 60);
        FIELDS.put("colour", 7);
        FIELDS.put("craft", 80);
        FIELDS.put("age", 3);
        FIELDS.put("heightCm", 3);
        FIELDS.put("build", 60);
        FIELDS.put("bearing", 60);
        FIELDS.put("hair", 80);
        FIELDS.put("eyes", 60);
        FIELDS.put("complexion", 60);
        FIELDS.put("voice", 120);
        FIELDS.put("marks", 240);
        FIELDS.put("born", 120);
        FIELDS.put("tongue", 120);
        FIELDS.put("account", 4000);
        FIELDS.put("weave", 1);
        FIELDS.put("second", 7);
        FIELDS.put("outfit", 12);
        FIELDS.put("cut", 1);
    }

    private final Map<String, String> values = new LinkedHashMap<>();

    public CensusDraft() {
        // Every known field starts as an empty string, so get never returns null for a field in
        // FIELDS.
        for (var f : FIELDS.keySet()) values.put(f, "");
    }

    public String get(String field) {
        // A field not in FIELDS reads as an empty string instead of throwing, unlike set.
        return values.getOrDefault(field, "");
    }

    public void set(String field, String value) {
        var max = FIELDS.get(field);
        if (max == null) throw new IllegalArgumentException(field);
        var v = value == null ? "" : value;
        // Null becomes an empty string, and longer values are cut to the first max chars. For
        // example, colour (max 7) given "#12345678" stores "#123456".
        values.put(field, v.length() > max ? v.substring(0, max) : v);
    }

    // --- wire ---

    public void encode(FriendlyByteBuf buf) {
        // Each field is written with a limit of four times its max; for example, account at 4000
        // passes 16000.
        for (var f : FIELDS.entrySet()) buf.m_130072_(get(f.getKey()), f.getValue() * 4);
    }

    public static CensusDraft decode(FriendlyByteBuf buf) {
        var d = new CensusDraft();
        // Each value read goes through set, so anything over a field's max is cut again even when
        // the wire limit let it through.
        for (var f : FIELDS.entrySet()) d.set(f.getKey(), buf.m_130136_(f.getValue() * 4));
        return d;
    }

    /** The census request for the given player, built from this sheet. */
    public ApiModels.CensusRequest toRequest(String mcUuid) {
        var r = new ApiModels.CensusRequest(mcUuid);
        r.town = get("town");
        r.race = get("race");
        r.name = get("name");
        r.house = get("house");
        r.colour = get("colour");
        r.craft = get("craft");
        r.age = get("age");
        r.heightCm = get("heightCm");
        r.build = get("build");
        r.bearing = get("bearing");
        r.hair = get("hair");
        r.eyes = get("eyes");
        r.complexion = get("complexion");
        r.voice = get("voice");
        r.marks = get("marks");
        r.born = get("born");
        r.tongue = get("tongue");
        r.account = get("account");
        r.weave = get("weave");
        r.second = get("second");
        r.outfit = get("outfit");
        r.cut = get("cut");
        return r;
    }
}
