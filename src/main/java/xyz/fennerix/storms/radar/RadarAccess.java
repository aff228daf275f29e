/*
 * Decides who reads which radar and opens it for them. A player may read a station they placed,
 * one of their House, or any with permission level 2. Opening a station (at the block, or from
 * afar through a tuned storm glass) or the staff view remembers what the player has open and
 * sends RadarNet.Open, so the client shows the radar screen; Radar.build then asks view for what
 * to draw. The owner can upgrade a station at the block: free where the tier's price is 0,
 * otherwise charged through auren-link (by reflection, as it is optional). Players' Houses come
 * from an auren_house_ tag, else from auren-link.
 */
package xyz.fennerix.storms.radar;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.storms.AurenStorms;
import xyz.fennerix.storms.net.RadarNet;

/** Who may read a radar, what they have open, and upgrades. */
public final class RadarAccess {
    private RadarAccess() {}

    /** What a reader's radar covers: its centre, its range in blocks and its tier (1 to 4). */
    public record View(double x, double z, int range, int tier) {}

    /** What a player has open: a station (by position) or the staff view, and whether from afar. */
    private record Opened(long pos, boolean admin, boolean remote) {}

    private static final Map<UUID, Opened> open = new HashMap<>();
    private static Method houseId, charge;
    private static Class<?> settled;
    private static boolean looked;

    /** A player left: forget what they had open. */
    public static void forget(UUID player) {
        open.remove(player);
    }

    /** The House a player speaks for (an auren_house_ tag, else auren-link's), or "" for none. */
    public static String houseOf(ServerPlayer p) {
        for (String tag : p.m_19880_()) if (tag.startsWith("auren_house_")) return tag.substring("auren_house_".length());
        link();
        if (houseId == null) return "";
        try {
            Object id = houseId.invoke(null, p);
            return id == null ? "" : String.valueOf(id);
        } catch (ReflectiveOperationException | RuntimeException e) { return ""; }
    }

    private static void link() {
        if (looked) return;
        looked = true;
        if (!ModList.get().isLoaded("auren")) return;
        try {
            Class<?> api = Class.forName("xyz.fennerix.auren.api.AurenApi");
            settled = Class.forName("xyz.fennerix.auren.api.AurenApi$Settled");
            houseId = api.getMethod("houseId", ServerPlayer.class);
            charge = api.getMethod("charge", ServerPlayer.class, String.class, String.class, long.class, settled);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenStorms.LOG.warn("Radar: auren-link is loaded but its api was not found; Houses come from tags alone");
        }
    }

    /** Whether a player may read this station. */
    public static boolean mayRead(ServerPlayer p, RadarData.Station s) {
        if (s.owner.equals(p.m_20148_()) || p.m_20310_(2)) return true;
        return !s.house.isEmpty() && s.house.equals(houseOf(p));
    }

    /** What the player's open radar covers now, or null when they have none (or may no longer read it). */
    @Nullable
    public static View view(ServerPlayer p) {
        Opened o = open.get(p.m_20148_());
        if (o == null) return null;
        if (o.admin) return new View(p.m_20185_(), p.m_20189_(), RadarConfig.ADMIN_RANGE.get(), 4);
        RadarData.Station s = RadarData.get(p.m_284548_()).at(BlockPos.m_122022_(o.pos));
        return s == null || !mayRead(p, s) ? null : s.view();
    }

    /** Opens the station at {@code pos} for the player; {@code remote}: through a storm glass, not at the block. */
    public static void openAt(ServerPlayer p, BlockPos pos, boolean remote) {
        RadarData.Station s = RadarData.get(p.m_284548_()).at(pos);
        if (s == null || !mayRead(p, s)) {
            p.m_5661_(Component.m_237110_("auren_storms.radar.not_yours", s == null ? "?" : s.ownerName), true);
            return;
        }
        open.put(p.m_20148_(), new Opened(pos.m_121878_(), false, remote));
        send(p, s, remote);
    }

    /** Opens the staff view round the player. */
    public static void openAdmin(ServerPlayer p) {
        open.put(p.m_20148_(), new Opened(0, true, false));
        RadarNet.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new RadarNet.Open(4, false, 0, ""));
    }

    private static void send(ServerPlayer p, RadarData.Station s, boolean remote) {
        int price = RadarConfig.price(s.tier + 1);
        boolean own = s.owner.equals(p.m_20148_());
        // Only the owner, at the block, below the top tier, and able to pay (free, or auren-link here).
        boolean canUpgrade = own && !remote && s.tier < 4 && (price == 0 || payable());
        RadarNet.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new RadarNet.Open(s.tier, canUpgrade, price, own ? "" : s.ownerName));
    }

    private static boolean payable() {
        link();
        return charge != null;
    }

    /** The owner asks to raise their open station a tier. */
    public static void upgrade(ServerPlayer p) {
        Opened o = open.get(p.m_20148_());
        if (o == null || o.admin || o.remote) return;
        RadarData data = RadarData.get(p.m_284548_());
        RadarData.Station s = data.at(BlockPos.m_122022_(o.pos));
        if (s == null || !s.owner.equals(p.m_20148_()) || s.tier >= 4) return;
        int to = s.tier + 1;
        int price = RadarConfig.price(to);
        if (price == 0) {
            raise(p, data, s, to);
            return;
        }
        if (!payable()) return;
        Object then = Proxy.newProxyInstance(settled.getClassLoader(), new Class<?>[]{settled}, (proxy, m, args) -> {
            if (m.getName().equals("done")) {
                if ((Boolean) args[0]) raise(p, data, s, to);
                else p.m_5661_(Component.m_237110_("auren_storms.radar.unpaid", RadarConfig.coin(price)), false);
                return null;
            }
            return m.getName().equals("hashCode") ? System.identityHashCode(proxy)
                    : m.getName().equals("equals") ? proxy == args[0] : "Settled";
        });
        try {
            charge.invoke(null, p, "radar", "radar:" + s.pos.m_121878_() + ":" + to, (long) price, then);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AurenStorms.LOG.warn("Radar: the upgrade could not be charged ({})", e.toString());
        }
    }

    private static void raise(ServerPlayer p, RadarData data, RadarData.Station s, int to) {
        if (s.tier >= to) return;
        s.tier = to;
        data.m_77762_();
        AurenStorms.LOG.info("Radar: {} raised the radar at {} to tier {}", p.m_36316_().getName(), s.pos, to);
        Opened o = open.get(p.m_20148_());
        if (o != null && !o.admin && o.pos == s.pos.m_121878_()) send(p, s, o.remote);
    }
}
