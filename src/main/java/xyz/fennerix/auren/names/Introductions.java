/*
 * Hides players' names from one another until their characters have met, and tells each client
 * which online players it may name. A crouching, empty-hand use on another player runs onInteract,
 * which records the pair both ways in Data, sends both players a chat line and calls push. push
 * asks knows about every pair of online players, and knows reads the same met map, so all state
 * goes through Data.get. tick repeats push, so lists follow players joining, leaving or changing
 * house within 100 ticks.
 */
package xyz.fennerix.auren.names;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.PacketDistributor;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.S2CPagePacket;

/**
 * Strangers' names stay hidden until introduced. Use an empty main hand on a
 * player while crouched and the two characters are introduced to each other,
 * permanently, stored server-side. House members know one another without
 * meeting. The list pushed to each client is built here on the server.
 */
public final class Introductions {

    private Introductions() {}

    public static final String FILE = "auren-names.toml";
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue STRANGERS;

    static {
        var b = new ForgeConfigSpec.Builder();
        // The setting sits under the strangers section, so its full path is strangers.enabled, and
        // it defaults to off.
        b.comment("Strangers' names hidden until introduced (sneak and use an empty hand on a player). House members know one another.").push("strangers");
        STRANGERS = b.define("enabled", false);
        b.pop();
        SPEC = b.build();
    }

    static boolean on() {
        // Reading the value before Forge has loaded this config file throws IllegalStateException,
        // so until then the feature counts as off and names are never hidden.
        try { return STRANGERS.get(); } catch (IllegalStateException unloaded) { return false; }
    }

    /** Who has met whom. Member sets grow only on introduction. */
    public static final class Data extends SavedData {

        /**
         * Keyed by character id, each set holds the character ids that key has met; onInteract
         * always adds both directions, so every pair it writes is symmetric.
         */
        final Map<String, Set<String>> met = new HashMap<>();

        static Data get(MinecraftServer server) {
            // The lookup receives load for stored data, the no-argument constructor for a fresh
            // world, and the storage key.
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "auren_introductions");
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            for (String key : tag.m_128431_()) {
                Set<String> members = new HashSet<>();
                // 8 is the string tag type
                ListTag list = tag.m_128437_(key, 8);
                for (Tag member : list) members.add(member.m_7916_());
                data.met.put(key, members);
            }
            return data;
        }

        /**
         * Writes one string list per character id, the mirror of load, so a reload rebuilds met
         * with the same entries.
         */
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            met.forEach((key, members) -> {
                ListTag list = new ListTag();
                members.forEach(member -> list.add(StringTag.m_129297_(member)));
                tag.m_128365_(key, list);
            });
            return tag;
        }
    }

    /** Can {@code viewer}'s client know {@code other}'s name right now. Players without a character are always known. */
    static boolean knows(MinecraftServer server, ServerPlayer viewer, ServerPlayer other) {
        String a = AurenApi.characterId(viewer), b = AurenApi.characterId(other);
        // A player with no character id is known to everyone and also knows everyone, because
        // either id missing returns true.
        if (a == null || b == null) return true;
        String house = AurenApi.houseId(viewer), otherHouse = AurenApi.houseId(other);
        // Both house ids must be non-null and equal; two players with no house fall through to the
        // met lookup.
        if (house != null && house.equals(otherHouse)) return true;
        Set<String> met = Data.get(server).met.get(a);
        return met != null && met.contains(b);
    }

    /** Sneak + empty hand on a player: introduce both, then push the known sets. */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand events pass, so one use cannot introduce twice through an off-hand event;
        // both sides must be server players, and the viewer must pass the two checks on its own
        // state.
        if (!on() || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer other)
                || !viewer.m_6144_() || !viewer.m_21205_().m_41619_()) return;
        String a = AurenApi.characterId(viewer), b = AurenApi.characterId(other);
        if (a == null || b == null) return;
        Data data = Data.get(viewer.f_8924_);
        // Both adds always run, and either may be the new one, for example when only a's set
        // lacked b; |= keeps the result true if either side changed.
        boolean added = data.met.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        added |= data.met.computeIfAbsent(b, k -> new HashSet<>()).add(a);
        // Repeat introductions stop here, so no chat lines or pushes go out and the data is left
        // unchanged.
        if (!added) return;
        data.m_77762_();
        viewer.m_213846_(Component.m_237110_("auren.names.met", new Object[]{other.m_5446_()}).m_130940_(ChatFormatting.GRAY));
        other.m_213846_(Component.m_237110_("auren.names.met", new Object[]{viewer.m_5446_()}).m_130940_(ChatFormatting.GRAY));
        // Every online player gets a fresh list, not just these two, because push has no
        // per-player form.
        push(viewer.f_8924_);
    }

    /** Sends each player their known set, with the mode, as the pushed "known" page. */
    public static void push(MinecraftServer server) {
        // Read once, so every viewer in this pass gets the same mode.
        boolean strangersOn = on();
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            JsonObject env = new JsonObject();
            env.addProperty("strangers", strangersOn);
            JsonArray known = new JsonArray();
            if (strangersOn) {
                for (ServerPlayer other : server.m_6846_().m_11314_()) {
                    // The viewer is always in its own list; with strangers off the list stays
                    // empty and only the false flag goes out.
                    if (other == viewer || knows(server, viewer, other)) {
                        known.add(other.m_20148_().toString());
                    }
                }
            }
            env.add("known", known);
            AurenNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new S2CPagePacket("known", env.toString()));
        }
    }

    /** Re-pushes the known sets to everyone every 100 ticks. */
    public static void tick(MinecraftServer server) {
        // The remainder 50 offsets pushes from multiples of 100: counts 50, 150, 250 and so on
        // each fire once.
        if (server.m_129921_() % 100 == 50) push(server);
    }
}
