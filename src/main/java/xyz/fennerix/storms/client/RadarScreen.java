/*
 * Draws a radar view from the latest packet held by ClientRadar, and builds the layer and upgrade
 * buttons from ClientRadar's info record. The layout step fixes the map square and the side panel,
 * then sends a first request. The tick method keeps requesting roughly every two seconds. Each
 * render pass converts world positions to screen pixels through sx and sz, draws the map layers in
 * a fixed back-to-front order, and then fills the text panel. The static layer choice is shared by
 * every instance of the screen.
 */
package xyz.fennerix.storms.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import xyz.fennerix.storms.net.RadarNet;
import xyz.fennerix.storms.net.RadarPacket;
import xyz.fennerix.storms.radar.RadarConfig;

/**
 * The radar: a land/sea map with coast lines, an echo, CAPE or temperature layer, storm tracks, fronts and
 * pressure centres, and a readout panel. While open it asks the server for a fresh frame every two seconds.
 */
public final class RadarScreen extends Screen {

    /**
     * Colours are packed as ARGB, so the top byte is the alpha; BG is nearly opaque.
     */
    private static final int BG = 0xF0101826;
    private static final int FRAME = 0xFFC7A64A;
    private static final int INK = 0xFFE9DFC9;
    private static final int DIM = 0xFFA1957C;

    private enum Layer {ECHO, CAPE, TEMP}

    /**
     * Static, so the chosen layer survives closing and reopening the screen; it is forced back to
     * ECHO whenever the tier is below 3.
     */
    private static Layer layer = Layer.ECHO;
    private int mapX;
    private int mapY;
    private int size;
    private int panelX;
    /**
     * Wall-clock milliseconds of the last request; the tick method compares against it to pace
     * requests.
     */
    private long lastRequest;

    public RadarScreen() {
        super(Component.m_237115_("auren_storms.radar.title"));
    }

    @Override
    protected void m_7856_() {
        // The map square is capped at 340 and leaves room for a 200-wide panel. For example, with
        // f_96543_ 800 and f_96544_ 480 the size is 340, mapX is 130, mapY is 78 and panelX is
        // 480.
        size = Math.min(f_96544_ - 44, Math.min(f_96543_ - 210, 340));
        mapX = Math.max(8, (f_96543_ - size - 200) / 2);
        mapY = (f_96544_ - size) / 2 + 8;
        panelX = mapX + size + 10;
        // Three layer buttons share the map width with 3 px gaps; with a size of 340 each is 111
        // wide.
        int bw = size / 3 - 2;
        int i = 0;
        RadarNet.Open info = ClientRadar.info();
        if (info.tier() < 3) {
            layer = Layer.ECHO;
        }
        if (info.canUpgrade()) {
            // The upgrade button sits along the bottom of the panel, 24 px above the map's lower
            // edge. The panel text stops above it.
            m_142416_(Button.m_253074_(info.price() > 0
                            ? Component.m_237110_("auren_storms.radar.upgrade", RadarConfig.coin(info.price()))
                            : Component.m_237115_("auren_storms.radar.upgrade.free"),
                    btn -> {
                        // The button disables itself at once, so repeated clicks send only one
                        // Upgrade before the widgets are rebuilt.
                        btn.f_93623_ = false;
                        RadarNet.CHANNEL.sendToServer(new RadarNet.Upgrade());
                    }).m_252987_(panelX + 6, mapY + size - 24, Math.min(182, f_96543_ - panelX - 14), 18).m_253136_());
        }
        // Below tier 3 the loop runs over an empty array, so no layer buttons appear.
        for (Layer l : info.tier() >= 3 ? Layer.values() : new Layer[0]) {
            // The loop variable is copied into an effectively final local so that the lambda can
            // capture it.
            Layer target = l;
            Button b = Button.m_253074_(Component.m_237115_("auren_storms.radar.layer." + l.name().toLowerCase(Locale.ROOT)),
                    btn -> {
                        layer = target;
                        // The widgets are rebuilt (the same call refresh makes), so the enabled
                        // state of the buttons follows the new layer.
                        m_232761_();
                    }).m_252987_(mapX + i * (bw + 3), mapY - 22, bw, 18).m_253136_();
            // The button for the layer now shown is inactive, and the other two are clickable.
            b.f_93623_ = layer != l;
            m_142416_(b);
            i++;
        }
        // Building the widgets also sends a request, so every rebuild fetches a fresh frame.
        request();
    }

