/*
 * Wraps the shared relic registry so the rest of the module can work with short ids inside its own
 * auren_wending namespace. full adds the prefix on the way in, while all and registry strip it on
 * the way out. Minting and noting held relics both require the player to have a character,
 * identified by Mana.id, along with the player's house. Handing relics on and describing them are
 * passed straight through to ShowRelics.
 */
package xyz.fennerix.wending;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.show.ShowRelics;

/**
 * The relic registry adapter: Wending's relics live in the shared relic registry.
 */
public final class Relics {

    /** Accept Wending's short id; the shared registry is namespaced. */
    static String full(String id) {
        // "ember" becomes "auren_wending:ember", while "other:ember" is left untouched because it
        // already holds a colon.
        return id.contains(":") ? id : "auren_wending:" + id;
    }

    /** Relics this chronicle has minted, keyed by their short id. */
    public static Map<String, ShowRelics.Relic> all() {
        Map<String, ShowRelics.Relic> out = new TreeMap<>();
        ShowRelics.all().forEach((k, r) -> {
            // The cut is 13 + 1 = 14 characters, removing the namespace and its colon, so
            // "auren_wending:ember" is keyed as "ember".
            if (k.startsWith("auren_wending:")) out.put(k.substring("auren_wending".length() + 1), r);
        });
        return out;
    }

    /** Wending's part of the shared registry, keyed by short id. */
    public static CompoundTag registry(MinecraftServer server) {
        CompoundTag out = new CompoundTag();
        CompoundTag reg = ShowRelics.registry(server);
        for (String k : reg.m_128431_())
            if (k.startsWith("auren_wending:")) out.m_128365_(k.substring("auren_wending".length() + 1), reg.m_128423_(k));
        return out;
    }

    /**
     * Mint a relic for {@code player}; empty when relics are off or the player has no character.
     */
    public static ItemStack issue(ServerPlayer player, String id, String where) {
        // The empty stack covers both refusals, so callers cannot tell "relics off" from "no
        // character".
        if (!Config.on("relics") || Mana.id(player) == null) return ItemStack.f_41583_;
        return ShowRelics.issue(player.f_8924_, full(id), Mana.id(player), AurenApi.houseId(player), where);
    }

    /** Note a relic turning up in a character's hands. */
    public static void held(ServerPlayer player, ItemStack stack) {
        if (Mana.id(player) == null) return;
        ShowRelics.held(player.f_8924_, stack, Mana.id(player), AurenApi.houseId(player));
    }

    /** Whether {@code player} is carrying {@code relic}. */
    public static boolean holds(ServerPlayer player, String relic) {
        // Only the items in this inventory list and the stack from m_21206_ are checked, and the
        // relic string is compared exactly as passed, without full.
        for (ItemStack s : player.m_150109_().f_35974_)
            if (s.m_41720_() instanceof AwakeningContent.RelicMark m && m.relic.equals(relic)) return true;
        return player.m_21206_().m_41720_() instanceof AwakeningContent.RelicMark m && m.relic.equals(relic);
    }

    /**
     * Hand a dead character's relics on to a house.
     */
    public static int passToHouse(MinecraftServer server, String deadCharacter, String houseName) {
        return ShowRelics.passToHouse(server, deadCharacter, houseName);
    }

    /** Summaries of Wending's relics in the shared registry. */
    public static ListTag describe(MinecraftServer server) {
        return ShowRelics.describe(server, "auren_wending");
    }

    private Relics() {}
}
