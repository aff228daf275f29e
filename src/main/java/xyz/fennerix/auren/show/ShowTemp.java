/*
 * Swaps blocks temporarily and restores them later, storing one record per position in ShowData's
 * temp list with the dimension, the packed position, the previous state, the expiry game time and
 * the owner. place validates the spot, then either extends an existing record or appends a new
 * one, and only then sets the block. tick restores expired records in loaded positions, calling
 * the beforeRestore hooks first, and rewrites the list without them. A static index from dimension
 * and position to record spares place a full scan; it is rebuilt whenever the list object or its
 * size changes.
 */
package xyz.fennerix.auren.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Temporary blocks. A placed temp block remembers what stood there and puts it
 * back when its time runs out; the records are persisted in ShowData under
 * `temp`, so a restart mid-window still restores them.
 */
public final class ShowTemp {
    /**
     * Upper bound on pending records across all owners and dimensions; place refuses once it is
     * reached rather than evicting.
     */
    public static final int CAP = 16384;
    /**
     * Hooks run in registration order and stay for the life of the class, since nothing here
     * removes one.
     */
    private static final List<BiConsumer<ServerLevel, BlockPos>> BEFORE_RESTORE = new ArrayList<>();

    /** A hook that runs just before a temp block is restored in `tick`. */
    public static void beforeRestore(BiConsumer<ServerLevel, BlockPos> hook) {
        BEFORE_RESTORE.add(hook);
    }

    /** Place a temporary replacement block that reverts after the given seconds. */
    public static boolean place(ServerLevel level, BlockPos pos, BlockState state, int seconds, String owner) {
        return ShowTemp.place(level, pos, state, seconds, owner, false);
    }