    /**
     * Rebuilds the widgets.
     */
    void refresh() {
        m_232761_();
    }

    private void request() {
        lastRequest = System.currentTimeMillis();
        RadarNet.CHANNEL.sendToServer(new RadarNet.Request());
    }

    @Override
    public void m_86600_() {
        // The gap must exceed 2000 ms. Combined with the request sent on each rebuild, this sets
        // the polling rate while the screen is open.
        if (System.currentTimeMillis() - lastRequest > 2000L) {
            request();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        RadarPacket p = ClientRadar.last();
        Minecraft mc = Minecraft.m_91087_();
        // The frame is drawn as a larger rectangle first and the background on top of it, which
        // leaves a 2 px border. The panel is clamped to 4–6 px inside the right edge of the
        // screen.
        g.m_280509_(mapX - 2, mapY - 2, mapX + size + 2, mapY + size + 2, FRAME);
        g.m_280509_(mapX, mapY, mapX + size, mapY + size, BG);
        g.m_280509_(panelX - 2, mapY - 2, Math.min(f_96543_ - 4, panelX + 196), mapY + size + 2, FRAME);
        g.m_280509_(panelX, mapY, Math.min(f_96543_ - 6, panelX + 194), mapY + size, BG);

        // Without a packet, a player or any cells, only the waiting text is drawn. The super call
        // still runs so that the buttons appear.
        if (p == null || mc.f_91074_ == null || p.cells == 0) {
            g.m_280653_(f_96547_, Component.m_237115_("auren_storms.radar.waiting"),
                    mapX + size / 2, mapY + size / 2, DIM);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        double px = p.centreX, pz = p.centreZ;
        // The visible width is two cells less than the grid, so about one cell on each side falls
        // outside the square. For example, 34 cells of 200 give a span of 6400 and a scale of
        // 340/6400, about 0.053 px per unit.
        double span = (p.cells - 2) * (double) p.cellSize;
        double scale = size / span;
        // Everything drawn before the matching call further down is bounded to the map square.
        // This is why cells and lines that run off the edge need no manual clipping.
        g.m_280588_(mapX, mapY, mapX + size, mapY + size);

        // Land and sea cells, drawn only on the echo layer
        for (int i = 0; i < p.cells; i++) {
            for (int j = 0; j < p.cells; j++) {
                // The land array is indexed row by row, with j along z and i along x; a short
                // array skips the missing cells instead of throwing.
                if (p.land.length <= j * p.cells + i) {
                    continue;
                }
                boolean land = p.land[j * p.cells + i] == 1;
                // Cell positions are measured from the grid centre cx/cz. The map itself is
                // centred on centreX/centreZ, so the grid and the view can be offset from each
                // other.
                double wx = p.cx + (i - p.cells / 2.0) * p.cellSize;
                double wz = p.cz + (j - p.cells / 2.0) * p.cellSize;
                int x0 = sx(wx, px, scale), z0 = sz(wz, pz, scale);
                int x1 = sx(wx + p.cellSize, px, scale), z1 = sz(wz + p.cellSize, pz, scale);
                if (layer == Layer.ECHO) {
                    g.m_280509_(x0, z0, x1, z1, land ? 0xFF1E3326 : 0xFF121E30);
                }
            }
        }
        // CAPE or temperature overlay
        if (layer != Layer.ECHO) {
            for (int i = 0; i < p.cells; i++) {
                for (int j = 0; j < p.cells; j++) {
                    // A CAPE byte is read unsigned and multiplied by 20, giving 0–5100; a byte of
                    // 60 gives 1200, which draws yellow. A temperature byte is read unsigned with
                    // 40 subtracted.
                    int v = (p.cape.length > j * p.cells + i)
                            ? (layer == Layer.CAPE ? (p.cape[j * p.cells + i] & 0xFF) * 20 : (p.temp[j * p.cells + i] & 0xFF) - 40)
                            : 0;
                    int colour = layer == Layer.CAPE ? capeColour(v) : tempColour(v);
                    // A colour with zero alpha means nothing to draw. In CAPE mode every cell
                    // below 300 is skipped this way.
                    if (colour >>> 24 == 0) {
                        continue;
                    }
                    double wx = p.cx + (i - p.cells / 2.0) * p.cellSize;
                    double wz = p.cz + (j - p.cells / 2.0) * p.cellSize;
                    int x0 = sx(wx, px, scale), z0 = sz(wz, pz, scale);
                    int x1 = sx(wx + p.cellSize, px, scale), z1 = sz(wz + p.cellSize, pz, scale);
                    g.m_280509_(x0, z0, x1, z1, colour);
                }
            }
        }
        coast(g, p, px, pz, scale);

        // The echo field texture over the whole map
        if (layer == Layer.ECHO && EchoField.location() != null) {
            RenderSystem.enableBlend();
            g.m_280411_(EchoField.location(), mapX, mapY, size, size, 0.0F, 0.0F, 160, 160, 160, 160);
            RenderSystem.disableBlend();
        }

        // Named echoes: a dashed track along the heading, and a ring around non-cyclones from stage 4 up
        if (p.tier >= 2) {
        for (RadarPacket.Echo e : p.echoes) {
            // Plain cloud and storm echoes get no track; they still count in the panel list unless
            // they are clouds.
            if (e.kind().equals("cloud") || e.kind().equals("storm")) {
                continue;
            }
            int x = sx(e.x(), px, scale), z = sz(e.z(), pz, scale);
            track(g, e, x, z, scale);
            if (!e.cyclone() && e.stage() >= 4) {
                // The ring radius is 35% of the echo's size in pixels, and never less than 4.
                ring(g, x, z, Math.max(4, (int) (e.size() * scale * 0.35)), 0xFFFF3030);
            }
        }
        }
        // Fronts: coloured lines with their symbols along them
        for (RadarPacket.FrontMark f : p.fronts) {
            front(g, f, px, pz, scale);
        }
        // Pressure centres, labelled H or L with their hPa
        for (RadarPacket.PressureMark m : p.pressure) {
            int x = sx(m.x(), px, scale), z = sz(m.z(), pz, scale);
            // Marks too close to the edge are dropped. The bottom margin is larger because the hPa
            // number is drawn 9 px below the mark.
            if (x < mapX + 8 || x > mapX + size - 8 || z < mapY + 8 || z > mapY + size - 14) {
                continue;
            }
            boolean high = m.kind().equals("high");
            String letter = high ? "H" : "L";
            int colour = high ? 0xFF4F86FF : 0xFFFF4040;
            // The H or L letter is drawn at twice the size about the mark. The x offset of minus
            // half its width centres it, and the transform is restored before the hPa text is
            // drawn.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, z, 0.0F);
            g.m_280168_().m_85841_(2f, 2f, 1f);
            g.m_280056_(f_96547_, letter, -f_96547_.m_92895_(letter) / 2, -4, colour, true);
            g.m_280168_().m_85849_();
            String hpa = Integer.toString(m.hPa());
            g.m_280056_(f_96547_, hpa, x - f_96547_.m_92895_(hpa) / 2, z + 9, colour, true);
        }

        // The player's position and facing; the small ring marks the map centre
        arrow(g, sx(mc.f_91074_.m_20185_(), px, scale), sz(mc.f_91074_.m_20189_(), pz, scale), mc.f_91074_.m_146908_());
        ring(g, mapX + size / 2, mapY + size / 2, 3, FRAME);

        // This closes the clipping region opened before the land cells, so the north mark, the
        // scale bar and the panel are drawn unbounded.
        g.m_280618_();
        // North mark and scale bar
        g.m_280137_(f_96547_, "N", mapX + size / 2, mapY + 3, INK);
        // The scale bar step grows with the span. With a span of 6400 the mark is 2000 and the bar
        // is about 106 px long at a scale of 0.053.
        int mark = span > 12000 ? 5000 : span > 6000 ? 2000 : span > 3000 ? 1000 : 500;
        int bar = (int) (mark * scale);
        g.m_280509_(mapX + 8, mapY + size - 10, mapX + 8 + bar, mapY + size - 8, INK);
        g.m_280056_(f_96547_, Integer.toString(mark), mapX + 8, mapY + size - 20, INK, false);

        panel(g, p, mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * A world coordinate becomes a screen coordinate as an offset from the view centre times the
     * scale, added to the middle of the map square. sz applies the same mapping to z, so
     * increasing z runs down the screen.
     */
    private int sx(double wx, double px, double scale) {
        return mapX + size / 2 + (int) Math.round((wx - px) * scale);
    }

    private int sz(double wz, double pz, double scale) {
        return mapY + size / 2 + (int) Math.round((wz - pz) * scale);
    }

    private void coast(GuiGraphics g, RadarPacket p, double px, double pz, double scale) {
        int n = p.cells;
        // An incomplete land array would break the neighbour look-ups below, so no coast is drawn
        // at all in that case.
        if (p.land.length < n * n) {
            return;
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                boolean land = p.land[j * n + i] == 1;
                double wx = p.cx + (i - n / 2.0) * p.cellSize;
                double wz = p.cz + (j - n / 2.0) * p.cellSize;
                int x0 = sx(wx, px, scale), z0 = sz(wz, pz, scale);
                int x1 = sx(wx + p.cellSize, px, scale), z1 = sz(wz + p.cellSize, pz, scale);
                // Only the right and lower neighbours are compared, so each land/sea boundary is
                // drawn exactly once as a 1 px line on the shared edge.
                if (i + 1 < n && (p.land[j * n + i + 1] == 1) != land) {
                    g.m_280509_(x1, z0, x1 + 1, z1, 0xC0C7A64A);
                }
                if (j + 1 < n && (p.land[(j + 1) * n + i] == 1) != land) {
                    g.m_280509_(x0, z1, x1, z1 + 1, 0xC0C7A64A);
                }
            }
        }
    }

    private void track(GuiGraphics g, RadarPacket.Echo e, int x, int z, double scale) {
        double r = Math.toRadians(e.heading());
        // The track is 540 world units long, but never shorter than 14 px. At a scale of 0.053 it
        // is about 29 px.
        double len = Math.max(14, 540 * scale);
        // A heading h maps to the screen direction (-sin h, cos h); front and arrow use the same
        // convention.
        int x1 = (int) (x - Math.sin(r) * len);
        int z1 = (int) (z + Math.cos(r) * len);
        line(g, x, z, x1, z1, 0xC0FFFFFF, true);
    }

    /**
     * A frontal line: triangles for cold fronts, semicircles for warm, alternating for
     * occluded, both for stationary — the glyphs drawn along the line at fixed spacing. Lines
     * wholly off the map collapse to one symbol pointing at them from the map edge, with the
     * distance beside it.
     */
    private void front(GuiGraphics g, RadarPacket.FrontMark f, double px, double pz, double scale) {
        double hr = Math.toRadians(f.heading());
        // This is the same heading convention as the tracks, and it gives the direction the
        // symbols point.
        double dx = -Math.sin(hr), dz = Math.cos(hr); // travel direction on screen
        int n = f.xs().length;
        int[] sx = new int[n], sz = new int[n];
        boolean onMap = false;
        for (int i = 0; i < n; i++) {
            sx[i] = sx(f.xs()[i], px, scale);
            sz[i] = sz(f.zs()[i], pz, scale);
            // A front counts as on the map if any of its points falls within the square. If none
            // does, only the off-map pointer is drawn.
            onMap |= sx[i] >= mapX && sx[i] <= mapX + size && sz[i] >= mapY && sz[i] <= mapY + size;
        }
        if (!onMap) {
            offMap(g, f, sx(f.px(), px, scale), sz(f.pz(), pz, scale));
            return;
        }
        int colour = switch (f.type()) {
            case "cold" -> 0xFF3A7BFF;
            case "warm" -> 0xFFE0453A;
            case "occluded" -> 0xFFA050E0;
            default -> 0xFF9A9AFF;
        };
        // acc holds the distance since the last symbol and carries across segments. For example, a
        // 50 px first segment places symbols at 22 and 44 and carries 6, so the next symbol comes
        // 16 px into the following segment.
        double acc = 0;
        int k = 0;
        for (int i = 1; i < n; i++) {
            line(g, sx[i - 1], sz[i - 1], sx[i], sz[i], colour, false);
            // Each segment is drawn twice, 1 px apart in x, to thicken the line.
            line(g, sx[i - 1] + 1, sz[i - 1], sx[i] + 1, sz[i], colour, false);
            // Symbols every 22 pixels along the line, pointing along the travel direction
            double ax = sx[i - 1], az = sz[i - 1], bx = sx[i], bz = sz[i];
            double seg = Math.hypot(bx - ax, bz - az);
            // Repeated points give a zero-length segment, and skipping them avoids dividing by
            // zero when finding the unit direction.
            if (seg < 1e-6) {
                continue;
            }
            double lx = (bx - ax) / seg, lz = (bz - az) / seg;
            while (acc + seg >= 22) {
                double r0 = (22 - acc) / seg;
                ax += (bx - ax) * r0;
                az += (bz - az) * r0;
                seg -= (22 - acc);
                acc = 0;
                int mx = (int) ax, mz = (int) az;
                // k counts every symbol position, including positions dropped off-screen. This
                // keeps the alternation along occluded and stationary fronts steady as the line
                // scrolls.
                k++;
                if (mx < mapX - 10 || mx > mapX + size + 10 || mz < mapY - 10 || mz > mapY + size + 10) {
                    continue;
                }
                boolean tri = switch (f.type()) {
                    case "cold" -> true;
                    case "warm" -> false;
                    // Occluded and stationary fronts alternate shapes, with a triangle on even
                    // counts and a semicircle on odd counts.
                    default -> k % 2 == 0;
                };
                double sdx = dx, sdz = dz;
                int c = colour;
                // On a stationary front, triangles are blue and point along the travel direction,
                // and semicircles are red and face the opposite way.
                if (f.type().equals("stationary")) {
                    c = tri ? 0xFF3A7BFF : 0xFFE0453A;
                    if (!tri) {
                        sdx = -dx;
                        sdz = -dz;
                    }
                }
                if (tri) {
                    triangle(g, mx, mz, sdx, sdz, lx, lz, 6, c);
                } else {
                    semicircle(g, mx, mz, sdx, sdz, 5, c);
                }
            }
            acc += seg;
        }
    }

    private void offMap(GuiGraphics g, RadarPacket.FrontMark f, int fx, int fz) {
        int mx = mapX + size / 2, mz = mapY + size / 2;
        double ang = Math.atan2(fz - mz, fx - mx);
        double ex = Math.cos(ang), ez = Math.sin(ang);
        // Intersect the ray from map centre with the map's border, just inside it
        double t = Math.min((size / 2.0 - 10) / Math.max(1e-6, Math.abs(ex)), (size / 2.0 - 10) / Math.max(1e-6, Math.abs(ez)));
        int x = (int) (mx + ex * t), z = (int) (mz + ez * t);
        int colour = switch (f.type()) {
            case "cold" -> 0xFF3A7BFF;
            case "warm" -> 0xFFE0453A;
            case "occluded" -> 0xFFA050E0;
            default -> 0xFF9A9AFF;
        };
        // The base of the triangle is set 5 px back toward the centre and lies across the ray, so
        // the tip points outward toward the front.
        triangle(g, x - (int) (ex * 5), z - (int) (ez * 5), ex, ez, -ez, ex, 8, colour);
        String label = "" + Math.abs(f.distance());
        // The distance label sits behind the arrow, toward the centre: 22 px back along x and 16
        // px back along z, centred on its width.
        int lx = (int) (x - ex * 22) - f_96547_.m_92895_(label) / 2;
        int lz = (int) (z - ez * 16) - 4;
        g.m_280056_(f_96547_, label, lx, lz, colour, false);
    }

    private void panel(GuiGraphics g, RadarPacket p, double px, double pz) {
        int x = panelX + 6, y = mapY + 6;
        int w = 182;
        List<Component> lines = new ArrayList<>();
        g.m_280614_(f_96547_, f_96539_, x, y, FRAME, false);
        y += 12;
        g.m_280614_(f_96547_, Component.m_237115_("auren_storms.radar.season." + p.season.toLowerCase(Locale.ROOT)),
                x, y, DIM, false);
        y += 14;
        RadarNet.Open info = ClientRadar.info();
        // An empty owner string selects the own-radar wording, which shows the range but not the
        // tier.
        lines.add(info.owner().isEmpty()
                ? Component.m_237110_("auren_storms.radar.rung.own", p.range)
                : Component.m_237110_("auren_storms.radar.rung", info.owner(), p.tier, p.range));
        // The tier is clamped to 1–4 before it is used as a key suffix.
        lines.add(Component.m_237115_("auren_storms.radar.shows." + Math.max(1, Math.min(4, p.tier))));
        if (info.canUpgrade() && p.tier < 4) {
            lines.add(Component.m_237115_("auren_storms.radar.next." + (p.tier + 1)));
        }
        // Tier 4: the next coming event, if any
        if (p.tier >= 4) {
            lines.add(p.coming.isEmpty()
                    ? Component.m_237115_("auren_storms.radar.coming.none")
                    : Component.m_237110_("auren_storms.radar.coming", p.coming, span(p.comingTicks)));
        }
        // Tier 3: temperature, CAPE, shear and humidity here
        if (p.tier >= 3) {
            lines.add(Component.m_237110_("auren_storms.radar.here",
                    String.format("%.0f", p.hereC), Math.round(p.hereCape),
                    Component.m_237115_("auren_storms.radar.cape." + capeWord(p.hereCape))));
            lines.add(Component.m_237110_("auren_storms.radar.shear",
                    String.format("%.2f", p.hereShear), Math.round(p.hereHumidity * 100f)));
        }
        // Wind direction and speed
        if (p.tier >= 2) {
            lines.add(Component.m_237110_("auren_storms.radar.wind",
                    compass(p.windAngle + 180), String.format("%.1f", p.windSpeed)));
        }
        // Surface pressure here and its trend
        if (p.hereHPa > 0) {
            // The trend thresholds are symmetric: 1.5 or more is fast and 0.4 or more is slow, in
            // either direction, and anything between ±0.4 is steady.
            String trend = p.hereTrend >= 1.5 ? "rising_fast"
                    : p.hereTrend >= 0.4 ? "rising"
                    : p.hereTrend <= -1.5 ? "falling_fast"
                    : p.hereTrend <= -0.4 ? "falling" : "steady";
            lines.add(Component.m_237110_("auren_storms.radar.pressure", Math.round(p.hereHPa),
                    Component.m_237115_("auren_storms.radar.trend." + trend)));
        }
        for (RadarPacket.Event e : p.events) {
            lines.add(Component.m_237110_("auren_storms.radar.event." + e.kind(),
                    String.format("%+.0f", e.c()), String.format("%.1f", e.daysLeft())));
        }
        // One line per front, coming or past
        for (RadarPacket.FrontMark f : p.fronts) {
            lines.add(Component.m_237110_(f.distance() >= 0
                            ? "auren_storms.radar.front.coming" : "auren_storms.radar.front.past",
                    Component.m_237115_("auren_storms.radar.front." + f.type()), Math.abs(f.distance())));
        }
        // Nearest echoes first: along-track distance says when one arrives, cross-track
        // distance whether it passes close enough to matter
        List<RadarPacket.Echo> named = new ArrayList<>(p.echoes.stream()
                .filter(e -> p.tier >= 2 && !e.kind().equals("cloud")).toList());
        named.sort(Comparator.comparingDouble(e -> Math.hypot(e.x() - px, e.z() - pz)));
        if (!named.isEmpty()) {
            lines.add(Component.m_237115_("auren_storms.radar.storms"));
        }
        for (RadarPacket.Echo e : named.subList(0, Math.min(6, named.size()))) {
            double dx = px - e.x(), dz = pz - e.z();
            double r = Math.toRadians(e.heading());
            // along is the player's offset from the echo projected on the heading, and miss is the
            // sideways distance. An echo 3600 units behind the player along its track with a miss
            // of 200 gets an ETA of 20 (along / 3 / 60); an echo moving away gets none.
            double along = dx * -Math.sin(r) + dz * Math.cos(r);
            double miss = Math.abs(dx * Math.cos(r) + dz * Math.sin(r));
            String eta = (along > 0 && miss < 400)
                    ? Component.m_237110_("auren_storms.radar.eta", Math.round(along / 3.0 / 60.0)).getString() : "";
            lines.add(Component.m_237110_("auren_storms.radar.storm",
                    Component.m_237115_("auren_storms.kind." + e.kind()), stage(e),
                    Math.round(Math.hypot(dx, dz)), compass(Math.toDegrees(Math.atan2(-dx, dz))), eta));
        }
        lines.add(Component.m_237115_("auren_storms.radar.legend." + layer.name().toLowerCase(Locale.ROOT)));

        for (Component c : lines) {
            for (FormattedCharSequence seq : f_96547_.m_92923_(c, w)) {
                // Text stops 36 px above the map's bottom edge when the upgrade button is present,
                // which clears the button 24 px up, and 10 px above it otherwise. Any lines left
                // over are simply not drawn.
                if (y > mapY + size - (info.canUpgrade() ? 36 : 10)) {
                    return;
                }
                g.m_280649_(f_96547_, seq, x, y, INK, false);
                y += 10;
            }
            y += 2;
        }
    }

    /**
     * A tick count as minutes, or as hours from 90 minutes up.
     */
    private static String span(int ticks) {
        // One unit is 1200 ticks, with at least 1. For example, 6000 ticks gives "5 min", 108000
        // ticks gives 90, which rounds 1.5 up to "2 h", and 0 ticks gives "1 min".
        int minutes = Math.max(1, Math.round(ticks / 1200f));
        return minutes < 90 ? minutes + " min" : Math.round(minutes / 60f) + " h";
    }

    private static net.minecraft.network.chat.Component stage(RadarPacket.Echo e) {
        int s = e.stage();
        if (e.cyclone()) {
            // For cyclones, stage 5 and up gives C1 onward (stage 9 is C5), stage 4 gives T.S.,
            // and lower stages show a dash.
            return Component.m_237113_(s >= 5 ? "C" + (s - 4) : (s == 4 ? "T.S." : "—"));
        }
        return Component.m_237115_(switch (s) {
            case 0 -> "auren_storms.stage.rain";
            case 1 -> "auren_storms.stage.thunder";
            case 2 -> "auren_storms.stage.wind";
            case 3 -> "auren_storms.stage.hail";
            case 4 -> "auren_storms.stage.forming";
            // Stages 5 and above map to f1–f5 keys, capped so that stage 10 and beyond all read
            // f5.
            default -> "auren_storms.stage.f" + Math.min(5, s - 4);
        });
    }

    /**
     * The atmosphere vocabulary for a CAPE reading.
     */
    static String capeWord(double cape) {
        // These bands match the first CAPE overlay bands, so the word agrees with the colour of
        // the cell.
        if (cape < 300) {
            return "stable";
        }
        if (cape < 1000) {
            return "marginal";
        }
        if (cape < 2000) {
            return "moderate";
        }
        if (cape < 3000) {
            return "strong";
        }
        return "extreme";
    }

    /**
     * CAPE overlay colour: clear below 300, then green through yellow, orange and red to magenta.
     */
    private static int capeColour(int v) {
        if (v < 300) {
            return 0x00000000;
        }
        if (v < 1000) {
            return 0x6028C040;
        }
        if (v < 2000) {
            return 0x80E0D030;
        }
        if (v < 3000) {
            return 0x90F08020;
        }
        if (v < 4000) {
            return 0xA0E03030;
        }
        return 0xB0F040F0;
    }

    /**
     * Temperature overlay colour, interpolated between stops from blue at -20 to red at 40.
     *
     * @param c temperature in degrees
     */
    private static int tempColour(int c) {
        final int[][] stops = {{-20, 0x3050A0}, {0, 0x60C0F0}, {10, 0x60C080},
                {20, 0xE0D050}, {30, 0xF08030}, {40, 0xD02020}};
        // Values at or below -20 and above 40 are clamped to the end colours. Inside the range the
        // two surrounding stops are blended; for example, 15 lies halfway between 10 and 20 and
        // gives 0x90A0C868.
        if (c <= stops[0][0]) {
            return 0x90000000 | stops[0][1];
        }
        for (int i = 1; i < stops.length; i++) {
            if (c <= stops[i][0]) {
                float t = (c - stops[i - 1][0]) / (float) (stops[i][0] - stops[i - 1][0]);
                return 0x90000000 | lerp(stops[i - 1][1], stops[i][1], t);
            }
        }
        return 0x90000000 | stops[stops.length - 1][1];
    }

    /**
     * Each colour is split into 8-bit red, green and blue, each channel is blended by t, and the
     * channels are repacked with no alpha; the caller adds the alpha.
     */
    private static int lerp(int a, int b, float t) {
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int gr = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return r << 16 | gr << 8 | bl;
    }

    /**
     * A bearing in degrees to one of eight compass words.
     */
    static String compass(double bearing) {
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The double modulo also normalises negative bearings, and rounding to the nearest 45°
        // makes 337.5° and above wrap back to N. For example, -100 becomes 260, which rounds to
        // index 6 (W), and 350 gives 8, which wraps to 0 (N).
        return names[(int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8];
    }

    private static void disc(GuiGraphics g, int x, int z, int r, int colour) {
        for (int dz = -r; dz <= r; dz++) {
            // The disc is filled one row at a time, each row half as wide as sqrt(r² − dz²).
            int w = (int) Math.sqrt(r * r - dz * dz);
            g.m_280509_(x - w, z + dz, x + w + 1, z + dz + 1, colour);
        }
    }

    private static void ring(GuiGraphics g, int x, int z, int r, int colour) {
        // The ring is plotted as single pixels, with at least 16 points and six per unit of
        // radius; a radius of 3 gives 18.
        int steps = Math.max(16, r * 6);
        for (int i = 0; i < steps; i++) {
            double a = i * 2 * Math.PI / steps;
            int px = x + (int) Math.round(Math.cos(a) * r);
            int pz = z + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(px, pz, px + 1, pz + 1, colour);
        }
    }

    private static void line(GuiGraphics g, int x0, int z0, int x1, int z1, int colour, boolean dashed) {
        // The step count is the longer axis, so each step moves about one pixel and the line has
        // no gaps. When both ends coincide, steps is 0 and one pixel is drawn.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        for (int i = 0; i <= steps; i++) {
            // A dashed line draws 4 steps and then skips 4.
            if (dashed && (i / 4) % 2 == 1) {
                continue;
            }
            int x = x0 + (steps == 0 ? 0 : (x1 - x0) * i / steps);
            int z = z0 + (steps == 0 ? 0 : (z1 - z0) * i / steps);
            g.m_280509_(x, z, x + 1, z + 1, colour);
        }
    }

    /**
     * A frontal-symbol triangle: base centred at (x,z) spanning (lx,lz), apex s pixels along (dx,dz).
     */
    private static void triangle(GuiGraphics g, int x, int z, double dx, double dz,
                                 double lx, double lz, int s, int colour) {
        for (int h = 0; h <= s; h++) {
            // The half-width shrinks from 0.6·s at the base to 0 at the apex; for s = 6 the base
            // is about 7 px across.
            double half = (s - h) * 0.6;
            int x0 = (int) Math.round(x + dx * h - lx * half);
            int z0 = (int) Math.round(z + dz * h - lz * half);
            int x1 = (int) Math.round(x + dx * h + lx * half);
            int z1 = (int) Math.round(z + dz * h + lz * half);
            line(g, x0, z0, x1, z1, colour, false);
        }
    }

    /**
     * A frontal-symbol semicircle: the half of a disc around (x,z) on the side (dx,dz) points to.
     */
    private static void semicircle(GuiGraphics g, int x, int z, double dx, double dz,
                                   int r, int colour) {
        for (int yy = -r; yy <= r; yy++) {
            for (int xx = -r; xx <= r; xx++) {
                // A pixel is kept when it lies inside the radius and its dot product with (dx,dz)
                // is not negative, which yields the half facing (dx,dz).
                if (xx * xx + yy * yy <= r * r && (xx * dx + yy * dz) >= 0) {
                    g.m_280509_(x + xx, z + yy, x + xx + 1, z + yy + 1, colour);
                }
            }
        }
    }

    /**
     * The player arrow: a white triangle pointing along their facing.
     */
    private static void arrow(GuiGraphics g, int x, int z, float yaw) {
        double r = Math.toRadians(yaw);
        double dx = -Math.sin(r), dz = Math.cos(r); // facing direction on screen
        // The base is 4 px behind the player's point and the apex 8 px beyond the base, so the tip
        // sits 4 px ahead along the facing.
        triangle(g, x - (int) (dx * 4), z - (int) (dz * 4), dx, dz, -dz, dx, 8, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
