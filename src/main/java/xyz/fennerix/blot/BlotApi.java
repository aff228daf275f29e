/*
 * Gives other mods a fixed set of static calls, each delegating to Rites, RiteData, ForgeRites,
 * Effects, Wards, Places, Wheel, Oaths or Tools. Most queries first check the matching BlotConfig
 * switch and answer false or "" while that feature is off. Short-circuit evaluation means the
 * delegate is then never called. noises, procession, forgeLevel, fragment, riteIds, oathed, place
 * and ward have no such gate.
 */
package xyz.fennerix.blot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Entry points for other mods.
 */
public final class BlotApi {
    private BlotApi() {}

    /** Loud rites that can currently be sensed. */
    public static List<Rites.Noise> noises(MinecraftServer server) {
        return Rites.noises(server);
    }

    public static void procession(ServerPlayer p) {
        Effects.procession(p);
    }

    /** Whether the player's blessing has not yet run out. */
    public static boolean blessed(ServerPlayer p) {
        // A missing entry counts as not blessed, and so does an expiry equal to the current
        // m_46467_; the Long is unboxed only after the null check.
        Long until = Rites.blessed.get(p.m_20148_());
        return until != null && until > p.m_9236_().m_46467_();
    }

    /** The forge-lore level recorded on a piece. */
    public static int forgeLevel(ItemStack stack) {
        return ForgeRites.level(stack);
    }

    /** A written rite fragment, for other magic systems to hand around. */
    public static ItemStack fragment(String rite,
            int line) {
        return RiteFragmentItem.of(rite, line);
    }

    /** Ids of the rites currently in data. */
    public static List<String> riteIds() {
        // List.copyOf returns an unmodifiable snapshot, so a later reload of RiteData does not
        // change a list already handed out.
        return List.copyOf(RiteData.rites.keySet());
    }

    /** Whether a ward of the kind covers the position; false while both
     *  wards and steps are off. */
    public static boolean warded(ServerLevel level,
            BlockPos at, String kind) {
        // Either the WARDS or the STEPS switch is enough to allow the check.
        return (BlotConfig.WARDS.get() || BlotConfig.STEPS.get())
                && Wards.warded(level, at, kind);
    }

    /** Whether a salt line lies at a place; false when wards are off. */
    public static boolean salted(Level level,
            BlockPos at) {
        // True only when the block at that position is exactly the SALT_LINE block.
        return BlotConfig.WARDS.get()
                && level.m_8055_(at).m_60734_()
                == Tools.SALT_LINE.get();
    }

    /** Name of today's festival, or "" on an ordinary night;
     *  always "" while the wheel is off. */
    public static String festival(ServerLevel
            level) {
        return BlotConfig.WHEEL.get()
                ? Wheel.festivalToday(level) : "";
    }

    /** True while the wall is thin; false while the wheel is off. */
    public static boolean wallThin(ServerLevel
            level) {
        return BlotConfig.WHEEL.get() && Wheel.wallThin(level);
    }

    /** Grants a festival boon; false while the wheel is off. */
    public static boolean boon(MinecraftServer server,
            String boon) {
        // Wheel.boon is never reached while the wheel is off; otherwise the result mirrors what
        // Wheel.boon returns.
        if (!(BlotConfig.WHEEL.get() && Wheel.boon(server, boon))) {
            return false;
        }
        return true;
    }

    /** Whether the player wears the guising mask; false while tools are
     *  off. */
    public static boolean guised(ServerPlayer p) {
        return BlotConfig.TOOLS.get() && p.m_6844_(
                EquipmentSlot.HEAD)
                .m_150930_(Tools.GUISING_MASK.get());
    }

    /** Whether the player's coat is turned out; false while wards are
     *  off. */
    public static boolean coatTurned(ServerPlayer p) {
        ItemStack chest =
                p.m_6844_(EquipmentSlot.CHEST);
        // Empty and tag-less stacks are rejected before m_41783_ is read. The flag is the
        // auren_turned boolean toggled by the sneak right-click listener in AurenBlot.
        return BlotConfig.WARDS.get()
                && !chest.m_41619_() && chest.m_41782_()
                && chest.m_41783_().m_128471_("auren_turned");
    }

    /** Whether a player's sworn oath stands between them and a
     *  character. */
    public static boolean oathed(ServerPlayer p,
            String otherCharacter) {
        return Oaths.sworn(p, otherCharacter);
    }

    /** The named place of a kind at a position. */
    public static CompoundTag place(
            ServerLevel level,
            BlockPos at, String kind) {
        return Places.named(level, at, kind);
    }

    /** Raise a ward-thing lasting the given number of days. */
    public static boolean ward(ServerLevel level,
            BlockPos at, String kind, int radius,
            int days) {
        // The expiry is now plus 24000 per day, computed as a long: 3 days adds 72000, and large
        // day counts cannot overflow an int. There is no config gate, and the result is always
        // true.
        Wards.add(level, at, kind, radius,
                level.m_46467_() + days * 24000L, "");
        return true;
    }
}
