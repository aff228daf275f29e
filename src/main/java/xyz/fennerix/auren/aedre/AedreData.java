/*
 * Holds the world's ǣdre state in one SavedData object, fetched through get, which loads it from
 * the saved tag or creates an empty one under NAME. Callers read and change the public maps
 * directly, so whoever changes them must also mark the data changed for the save to write it.
 * state and health create a line's entry the first time it is asked for, using that line's
 * definition. m_7176_ writes every map to nested compound tags and load reads the same keys back,
 * so the two must always be changed together.
 */
package xyz.fennerix.auren.aedre;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.util.AtomicFiles;

/**
 * The ǣdre's SavedData: the state of each line, who owes for its tearing,
 * the stain of each character, the stones and the siphons.
 */
public final class AedreData extends SavedData {

    /**
     * The key under which the data is kept in storage; renaming it would leave state saved under
     * the old name unread.
     */
    public static final String NAME = "auren_aedre";
    /** The owner key used for amounts owed by no one in particular. */
    public static final String NOBODY = "";

    /** The state of one line. */
    public static final class LineState {
        /**
         * available is what is left on the line, and health divides it by capacity; capacity and
         * refillPerHour are copied from the line definition only when the entry is first created,
         * and are saved with it from then on.
         */
        public double available;
        public int capacity;
        public int refillPerHour;
        public long heardAt;
        /** When a storm was last brought over this line, world time. */
        public long lastStorm;
    }

    /**
     * Keyed by line name; entries are added by state() or load and are never removed in this
     * class.
     */
    public final Map<String, LineState> lines = new HashMap<>();
    /** Who caused the tearing, by line: character id to amount owed. */
    public final Map<String, Map<String, Double>> owed = new HashMap<>();
    /** Stain still owed, by character. */
    public final Map<String, Double> stainOwed = new HashMap<>();
    /** The stain of each character. */
    public final Map<String, Double> stain = new HashMap<>();
    /** The positions of the stones. */
    public final Set<BlockPos> stones = new HashSet<>();
    /** Siphons by position, to the name of the line they draw from. */
    public final Map<BlockPos, String> siphons = new HashMap<>();

