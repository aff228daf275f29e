/*
 * Holds everything the client radar view needs in one mutable object with public fields. One side
 * fills an instance and encodes it; decode rebuilds it field by field, and handle passes it to
 * ClientRadar.received on the client. The wire layout is purely positional: scalars, the three
 * grid byte arrays, the front, echo, particle and event lists, more scalars, the pressure list,
 * then the remaining scalars. encode and decode must therefore walk the fields in exactly the same
 * sequence. The nested records are the immutable entries of those lists.
 */
package xyz.fennerix.storms.net;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import xyz.fennerix.storms.client.ClientRadar;

/** Server → client: a full radar snapshot. Plain POD — encode/decode below. */
public final class RadarPacket {
    public int cx, cz, cellSize, cells;
    /**
     * Collections and strings start empty instead of null, so a packet filled only in part still
     * gives encode a value for every field.
     */
    public byte[] cape = new byte[0], temp = new byte[0], land = new byte[0];
    public List<FrontMark> fronts = new ArrayList<>();
    public List<Echo> echoes = new ArrayList<>();
    public List<Particle> particles = new ArrayList<>();
    public List<Event> events = new ArrayList<>();
    public float windAngle, windSpeed;
    public String season = "";
    public float hereC, hereCape, hereShear, hereHumidity;
    public long gameTime;
    public List<PressureMark> pressure = new ArrayList<>();
    public float hereHPa, hereTrend;
    /**
     * tier is 4 unless the filler sets it; range has no initialiser and stays 0.
     */
    public int tier = 4, range;
    public double centreX, centreZ;
    public String coming = "";
    public int comingTicks;
    public float comingSeverity;

    public static void encode(RadarPacket p, FriendlyByteBuf b) {
        b.writeInt(p.cx); b.writeInt(p.cz); b.m_130130_(p.cellSize); b.m_130130_(p.cells);
        b.m_130087_(p.cape); b.m_130087_(p.temp); b.m_130087_(p.land);
        b.m_236828_(p.fronts, (o, f) -> {
            o.m_130130_(f.id()); o.m_130072_(f.type(), 16);
            o.writeDouble(f.px()); o.writeDouble(f.pz());
            o.writeFloat(f.heading()); o.writeFloat(f.strength()); o.writeInt(f.distance());
            // The point count comes from xs alone, and zs is indexed with the same i, so zs must
            // be at least as long as xs. For example, three points write the count 3 followed by
            // x0, z0, x1, z1, x2, z2.
            o.m_130130_(f.xs().length);
            for (int i = 0; i < f.xs().length; i++) { o.writeFloat(f.xs()[i]); o.writeFloat(f.zs()[i]); }
        });
        b.m_236828_(p.echoes, (o, e) -> {
            o.writeLong(e.id()); o.m_130072_(e.kind(), 24);
            o.writeInt(e.x()); o.writeInt(e.z());
            o.m_130130_(e.stage());
            o.m_130130_(e.max());
            o.writeFloat(e.heading()); o.writeBoolean(e.cyclone());
            o.writeBoolean(e.rain()); o.m_130130_(e.size());
        });
        b.m_236828_(p.particles, (o, e) -> {
            o.m_130072_(e.type(), 16); o.writeInt(e.x()); o.writeInt(e.z());
            o.m_130130_(e.size());
        });
        b.m_236828_(p.events, (o, e) -> { o.m_130072_(e.kind(), 16); o.writeFloat(e.c()); o.writeFloat(e.daysLeft()); });
        b.writeFloat(p.windAngle); b.writeFloat(p.windSpeed); b.m_130072_(p.season, 32);
        b.writeFloat(p.hereC); b.writeFloat(p.hereCape); b.writeFloat(p.hereShear); b.writeFloat(p.hereHumidity);
        b.writeLong(p.gameTime);
        b.m_236828_(p.pressure, (o, m) -> {
            o.m_130072_(m.kind(), 16); o.writeDouble(m.x()); o.writeDouble(m.z()); o.m_130130_(m.hPa());
        });
        b.writeFloat(p.hereHPa); b.writeFloat(p.hereTrend);
        b.m_130130_(p.tier); b.m_130130_(p.range);
        b.writeDouble(p.centreX); b.writeDouble(p.centreZ);
        b.m_130072_(p.coming, 64); b.m_130130_(p.comingTicks); b.writeFloat(p.comingSeverity);
    }

