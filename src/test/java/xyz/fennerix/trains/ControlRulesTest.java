/*
 * The rules the railway jobs rest on: a remote command's checks, the answer's signature, and the
 * freight job's item moves between inventories.
 */
package xyz.fennerix.trains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

class ControlRulesTest {
    /**
     * A 32-character key that these tests use only to sign answers and check them.
     */
    static final String KEY = "k".repeat(32);

    /**
     * Builds a command that parses as it stands, with random ids and a 64-character expected
     * revision, so each failing case below changes just one thing; schedule is added only when one
     * is given.
     */
    static JsonObject command(String action, String schedule, long expires) {
        JsonObject o = new JsonObject();
        o.addProperty("id", UUID.randomUUID().toString());
        o.addProperty("train", UUID.randomUUID().toString());
        o.addProperty("expected", "a".repeat(64));
        o.addProperty("action", action);
        o.addProperty("dryRun", true);
        o.addProperty("expires", expires);
        if (schedule != null) o.addProperty("schedule", schedule);
        return o;
    }

    @Test
    void commandsAreCheckedBeforeAnythingRuns() {
        long now = 1_000_000;
        assertEquals("pause", ControlProtocol.parse(command("pause", null, now + 1), now).action());
        // Brackets inside a JSON string don't count as structure, and an expiry exactly 120000 ms
        // ahead is still accepted.
        assertEquals("{\"a]\":[1]}", ControlProtocol.parse(command("route", "{\"a]\":[1]}", now + 120_000), now).schedule());
        JsonObject extra = command("pause", null, now + 1);
        extra.addProperty("force", true);
        // Refused: an unknown field, an expiry not after now, an expiry 120001 ms ahead, an
        // unknown action, a schedule on pause, a blank dispatch schedule, broken JSON, and arrays
        // nested 65 deep.
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(extra, now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("pause", null, now), now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("pause", null, now + 120_001), now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("derail", null, now + 1), now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("pause", "{}", now + 1), now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("dispatch", " ", now + 1), now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("route", "{\"a\":[1}", now + 1), now));
        assertThrows(IllegalArgumentException.class, () -> ControlProtocol.parse(command("route", "[".repeat(65) + "]".repeat(65), now + 1), now));
    }

    @Test
    void answersCountOnlyWithTheirOwnSignature() {
        // The signature covers the nonce and the body joined by a newline, so a different nonce,
        // body or key, a change of letter case in the signature, or no signature at all makes the
        // check fail.
        String sig = ControlProtocol.mac(KEY, "nonce-1\n{\"parcels\":{}}");
        assertTrue(ControlProtocol.authentic(KEY, "nonce-1", "{\"parcels\":{}}", sig));
        assertFalse(ControlProtocol.authentic(KEY, "nonce-2", "{\"parcels\":{}}", sig));
        assertFalse(ControlProtocol.authentic(KEY, "nonce-1", "{\"command\":{}}", sig));
        assertFalse(ControlProtocol.authentic("x".repeat(32), "nonce-1", "{\"parcels\":{}}", sig));
        assertFalse(ControlProtocol.authentic(KEY, "nonce-1", "{\"parcels\":{}}", sig.toUpperCase()));
        assertFalse(ControlProtocol.authentic(KEY, "nonce-1", "{\"parcels\":{}}", null));
    }

    @Test
    void freightMovesOnlyWhatTheTargetTakesAndLeavesParcels() {
        ItemStackHandler from = new ItemStackHandler(3), to = new ItemStackHandler(1);
        from.setStackInSlot(0, new ItemStack(Items.f_42398_, 40));
        from.setStackInSlot(1, new ItemStack(Items.f_42398_, 40));
        ItemStack parcel = new ItemStack(Items.f_42398_, 5);
        parcel.m_41784_().m_128365_(CrownParcels.TAG, new CompoundTag());
        from.setStackInSlot(2, parcel);
        // 80 matching items are free and 100 are asked for, but the one-slot target takes 64, so
        // 64 move and 16 stay behind; the parcel's 5 are never counted.
        assertEquals(64, CrownFreight.move(from, to, "minecraft:stick", 100));
        assertEquals(64, to.getStackInSlot(0).m_41613_());
        assertEquals(16, from.getStackInSlot(0).m_41613_() + from.getStackInSlot(1).m_41613_());
        assertEquals(5, from.getStackInSlot(2).m_41613_());
        // With the target full nothing moves, and an item id that the source doesn't hold moves
        // nothing either.
        assertEquals(0, CrownFreight.move(from, to, "minecraft:stick", 10));
        assertEquals(0, CrownFreight.move(from, new ItemStackHandler(1), "minecraft:stone", 10));
    }
}