    /**
     * One instance per server, reached through the storage of the level that m_129783_ returns;
     * load runs when a saved tag exists, and otherwise the no-argument constructor gives empty
     * maps.
     */
    public static AedreData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(AedreData::load, AedreData::new, NAME);
    }

    /**
     * computeIfAbsent builds the entry once, starting full (available equals capacity), and marks
     * the data changed so the new entry gets saved. Later edits to a line's capacity or refill
     * never reach an entry that already exists.
     */
    public LineState state(Lines.Line line) {
        return lines.computeIfAbsent(line.name, name -> {
            LineState created = new LineState();
            created.capacity = line.capacity;
            created.refillPerHour = line.refillPerHour;
            created.available = line.capacity;
            m_77762_();
            return created;
        });
    }

    /** The fraction of the line that is still there, 0..1. */
    public double health(Lines.Line line) {
        LineState s = state(line);
        // A capacity of zero or less reads as 0 instead of dividing by it. Otherwise the result is
        // clamped to 0..1: available 30 of 120 gives 0.25, and available 150 of 120 gives 1.
        return s.capacity <= 0 ? 0
                : Math.max(0, Math.min(1, s.available / (double) s.capacity));
    }

    public double stainOf(String characterId) {
        // A character with no recorded stain has 0.
        return stain.getOrDefault(characterId, 0.0);
    }

    // --- Persistence ---------------------------------------------------

    private static AedreData load(CompoundTag tag) {
        // Each section is read under the same key names that m_7176_ writes.
        AedreData data = new AedreData();
        CompoundTag lns = tag.m_128469_("lines");
        for (String name : lns.m_128431_()) {
            CompoundTag l = lns.m_128469_(name);
            LineState s = new LineState();
            s.available = l.m_128459_("available");
            s.capacity = l.m_128451_("capacity");
            s.refillPerHour = l.m_128451_("refill");
            s.heardAt = l.m_128454_("heardAt");
            s.lastStorm = l.m_128454_("lastStorm");
            data.lines.put(name, s);
        }
        CompoundTag owedTag = tag.m_128469_("owed");
        for (String line : owedTag.m_128431_()) {
            CompoundTag by = owedTag.m_128469_(line);
            Map<String, Double> per = new HashMap<>();
            // Owners saved as "_" are turned back into NOBODY, which undoes the substitution made
            // when writing.
            for (String who : by.m_128431_()) {
                // The empty owner is stored under an underscore.
                per.put(who.equals("_") ? NOBODY : who, by.m_128459_(who));
            }
            data.owed.put(line, per);
        }
        CompoundTag stainOwedTag = tag.m_128469_("stainOwed");
        for (String who : stainOwedTag.m_128431_()) {
            data.stainOwed.put(who, stainOwedTag.m_128459_(who));
        }
        CompoundTag stainTag = tag.m_128469_("stain");
        for (String who : stainTag.m_128431_()) {
            data.stain.put(who, stainTag.m_128459_(who));
        }
        // Stones are stored as one flat array of packed longs and are unpacked with the same
        // BlockPos packing that the save uses.
        for (long p : tag.m_128467_("stones")) {
            data.stones.add(BlockPos.m_122022_(p));
        }
        CompoundTag siphonTag = tag.m_128469_("siphons");
        // Siphon positions are stored as keys, so each one is a packed long written as a decimal
        // string and parsed back here.
        for (String p : siphonTag.m_128431_()) {
            data.siphons.put(BlockPos.m_122022_(Long.parseLong(p)),
                    siphonTag.m_128461_(p));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each line becomes its own compound under its name; these key names must match the ones
        // load reads.
        CompoundTag lns = new CompoundTag();
        lines.forEach((name, s) -> {
            CompoundTag l = new CompoundTag();
            l.m_128347_("available", s.available);
            l.m_128405_("capacity", s.capacity);
            l.m_128405_("refill", s.refillPerHour);
            l.m_128356_("heardAt", s.heardAt);
            l.m_128356_("lastStorm", s.lastStorm);
            lns.m_128365_(name, l);
        });
        tag.m_128365_("lines", lns);

        CompoundTag owedTag = new CompoundTag();
        owed.forEach((line, per) -> {
            CompoundTag by = new CompoundTag();
            // The empty NOBODY owner is written under "_", and load restores it.
            per.forEach((who, amount) ->
                    by.m_128347_(who.isEmpty() ? "_" : who, amount));
            owedTag.m_128365_(line, by);
        });
        tag.m_128365_("owed", owedTag);

        CompoundTag stainOwedTag = new CompoundTag();
        // Character ids become the keys directly, each with its amount as a double.
        stainOwed.forEach(stainOwedTag::m_128347_);
        tag.m_128365_("stainOwed", stainOwedTag);
        CompoundTag stainTag = new CompoundTag();
        stain.forEach(stainTag::m_128347_);
        tag.m_128365_("stain", stainTag);

        // Every stone is packed to a long so that all of them fit in a single array tag.
        tag.m_128388_("stones", stones.stream()
                .mapToLong(BlockPos::m_121878_).toArray());
        CompoundTag siphonTag = new CompoundTag();
        siphons.forEach((pos, line) ->
                siphonTag.m_128359_(Long.toString(pos.m_121878_()), line));
        tag.m_128365_("siphons", siphonTag);
        return tag;
    }

    /**
     * Writes the state atomically to its file when dirty. If the write
     * fails, the data stays dirty so the save is tried again.
     */
    @Override
    public void m_77757_(File target) {
        // Nothing is written while the data is unchanged.
        if (!m_77764_()) {
            return;
        }
        try {
            CompoundTag root = new CompoundTag();
            // The state is wrapped under a "data" key in a root tag, and NbtUtils.m_264171_ is
            // applied to that root before it is streamed out.
            root.m_128365_("data", m_7176_(new CompoundTag()));
            NbtUtils.m_264171_(root);
            // The changed flag is cleared only after AtomicFiles.write returns; when the write
            // throws, the clear is skipped and the next save tries again.
            AtomicFiles.write(target.toPath(), out ->
                    NbtIo.m_128947_(root, out));
            m_77760_(false);
        } catch (IOException e) {
            AurenMod.LOG.error(
                    "Auren: could not save the \u01e2dre's state to {}; it stays "
                            + "dirty and will be retried", target, e);
        }
    }
}
