/*
 * Keeps a persisted table of arenas, one CompoundTag per id in ShowData's arenas section, and
 * drives each arena through its fight cycle. place stamps a template permanently, while raise
 * stamps it as timed temporary blocks owned by "arena:<id>". Both write the host name that selects
 * a Host registered through register. tick runs from ShowEvents about once a second. It tracks who
 * is inside each enabled arena, asks the host to spawn while players are present and no boss is
 * found, and resets an arena that has state once it has stood empty for EMPTY_SECONDS.
 */
package xyz.fennerix.auren.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * Placed arenas: each arena is a structure template placed in the world, with a host's behaviour bound
 * to the placement. The lifecycle—place, boss binding, empty-reset—is shared; per-host behaviour rides
 * the {@link Host} registry. Records are persisted server-wide in {@link ShowData}.
 */
public final class ShowArenas {

    /** A host's hooks: gate, entry notification, boss spawning, entity ownership, and a reset
     *  notification so the host can clear its own transient state. */
    public interface Host {
        /**
         * Gates the whole tick for an arena: when false, none of the entry notices, spawning or
         * empty-reset timing run for it.
         */
        boolean enabled(CompoundTag rec);
        default void entered(ServerPlayer p, String id, CompoundTag rec, boolean active) {}
        /**
         * Called again on every tick pass while players are inside and the record lacks cooling
         * and over, until the record holds a boss_uuid whose entity is found in the level.
         */
        void spawn(ServerLevel level, String id, CompoundTag rec, List<ServerPlayer> inside);
        /**
         * Decides which entities reset discards. It is tested against everything in the arena box
         * grown by four blocks.
         */
        boolean owns(Entity e);
        default void wasReset(MinecraftServer server, String id, CompoundTag rec) {}
    }

    private static final Map<String, Host> HOSTS = new HashMap<>();
    /**
     * Holds, per arena, the players already counted as inside. It lives only in memory, so after a
     * restart every player present is announced again.
     */
    private static final Map<String, Set<UUID>> ENTERED = new HashMap<>();
    public static final int EMPTY_SECONDS = 30;

    /**
     * Hosts are keyed by the string stored in each record's host field. A record whose host is
     * unregistered is skipped by tick and gets no entity cleanup on reset.
     */
    public static void register(String host, Host h) { HOSTS.put(host, h); }

    // --- records ---------------------------------------------------------

    public static CompoundTag all(MinecraftServer server) {
        // Returns the live section, so edits change the stored data. Callers then mark ShowData
        // dirty or force it.
        return ShowData.get(server).section("arenas");
    }

    public static CompoundTag record(MinecraftServer server, String id) {
        return all(server).m_128469_(id);
    }

    /**
     * Place a host's arena for {@code boss}: stamp the template at the staff's feet and record the
     * placement (server-wide, persisted). Returns the generated arena id, {@code <boss>_<n>}.
     */
    public static String place(ServerPlayer staff, String host, String boss, ResourceLocation template,
                               Consumer<CompoundTag> extra, Consumer<String> audit) {
        ServerLevel level = staff.m_284548_();
        StructureTemplate t = level.m_215082_().m_230407_(template).orElseThrow(
                () -> new IllegalArgumentException("The arena template " + template + " is missing."));
        Vec3i size = t.m_163801_();
        // Centres the template horizontally on the staff's block and sinks it one block. For
        // example, a 21×10×15 template shifts by (-10, -1, -7), with integer division dropping the
        // odd half.
        BlockPos origin = staff.m_20183_().m_7918_(-size.m_123341_() / 2, -1, -size.m_123343_() / 2);
        CompoundTag arenas = all(staff.f_8924_);
        // Numbers arenas by counting existing keys with the boss_ prefix: with golem_1 and golem_2
        // present, the next id is golem_3. The count also includes other bosses whose names begin
        // with this one's name plus an underscore.
        String id = boss + "_" + (arenas.m_128431_().stream().filter(k -> k.startsWith(boss + "_")).count() + 1);
        while (arenas.m_128441_(id)) id += "b"; // collision guard
        audit.accept("arena place staff=" + staff.m_20148_() + " host=" + host + " boss=" + boss + " at=" + origin.m_123344_());
        CompoundTag rec = new CompoundTag();
        rec.m_128359_("host", host); rec.m_128359_("boss", boss); rec.m_128359_("template", template.toString());
        rec.m_128359_("dim", level.m_46472_().m_135782_().toString());
        rec.m_128356_("origin", origin.m_121878_());
        rec.m_128405_("sx", size.m_123341_()); rec.m_128405_("sy", size.m_123342_()); rec.m_128405_("sz", size.m_123343_());
        // Runs after the base fields are written, so the host's extra keys may overwrite any of
        // them.
        extra.accept(rec);
        arenas.m_128365_(id, rec);
        // The record reaches disk before any block is placed, so if the stamp below throws, the
        // placement is still recorded.
        ShowData.get(staff.f_8924_).force(staff.f_8924_); // placements must survive restarts
        t.m_230328_(level, origin, origin, new StructurePlaceSettings(), level.f_46441_, 2);
        return id;
    }

