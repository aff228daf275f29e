/*
 * Moves characters between their own world and the Elfhame dimension in two steps: beginIn or
 * beginOut records the request and schedules it, then tick, driven every server tick, carries it
 * out through land or home 60 ticks later. The three PENDING maps, keyed by player UUID, are
 * filled together and emptied together, and a player with an entry cannot start another crossing.
 * Return data (backPos, backDim, cameBy) is written to the character's ElfData tag on the way in
 * and read on the way home, where the binding is cleared, time away is rolled and food may spoil.
 * neverStranded is the per-second guard that forces players out.
 */
package xyz.fennerix.elfhame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.otherworld.AurenAudit;
import xyz.fennerix.auren.otherworld.OwHooks;
import xyz.fennerix.auren.otherworld.Rolls;
import xyz.fennerix.auren.show.Show;

/**
 * The crossing. Moves characters into and out of Elfhame after a short delay, and
 * handles what the time away does to them on their return.
 */
public final class Crossing
{
    public static final ResourceKey<Level> ELFHAME =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(AurenElfhame.MOD_ID, "elfhame"));

    public static boolean inElfhame(ServerPlayer p) { return p.m_9236_().m_46472_() == ELFHAME; }

    /** Cross from the world into Elfhame. Starts a delay and records where you came from. */
    public static boolean beginIn(ServerPlayer p, String how)
    {
        // A request is refused when the realm is off, the player is already in Elfhame or a
        // crossing is already pending; the caller gets false and nothing is recorded.
        if (!ElfConfig.on("realm") || inElfhame(p) || PENDING.containsKey(p.m_20148_())) return false;
        String id = AurenApi.characterId(p);
        if (id == null) return false;   // Elfhame needs a character
        CompoundTag c = ElfData.get(p.f_8924_).character(id);
        // The return point is recorded before the delay, so home and Changelings.leave use where
        // the player stood when the crossing began, not where they stand 60 ticks later.
        c.m_128356_("backPos", p.m_20183_().m_121878_());
        c.m_128359_("backDim", p.m_9236_().m_46472_().m_135782_().toString());
        c.m_128359_("cameBy", how);
        c.m_128356_("enteredAt", System.currentTimeMillis());
        ElfData.get(p.f_8924_).force(p.f_8924_);

        // The array holds the due tick and the direction: a crossing begun at server tick 1000 is
        // due at 1060, and 1 means going in.
        PENDING.put(p.m_20148_(), new long[]{p.f_8924_.m_129921_() + 60, 1});   // 3 seconds
        PENDING_PLAYER.put(p.m_20148_(), p);
        PENDING_WHY.put(p.m_20148_(), how);
        fx(p, true);
        AurenAudit.line(p.f_8924_, "elfhame: " + id + " crosses over (" + how + ")");
        return true;
    }

    /** Cross back out. */
    public static String beginOut(ServerPlayer p, String how)
    {
        // Returns "" when a crossing out was scheduled, "not here" when outside Elfhame or already
        // pending, and "bound" when the food binding refuses it.
        if (!inElfhame(p) || PENDING.containsKey(p.m_20148_())) return "not here";
        String id = AurenApi.characterId(p);
        CompoundTag c = ElfData.get(p.f_8924_).character(String.valueOf(id));
        boolean bound = ElfConfig.on("food") && c.m_128471_("bound");
        boolean ordinary = how.equals("way_came");
        // Only "way_came" is refused; staff, let_go, closed and carried_with_iron all pass a
        // binding, and with the food config off no one is refused.
        if (bound && ordinary) return "bound";        // the food binds; only the ordinary way is refused
        PENDING.put(p.m_20148_(), new long[]{p.f_8924_.m_129921_() + 60, 0});
        PENDING_PLAYER.put(p.m_20148_(), p);
        PENDING_WHY.put(p.m_20148_(), how);
        fx(p, false);
        return "";
    }

    /**
     * Written in beginIn and beginOut and removed together in tick; PENDING_PLAYER keeps the
     * player object so the crossing can still run if the player list has no match.
     */
    static final Map<UUID, long[]> PENDING = new HashMap<>();   // [due, goingIn(1)/out(0)]
    static final Map<UUID, String> PENDING_WHY = new HashMap<>();
    static final Map<UUID, ServerPlayer> PENDING_PLAYER = new HashMap<>();

    static void fx(ServerPlayer p, boolean in)
    {
        CompoundTag t = new CompoundTag();
        t.m_128359_("fx", "elf_cross");
        t.m_128379_("in", in);
        Show.send(p, t);
    }

    public static void tick(MinecraftServer server)
    {
        if (PENDING.isEmpty()) return;
        long now = server.m_129921_();
        // A copy of the entry set is walked so entries can be removed from PENDING inside the
        // loop.
        for (Map.Entry<UUID, long[]> e : new ArrayList<>(PENDING.entrySet()))
        {
            // An entry runs on the first tick whose count reaches its due tick.
            if (e.getValue()[0] > now) continue;
            PENDING.remove(e.getKey());
            String how = PENDING_WHY.remove(e.getKey());
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            ServerPlayer held = PENDING_PLAYER.remove(e.getKey());
            // The live player from the player list is preferred, the held object is the fallback,
            // and with neither the entry is dropped.
            if (p == null) p = held;
            if (p == null) continue;
            if (e.getValue()[1] == 1) land(p); else home(p, how);
        }
    }

    static void land(ServerPlayer p)
    {
        ServerLevel elf = p.f_8924_.m_129880_(ELFHAME);
        if (elf == null) return;   // the dimension is missing
        Sleepers.ensureHall(elf);   // make sure the sleepers' hall exists
        // x and z are divided by 8 with integer division, so x = 100 lands at 12 and x = -100 at
        // -12, and the height is taken from the heightmap at that column.
        BlockPos at = elf.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(p.m_146903_() / 8, 0, p.m_146907_() / 8));   // eight mortal steps to the Elven mile
        // Y is kept at least 2 above the level's minimum height, even where the heightmap gives
        // something lower.
        p.m_8999_(elf, at.m_123341_() + 0.5, Math.max(at.m_123342_(), elf.m_141937_() + 2),
                at.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());
        OwHooks.chronicle(p.f_8924_, "elfhame_entered", String.valueOf(AurenApi.characterId(p)), "");
        if (ElfConfig.on("changelings")) Changelings.leave(p);
    }

    /** Brings the player back to where they crossed from, and rolls how long they were gone. */
    static void home(ServerPlayer p, String how)
    {
        String id = String.valueOf(AurenApi.characterId(p));
        CompoundTag c = ElfData.get(p.f_8924_).character(id);
        // An empty backDim means the overworld, and a dimension that cannot be found falls back to
        // the level from m_129783_.
        ServerLevel dim = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(c.m_128461_("backDim").isEmpty() ? "minecraft:overworld" : c.m_128461_("backDim"))));
        if (dim == null) dim = p.f_8924_.m_129783_();

        // Without a backPos the player goes to the position m_220360_ gives for the target level.
        BlockPos pos = c.m_128441_("backPos") ? BlockPos.m_122022_(c.m_128454_("backPos")) : dim.m_220360_();
        p.m_8999_(dim, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, p.m_146908_(), p.m_146909_());

        // The binding ends on any return, but "teinded" is left as it is.
        c.m_128473_("bound");
        c.m_128473_("boundAt");

        if (ElfConfig.on("time"))   // time passed differently while away: a moment, a night or a season
        {
            // Result 0 is a moment and 1 a night, and any other result is a season; the until time
            // is wall clock, either now, now plus 3,600,000 ms (one hour) or now plus 86,400,000
            // ms (one day).
            int r = Rolls.roll(p.f_8924_, "elfhame.time", id, 3);
            String span = r == 0 ? "a moment" : r == 1 ? "a night" : "a season";
            c.m_128359_("longGone", span);
            c.m_128356_("longGoneUntil", System.currentTimeMillis()
                    + (r == 0 ? 0 : r == 1 ? 3600_000L : 86400_000L));
            // A night spoils each food stack with chance 0.5 and a season with chance 1.0, while a
            // moment spoils nothing.
            if (r > 0) spoil(p, r == 2 ? 1.0 : 0.5);   // food spoils over a long absence
            p.m_5661_(Component.m_237115_("auren_elfhame.long_gone." + r), false);
            OwHooks.chronicle(p.f_8924_, "long_gone", id, span);
        }
        // ElfData.force runs after all the tag changes here, as it does after the writes in
        // beginIn, before the changeling is recalled and the return audited.
        ElfData.get(p.f_8924_).force(p.f_8924_);
        Changelings.recall(p);
        AurenAudit.line(p.f_8924_, "elfhame: " + id + " came back (" + how + ")");
    }

    /** Replaces each food stack in the main inventory, with chance share, by a spoiled stack of the same size. */
    static void spoil(ServerPlayer p, double share)
    {
        Inventory inv = p.m_150109_();
        // Only the main inventory list is scanned, and stack sizes carry over, so 12 food items
        // become 12 spoiled ones.
        for (int i = 0; i < inv.f_35974_.size(); i++)
        {
            ItemStack s = inv.f_35974_.get(i);
            // Stacks that already hold the spoiled item are skipped, and with share 1.0 every food
            // stack is replaced because the random double is always below 1.0.
            if (s.m_41614_() && !s.m_150930_(Items.f_42583_)
                    && p.m_217043_().m_188500_() < share)
                inv.f_35974_.set(i, new ItemStack(
                        Items.f_42583_, s.m_41613_()));
        }
    }

    /**
     * No one stays for good: a binding older than the configured number of days is released
     * and the player sent out, and everyone is sent out if the realm is switched off.
     */
    public static void neverStranded(ServerPlayer p)
    {
        if (!inElfhame(p)) return;
        // Players with no character id are left alone here.
        String id = AurenApi.characterId(p); if (id == null) return;
        CompoundTag c = ElfData.get(p.f_8924_).character(id);
        // Example: with BOUND_RELEASE_DAYS at 3 the limit is 3 × 24 × 3,600,000 = 259,200,000 ms,
        // and the 24L keeps the product in long arithmetic.
        if (c.m_128471_("bound") && System.currentTimeMillis() - c.m_128454_("boundAt")
                > ElfConfig.BOUND_RELEASE_DAYS.get() * 24L * 3600_000L)
        {
            AurenAudit.line(p.f_8924_, "elfhame: " + id + " let go after "
                    + ElfConfig.BOUND_RELEASE_DAYS.get() + " days");
            // The release is audited and bound removed before beginOut, which would not refuse
            // let_go for a binding anyway.
            c.m_128473_("bound");
            beginOut(p, "let_go");
        }
        // This still runs after a release above, and the second beginOut then sees the pending
        // entry and returns "not here".
        if (!ElfConfig.on("realm"))
            beginOut(p, "closed");   // the realm is switched off
    }
}