    /**
     * Place one temporary block in a loaded, in-border, in-height position.
     * With allowProtected, non-replaceable blocks may be replaced too; blocks
     * with a block entity never are.
     */
    public static boolean place(ServerLevel level, BlockPos pos, BlockState state, int seconds, String owner,
            boolean allowProtected) {
        // These are the loaded, border and height conditions from the doc comment; any failure
        // places nothing and records nothing.
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || level.m_151570_(pos)) {
            return false;
        }
        BlockState old = level.m_8055_(pos);
        // Blocks with a block entity are refused even with allowProtected, because a record saves
        // only the block state, so their contents could not be put back.
        if ((!allowProtected && !old.m_247087_()) || level.m_7702_(pos) != null) {
            return false;
        }
        // Block states are shared instances, so identity compare suffices; placing the same state
        // succeeds with no record, so nothing is restored later.
        if (old == state) {
            return true;
        }
        ShowData data = ShowData.get(level.m_7654_());
        ListTag temp = data.list("temp");
        if (temp.size() >= CAP) {
            return false;
        }
        // The cap check runs first, so at the cap even re-placing over an existing record fails.
        String key = key(level.m_46472_().m_135782_().toString(), pos.m_121878_());
        CompoundTag t = ShowTemp.index(temp).get(key);
        if (t != null) {
            // Expiry is in game ticks at 20 per second, e.g. time 1000 and 30 seconds gives 1600,
            // on the same clock tick compares against. Re-placing keeps the later deadline and
            // leaves was untouched, so the first block is still the one restored.
            long until = level.m_7654_().m_129783_().m_46467_() + seconds * 20L;
            t.m_128356_("until", Math.max(t.m_128454_("until"), until)); // extend, don't stack
            level.m_46597_(pos, state);
            data.m_77762_();
            return true;
        }
        t = new CompoundTag();
        t.m_128359_("dim", level.m_46472_().m_135782_().toString());
        t.m_128356_("pos", pos.m_121878_());
        t.m_128365_("was", NbtUtils.m_129202_(old));
        t.m_128356_("until", level.m_7654_().m_129783_().m_46467_() + seconds * 20L);
        t.m_128359_("owner", owner);
        temp.add(t);
        // Keep the index in step with the list that just grew.
        ShowTemp.INDEX.put(key(t.m_128461_("dim"), t.m_128454_("pos")), t);
        // Updating indexed and indexedSize stops the next index call from taking the grown list as
        // changed and rebuilding.
        indexed = temp;
        indexedSize = temp.size();
        data.m_77762_();
        level.m_46597_(pos, state);
        return true;
    }

    // Temp records keyed by dimension+position, rebuilt when the backing list
    // or its size changes.
    private static final Map<String, CompoundTag> INDEX = new HashMap<>();
    /**
     * indexed is compared by identity to catch ShowData replacing the list; indexedSize starts at
     * -1 so the first call always rebuilds and catches appends made outside place.
     */
    private static ListTag indexed;
    private static int indexedSize = -1;

    /**
     * The packed position identifies one block in one dimension, so dim|pos is unique per record.
     */
    static String key(String dim, long pos) { return dim + "|" + pos; }

    /**
     * Edits to a record's fields keep the same object in INDEX, so extending until needs no
     * rebuild.
     */
    static Map<String, CompoundTag> index(ListTag list) {
        if (list != indexed || list.size() != indexedSize) {
            INDEX.clear();
            for (int i = 0; i < list.size(); i++) {
                INDEX.put(key(list.m_128728_(i).m_128461_("dim"), list.m_128728_(i).m_128454_("pos")), list.m_128728_(i));
            }
            indexed = list;
            indexedSize = list.size();
        }
        return INDEX;
    }

    /**
     * Linear scan over all records, independent of the index.
     */
    public static int count(MinecraftServer server, String owner) {
        int n = 0;
        for (Tag t : ShowData.get(server).list("temp")) {
            if (((CompoundTag) t).m_128461_("owner").equals(owner)) n++;
        }
        return n;
    }

    /** Revert every expired placement in a loaded position (or every placement when all is set). */
    public static void tick(MinecraftServer server, boolean all) {
        ShowData data = ShowData.get(server);
        ListTag temp = data.list("temp");
        if (temp.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        ListTag keep = new ListTag();
        boolean changed = false;
        for (int i = 0; i < temp.size(); i++) {
            CompoundTag t = temp.m_128728_(i);
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(t.m_128461_("dim"))));
            BlockPos pos = BlockPos.m_122022_(t.m_128454_("pos"));
            boolean expired = all || t.m_128454_("until") <= now;
            // Expired records in unloaded positions or missing dimensions are kept and retried on
            // a later call; with all set, unloaded positions are restored too, but a missing
            // dimension still keeps the record.
            if (expired && level != null && (level.m_46805_(pos) || all)) {
                for (BiConsumer<ServerLevel, BlockPos> hook : BEFORE_RESTORE) {
                    hook.accept(level, pos);
                }
                // was is decoded against the level's block registry before being set.
                BlockState was = NbtUtils.m_247651_(
                        level.m_246945_(Registries.f_256747_), t.m_128469_("was"));
                level.m_46597_(pos, was.m_60795_() ? Blocks.f_50016_.m_49966_() : was);
                changed = true;
            } else {
                keep.add(t);
            }
        }
        if (changed) {
            // A new list replaces the old one, which is why the index must be invalidated.
            data.root.m_128365_("temp", keep);
            indexed = null; // forces the index to rebuild against the new list
            data.m_77762_();
        }
    }

    /** Force-expire the temp blocks of one owner. */
    public static void clearOwner(MinecraftServer server, String owner) {
        ListTag temp = ShowData.get(server).list("temp");
        for (int i = 0; i < temp.size(); i++) {
            if (temp.m_128728_(i).m_128461_("owner").equals(owner)) {
                // Setting until to 0 expires the records for the tick below; those in unloaded
                // positions stay and revert on a later tick once loaded.
                temp.m_128728_(i).m_128356_("until", 0L);
            }
        }
        tick(server, false);
    }

    private ShowTemp() {}
}