    /**
     * Raise an arena around a live fight: stamp the template out from {@code centre} as temporary blocks
     * lasting {@code seconds}. Returns the staff-addressable id.
     */
    public static String raise(ServerLevel level, BlockPos centre, String host, String boss,
                               ResourceLocation template, int seconds,
                               Consumer<CompoundTag> extra) {
        StructureTemplate t = level.m_215082_().m_230407_(template).orElseThrow(
                () -> new IllegalArgumentException("The arena template " + template + " is missing."));
        Vec3i size = t.m_163801_();
        BlockPos origin = centre.m_7918_(-size.m_123341_() / 2, -1, -size.m_123343_() / 2);
        CompoundTag arenas = all(level.m_7654_());
        // The suffix is the overworld game time in hex. Two raises of one boss in the same game
        // tick therefore share an id, and the later record replaces the earlier one.
        String id = "raised_" + boss + "_" + Long.toHexString(level.m_7654_().m_129783_().m_46467_());
        CompoundTag rec = new CompoundTag();
        rec.m_128359_("host", host); rec.m_128359_("boss", boss); rec.m_128359_("template", template.toString());
        // Because of this flag, tick resets the arena once it is empty even without a boss. reset
        // also skips the restamp and drops the record.
        rec.m_128379_("raised", true);
        rec.m_128359_("dim", level.m_46472_().m_135782_().toString());
        rec.m_128356_("origin", origin.m_121878_());
        rec.m_128405_("sx", size.m_123341_()); rec.m_128405_("sy", size.m_123342_()); rec.m_128405_("sz", size.m_123343_());
        extra.accept(rec);
        arenas.m_128365_(id, rec);
        ShowData.get(level.m_7654_()).force(level.m_7654_()); // placements must survive restarts
        // Stamp the template block by block as temporary blocks owned by this arena.
        CompoundTag nbt = t.m_74618_(new CompoundTag());
        ListTag palette = nbt.m_128437_("palette", 10);
        List<BlockState> states = new ArrayList<>();
        for (Tag p : palette)
            states.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), (CompoundTag) p));
        for (Tag b : nbt.m_128437_("blocks", 10)) {
            CompoundTag bt = (CompoundTag) b;
            ListTag p = bt.m_128437_("pos", 3);
            BlockState state = states.get(bt.m_128451_("state"));
            if (state.m_60713_(Blocks.f_50454_)) continue; // structure voids leave the world untouched
            ShowTemp.place(level, origin.m_7918_(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), state, seconds,
                    "arena:" + id, true);
        }
        return id;
    }

    public static ServerLevel level(MinecraftServer server, CompoundTag rec) {
        // Returns null when no loaded level matches the stored dimension, and every caller checks
        // for that.
        return server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(rec.m_128461_("dim"))));
    }

    public static AABB box(CompoundTag rec) {
        BlockPos o = BlockPos.m_122022_(rec.m_128454_("origin"));
        return new AABB(o, o.m_7918_(rec.m_128451_("sx"), rec.m_128451_("sy"), rec.m_128451_("sz")));
    }

    public static boolean inside(String id, Entity e) {
        if (id.isEmpty() || !(e.m_9236_() instanceof ServerLevel sl)) return false;
        CompoundTag rec = all(sl.m_7654_()).m_128469_(id);
        return !rec.m_128456_() && rec.m_128461_("dim").equals(sl.m_46472_().m_135782_().toString())
                && box(rec).m_82390_(e.m_20182_());
    }

    /** The arena id bounding this entity, else {@code ""}. */
    public static String at(Entity e) {
        if (!(e.m_9236_() instanceof ServerLevel sl)) return "";
        // Scans every arena. If boxes overlap, the result is whichever matching id the key
        // iteration reaches first.
        for (String id : all(sl.m_7654_()).m_128431_()) if (inside(id, e)) return id;
        return "";
    }

    public static boolean active(MinecraftServer server, String id, UUID boss) {
        CompoundTag rec = all(server).m_128469_(id);
        // True only when the record holds a boss_uuid equal to the given one. activeArena below
        // only asks whether any boss_uuid is held.
        return !rec.m_128456_() && rec.m_128403_("boss_uuid") && rec.m_128342_("boss_uuid").equals(boss);
    }

    public static boolean activeArena(MinecraftServer server, String id) {
        CompoundTag rec = all(server).m_128469_(id);
        return !rec.m_128456_() && rec.m_128403_("boss_uuid");
    }

    public static List<ServerPlayer> players(MinecraftServer server, String id) {
        CompoundTag rec = all(server).m_128469_(id);
        ServerLevel level = rec.m_128456_() ? null : level(server, rec);
        if (level == null) return List.of();
        AABB box = box(rec);
        return level.m_6907_().stream().filter(p -> box.m_82390_(p.m_20182_()) && !p.m_5833_()).toList();
    }

    // --- reset -----------------------------------------------------------

    /** Discard the host's entities inside the volume (survivors included), restore the template, clear state. */
    public static void reset(MinecraftServer server, String id) {
        CompoundTag arenas = all(server);
        CompoundTag rec = arenas.m_128469_(id);
        if (rec.m_128456_()) return;
        ServerLevel level = level(server, rec);
        Host host = HOSTS.get(rec.m_128461_("host"));
        // Removes the fight's transient keys first, so the record passed to wasReset is already
        // cleared. The over flag is left in place.
        rec.m_128473_("boss_uuid"); rec.m_128473_("rule"); rec.m_128473_("emptySince"); rec.m_128473_("cooling");
        // Clear the temporary blocks this arena owns.
        ShowTemp.clearOwner(server, "arena:" + id);
        // If the dimension is not loaded, the keys are still cleared but entities and blocks stay
        // as they are.
        if (level != null) {
            // The box grows by four blocks on each side, so owned entities just past the walls are
            // discarded too. With no registered host, no entity is touched.
            if (host != null) for (Entity e : level.m_6443_(Entity.class, box(rec).m_82400_(4.0), host::owns))
                e.m_146870_();
            if (!rec.m_128471_("raised")) // raised arenas consist of temporary blocks only
              level.m_215082_().m_230407_(new ResourceLocation(rec.m_128461_("template")))
                    .ifPresent(t -> {
                        BlockPos origin = BlockPos.m_122022_(rec.m_128454_("origin"));
                        // Restamps the template over the fight's changes. A template that can no
                        // longer be found is skipped without error.
                        t.m_230328_(level, origin, origin, new StructurePlaceSettings(), level.f_46441_, 2);
                    });
        }
        ENTERED.remove(id);
        if (host != null) host.wasReset(server, id, rec);
        // Raised arenas are one-off: drop their record. Placed arenas stay.
        if (rec.m_128471_("raised")) arenas.m_128473_(id);
        // Marks dirty rather than forcing a write, so a reset is on disk only after the next save.
        ShowData.get(server).m_77762_();
    }

    /** Reset a placement and delete its record. */
    public static void remove(MinecraftServer server, String id) {
        // For a raised arena, reset has already dropped the record, so the removal below finds
        // nothing.
        reset(server, id);
        all(server).m_128473_(id);
        ShowData.get(server).m_77762_();
    }

    // --- ticks -----------------------------------------------------------

    public static void tick(MinecraftServer server) {
        CompoundTag arenas = all(server);
        if (arenas.m_128456_()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because reset can delete a raised arena's record in the middle of
        // the loop.
        for (String id : List.copyOf(arenas.m_128431_())) {
            CompoundTag rec = arenas.m_128469_(id);
            Host host = HOSTS.get(rec.m_128461_("host"));
            if (host == null || !host.enabled(rec)) continue;
            ServerLevel level = level(server, rec);
            if (level == null) continue;
            List<ServerPlayer> inside = players(server, id);
            // Notify the host once per visit; a player who leaves and comes back counts as a new visit.
            Set<UUID> seen = ENTERED.computeIfAbsent(id, k -> new HashSet<>());
            for (ServerPlayer p : inside) if (seen.add(p.m_20148_())) host.entered(p, id, rec, rec.m_128403_("boss_uuid"));
            // Runs after the notices, so the set afterwards equals exactly the players found
            // inside on this pass.
            seen.removeIf(u -> inside.stream().noneMatch(p -> p.m_20148_().equals(u)));
            // A boss that is recorded but not found in this level counts as dead, so spawn may be
            // asked again.
            boolean bossAlive = rec.m_128403_("boss_uuid") && level.m_8791_(rec.m_128342_("boss_uuid")) != null;
            if (!inside.isEmpty()) {
                rec.m_128473_("emptySince");
                if (!bossAlive && !rec.m_128471_("cooling") && !rec.m_128471_("over"))
                    host.spawn(level, id, rec, inside);
                continue;
            }
            // An empty arena with state to clear is reset once it has stayed empty for EMPTY_SECONDS.
            if ((rec.m_128403_("boss_uuid") || rec.m_128471_("cooling") || rec.m_128471_("raised"))
                    && (!rec.m_128441_("emptySince") || now - rec.m_128454_("emptySince") > EMPTY_SECONDS * 1000L)) {
                // Timing uses wall-clock milliseconds. The first empty pass only stamps
                // emptySince, and a pass more than 30 000 ms later resets the arena. Any pass with
                // a player inside clears the stamp and restarts the wait.
                if (!rec.m_128441_("emptySince")) { rec.m_128356_("emptySince", now); continue; }
                reset(server, id);
            }
        }
    }

    /** Boot sweep (server start): clear any state an unclean stop stranded. */
    public static void start(MinecraftServer server) {
        // Sweep every leftover temporary block first, so arena resets start from a clean volume.
        ShowTemp.tick(server, true);
        for (String id : List.copyOf(all(server).m_128431_())) {
            CompoundTag rec = all(server).m_128469_(id);
            // Cooling arenas are reset here along with active and raised ones, so a cooldown flag
            // does not survive a restart.
            if (rec.m_128403_("boss_uuid") || rec.m_128471_("cooling") || rec.m_128471_("raised"))
                reset(server, id);
        }
    }

    // --- queries (staff + widgets) ----------------------------------------

    /** Every placed arena, optionally by host: records as ListTag (boss_uuid swapped for an active flag). */
    public static ListTag describe(MinecraftServer server, String host) {
        ListTag out = new ListTag();
        CompoundTag arenas = all(server);
        for (String id : arenas.m_128431_()) {
            // Works on a copy, so swapping boss_uuid for the active flag leaves the stored record
            // intact. A null host lists every arena.
            CompoundTag t = arenas.m_128469_(id).m_6426_();
            if (host != null && !t.m_128461_("host").equals(host)) continue;
            t.m_128359_("id", id);
            t.m_128379_("active", t.m_128403_("boss_uuid"));
            t.m_128473_("boss_uuid");
            out.add(t);
        }
        return out;
    }

    private ShowArenas() {}
}
