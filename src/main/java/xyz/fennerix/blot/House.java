/*
 * Writes a chronicle line for a rite worked alongside members of the caller's house. Nothing about
 * the rite itself changes.
 */
package xyz.fennerix.blot;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.OwHooks;

/**
 * House rites: a rite worked with members of the caller's house in company is chronicled.
 * The rite's price and effect are unchanged.
 */
final class House {
    private House() {}

    /**
     * If at least two of the company belong to the caller's house, write one "house_rite"
     * chronicle line. Otherwise nothing is written.
     */
    static void record(ServerPlayer caller, RiteData.Rite rite, List<ServerPlayer> company, String grade) {
        String house = AurenApi.houseId(caller);
        if (house == null || house.isEmpty()) return;
        // Only the company list is counted; the caller is counted only if that list includes them.
        long members = company.stream().filter(c -> house.equals(AurenApi.houseId(c))).count();
        if (members < 2) return;
        // The line records house, rite id, grade and member count as one space-separated string.
        OwHooks.chronicle(caller.f_8924_, "house_rite",
                String.valueOf(AurenApi.characterId(caller)),
                "house=" + house + " rite=" + rite.id + " grade=" + grade
                        + " members=" + members);
    }
}