    /**
     * Each read must match the write at the same position in encode. Nothing in the stream marks
     * field boundaries, so one mismatched field shifts every later value.
     */
    public static RadarPacket decode(FriendlyByteBuf b) {
        var p = new RadarPacket();
        p.cx = b.readInt(); p.cz = b.readInt(); p.cellSize = b.m_130242_(); p.cells = b.m_130242_();
        p.cape = b.m_130101_(4096); p.temp = b.m_130101_(4096); p.land = b.m_130101_(4096);
        p.fronts = b.m_236845_(o -> {
            int id = o.m_130242_(); String type = o.m_130136_(16);
            double px = o.readDouble(), pz = o.readDouble();
            float heading = o.readFloat(), strength = o.readFloat();
            int distance = o.readInt();
            // Caps the allocated arrays at 256 points, however large the count read from the
            // buffer is.
            int count = o.m_130242_(), n = Math.min(count, 256);
            float[] xs = new float[n], zs = new float[n];
            for (int i = 0; i < count; i++) {
                float x = o.readFloat(), z = o.readFloat();
                if (i < n) { xs[i] = x; zs[i] = z; }
            }
            return new FrontMark(id, type, px, pz, heading, strength, distance, xs, zs);
        });
        // Constructor arguments evaluate left to right, so these reads must follow the record
        // components exactly: id, kind, x, z, stage, max, heading, cyclone, rain, size.
        p.echoes = b.m_236845_(o -> new Echo(
                o.readLong(), o.m_130136_(24), o.readInt(), o.readInt(),
                o.m_130242_(), o.m_130242_(), o.readFloat(), o.readBoolean(), o.readBoolean(), o.m_130242_()));
        p.particles = b.m_236845_(o -> new Particle(o.m_130136_(16), o.readInt(), o.readInt(), o.m_130242_()));
        p.events = b.m_236845_(o -> new Event(o.m_130136_(16), o.readFloat(), o.readFloat()));
        p.windAngle = b.readFloat(); p.windSpeed = b.readFloat(); p.season = b.m_130136_(32);
        p.hereC = b.readFloat(); p.hereCape = b.readFloat(); p.hereShear = b.readFloat(); p.hereHumidity = b.readFloat();
        p.gameTime = b.readLong();
        p.pressure = b.m_236845_(o -> new PressureMark(o.m_130136_(16), o.readDouble(), o.readDouble(), o.m_130242_()));
        p.hereHPa = b.readFloat(); p.hereTrend = b.readFloat();
        p.tier = b.m_130242_(); p.range = b.m_130242_();
        p.centreX = b.readDouble(); p.centreZ = b.readDouble();
        p.coming = b.m_130136_(64); p.comingTicks = b.m_130242_(); p.comingSeverity = b.readFloat();
        return p;
    }

    /**
     * Runs ClientRadar.received only on a client dist; the packet is marked handled on either
     * side.
     */
    public static void handle(RadarPacket p, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRadar.received(p));
        ctx.get().setPacketHandled(true);
    }

    /**
     * A record holding arrays compares xs and zs by reference in equals and hashCode. Two
     * FrontMark values with identical points are therefore not equal.
     */
    public record FrontMark(int id, String type, double px, double pz, float heading, float strength,
                            int distance, float[] xs, float[] zs) {}
    public record Echo(long id, String kind, int x, int z, int stage, int max, float heading,
                       boolean cyclone, boolean rain, int size) {}
    public record Particle(String type, int x, int z, int size) {}
    public record Event(String kind, float c, float daysLeft) {}
    public record PressureMark(String kind, double x, double z, int hPa) {}
}
