/*
 * Treats a Cold Sweat hearth block as a household's centre, and keeps its claims in YearData
 * alongside the customs. Sneak-clicking a hearth with the main hand can set respawn and then
 * create or renew a claim, once the hearth is fed, roofed, and has a bed and door nearby. Claims
 * carry members, and foreign decides whether a player is an outsider. onBreak and onOpen report
 * outsiders to YearApi.CLAIM_EVENTS listeners without cancelling anything. Eating inside a claim
 * makes a yearly guest, and the month-1 tick tracks members reaching all four corners of a claim
 * in one real day.
 */
package xyz.fennerix.year;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The hearth and the house claim. A fed Cold Sweat hearth sets the respawn
 * point. A fed hearth under a roof with a bed and a door nearby is a house,
 * and a house may belong to a character.
 */
public final class Household {
    private Household() {}

    /**
     * Matches by registry id: namespace cold_sweat with path hearth_bottom or hearth_top. A null
     * id gives false.
     */
    public static boolean isHearth(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id != null && id.m_135827_().equals("cold_sweat")
            && (id.m_135815_().equals("hearth_bottom") || id.m_135815_().equals("hearth_top"));
    }

    /** The bottom of the hearth is the real block; find it from either half. */
    public static BlockPos base(ServerLevel level, BlockPos p) {
        // A top half maps to the block below it. Any other block, hearth or not, comes back
        // unchanged.
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(p).m_60734_());
        return id != null && id.m_135815_().equals("hearth_top") ? p.m_7495_() : p;
    }

    /**
     * Is the hearth fed? Cold Sweat keeps fuel in the block entity; we read
     * "HotFuel" if present, else any field whose name contains "fuel".
     */
    public static boolean fed(ServerLevel level, BlockPos p) {
        // The block entity is read at the base, and a missing one means unfed. A present "HotFuel"
        // decides alone, even at 0. Otherwise any key containing "fuel", in any case, with an int
        // value above 0 counts, for example "ColdFuel" = 5.
        BlockEntity be = level.m_7702_(base(level, p));
        if (be == null) return false;
        CompoundTag tag = be.m_187482_();
        // Prefer an obviously-fuel field.
        if (tag.m_128441_("HotFuel")) return tag.m_128451_("HotFuel") > 0;
        for (String key : tag.m_128431_()) {
            if (key.toLowerCase().contains("fuel") && tag.m_128451_(key) > 0) return true;
        }
        return false;
    }

    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Requires the main hand and sp.m_6144_() to be true.
        if (event.getHand() != InteractionHand.MAIN_HAND || !sp.m_6144_()) return;
        ServerLevel level = sp.m_284548_();
        if (!isHearth(level.m_8055_(event.getPos()))) return;

        BlockPos hearth = base(level, event.getPos());
        String who = AurenApi.characterId(sp);
        // With no character, the event is left uncancelled, so the block's normal use goes ahead.
        if (who == null) return;

        // Fuel is read once and shared by the respawn and claim steps.
        boolean fed = fed(level, hearth);

        if (YearConfig.on(YearConfig.HEARTH)) {
            if (fed) {
                // Bind the respawn point above the hearth.
                sp.m_9158_(level.m_46472_(), hearth.m_7494_(), sp.m_146908_(), true, false);
                sp.m_213846_(Component.m_237115_("auren_year.hearth.home").m_130940_(ChatFormatting.DARK_GREEN));
            } else {
                sp.m_213846_(Component.m_237115_("auren_year.hearth.cold").m_130940_(ChatFormatting.GRAY));
            }
        }

        if (YearConfig.on(YearConfig.HOUSEHOLD) && fed) claim(sp, level, hearth, who);
        // Cancelled whenever a character exists, even if both features are off or the hearth is
        // cold.
        event.setCanceled(true);
    }

    private static void claim(ServerPlayer sp, ServerLevel level, BlockPos hearth, String who) {
        // Checks run cheapest first: holm area, then roof, then the block scan.
        if (Travel.onHolm(level.m_46472_().m_135782_().toString(), hearth.m_123341_(), hearth.m_123343_())) {
            sp.m_213846_(Component.m_237115_("auren_year.household.holm").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // A true m_45527_ for the block above the hearth is reported as no roof.
        if (level.m_45527_(hearth.m_7494_())) {
            sp.m_213846_(Component.m_237115_("auren_year.household.no_roof").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // A house also needs a bed and a door near the hearth.
        boolean bed = false, door = false;
        // Scans up to 17×7×17 blocks around the hearth and stops once both a bed and a door are
        // found. Blocks in the f_13103_ tag also count as doors.
        for (BlockPos p : BlockPos.m_121940_(hearth.m_7918_(-8, -3, -8), hearth.m_7918_(8, 3, 8))) {
            BlockState s = level.m_8055_(p);
            if (s.m_60734_() instanceof BedBlock) bed = true;
            if (s.m_60734_() instanceof DoorBlock || s.m_204336_(BlockTags.f_13103_)) door = true;
            if (bed && door) break;
        }
        if (!bed || !door) {
            sp.m_213846_(Component.m_237115_("auren_year.household.not_a_house").m_130940_(ChatFormatting.GRAY));
            return;
        }
        YearData d = YearData.get(sp.f_8924_);
        String dim = level.m_46472_().m_135782_().toString();
        YearData.Claim existing = d.claimAt(dim, hearth);
        // A claim covering this spot from another hearth blocks a new one. A claim on this same
        // hearth falls through to renewal.
        if (existing != null && !existing.hearth.equals(hearth.m_7949_())) {
            sp.m_213846_(Component.m_237115_("auren_year.household.overlaps").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // A new claim may not reach into the area of another claim in this dimension.
        if (existing == null) {
            for (YearData.Claim o : d.claims.values()) {
                if (o.dim.equals(dim)
                    && Math.abs(o.hearth.m_123341_() - hearth.m_123341_()) <= o.radius + YearConfig.CLAIM_RADIUS.get()
                    && Math.abs(o.hearth.m_123343_() - hearth.m_123343_()) <= o.radius + YearConfig.CLAIM_RADIUS.get()) {
                    sp.m_213846_(Component.m_237115_("auren_year.household.overlaps").m_130940_(ChatFormatting.GRAY));
                    return;
                }
            }
        }
        YearData.Claim c = existing != null ? existing : new YearData.Claim();
        if (existing == null) {
            // The id joins "c", the packed position in hex and the dimension's hash in decimal.
            // For example, 1f and -123 give "c1f-123".
            c.id = "c" + Long.toHexString(hearth.m_121878_()) + dim.hashCode();
            c.holder = who;
            c.house = AurenApi.houseId(sp);
            c.dim = dim;
            c.hearth = hearth.m_7949_();
            // The radius is copied from config when the claim is made, so later config changes
            // leave existing claims alone.
            c.radius = YearConfig.CLAIM_RADIUS.get();
            c.members.add(who);
            d.claims.put(c.id, c);
            sp.m_213846_(Component.m_237110_("auren_year.household.made", c.radius)
                .m_130940_(ChatFormatting.DARK_GREEN));
        } else {
            // Re-lighting the hearth renews: only a member may do so.
            if (!c.members.contains(who)) {
                sp.m_213846_(Component.m_237115_("auren_year.household.not_yours").m_130940_(ChatFormatting.GRAY));
                return;
            }
            sp.m_213846_(Component.m_237115_("auren_year.household.renewed").m_130940_(ChatFormatting.DARK_GREEN));
        }
        // Reached after both creation and renewal; renewal itself changes no field.
        d.m_77762_();
    }

    /** A holder adds a character to every house they hold. */
    public static int addMember(ServerPlayer holder, ServerPlayer member) {
        // The member is added to every claim whose holder is this character, and the count is
        // returned. Data is marked changed even when the count is 0.
        String h = AurenApi.characterId(holder), m = AurenApi.characterId(member);
        if (h == null || m == null) return 0;
        YearData d = YearData.get(holder.f_8924_);
        int n = 0;
        for (YearData.Claim c : d.claims.values()) {
            if (c.holder.equals(h)) { c.members.add(m); n++; }
        }
        d.m_77762_();
        holder.m_213846_(Component.m_237110_(n == 0 ? "auren_year.household.none"
            : "auren_year.household.added", member.m_5446_()));
        return n;
    }

    /** Is this block inside someone else's household? */
    private static YearData.Claim foreign(ServerPlayer sp, BlockPos p) {
        // Null means the player may act. Household off, or a true m_20310_(2), always gives null.
        if (!YearConfig.on(YearConfig.HOUSEHOLD) || sp.m_20310_(2)) return null;
        YearData d = YearData.get(sp.f_8924_);
        YearData.Claim c = d.claimAt(sp.m_9236_().m_46472_().m_135782_().toString(), p);
        if (c == null) return null;
        String who = AurenApi.characterId(sp);
        // A player with no character counts as foreign.
        if (who != null && c.members.contains(who)) return null;
        return c;
    }

    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        YearData.Claim c = foreign(sp, event.getPos());
        if (c == null) return;
        // Only logged and reported to listeners; the break itself is never cancelled.
        AurenYear.LOG.info("auren-year: trespass by {} in household {} at {}",
            sp.m_36316_().getName(), c.id, event.getPos().m_123344_());
        for (YearApi.ClaimListener l : YearApi.CLAIM_EVENTS) l.on(sp, c, "trespass", event.getPos());
    }

    public static void onOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Only containers with a block entity under the crosshair count.
        HitResult hr = sp.m_19907_(6, 1.0f, false);
        if (!(hr instanceof BlockHitResult bhr)) return;
        if (sp.m_9236_().m_7702_(bhr.m_82425_()) == null) return;
        YearData.Claim c = foreign(sp, bhr.m_82425_());
        if (c == null) return;
        for (YearApi.ClaimListener l : YearApi.CLAIM_EVENTS) l.on(sp, c, "took", bhr.m_82425_());
    }

    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!YearConfig.on(YearConfig.GUESTRIGHT) || !YearConfig.on(YearConfig.HOUSEHOLD)) return;
        ItemStack stack = event.getItem();
        // Only stacks with a true m_41614_ can make a guest.
        if (!stack.m_41614_()) return;
        YearData d = YearData.get(sp.f_8924_);
        YearData.Claim c = d.claimAt(sp.m_9236_().m_46472_().m_135782_().toString(), sp.m_20183_());
        String who = AurenApi.characterId(sp);
        if (c == null || who == null || c.members.contains(who)) return;
        // The claim's stored hearth must still be fed; the hearth is not re-checked by isHearth.
        if (!fed(sp.m_284548_(), c.hearth)) return;
        // Guest-right: eating in a household with a fed hearth makes a guest for the year.
        int year = Cal.year(sp.f_8924_);
        // Per claim id, this maps each guest character to the year they last became a guest, so
        // the message is sent at most once per year.
        Map<String, Integer> mine = d.guests.computeIfAbsent(c.id, k -> new HashMap<>());
        if (Integer.valueOf(year).equals(mine.get(who))) return;     // already a guest this year
        mine.put(who, year);
        d.m_77762_();
        sp.m_213846_(Component.m_237115_("auren_year.guest.made").m_130940_(ChatFormatting.DARK_GREEN));
    }

    /**
     * Beating the bounds: in month 1, a member who reaches all four corners of
     * a claim within one day beats its bounds for the year.
     */
    public static void tick(MinecraftServer server) {
        // Needs both household and customs, and runs only in month 1.
        if (!YearConfig.on(YearConfig.HOUSEHOLD) || !YearConfig.on(YearConfig.CUSTOMS)) return;
        if (Cal.month(server) != 1) return;
        YearData d = YearData.get(server);
        // Whole UTC days from the wall clock, at 86,400,000 ms each, so "one day" is real time,
        // not game time.
        long day = System.currentTimeMillis() / 86_400_000L;
        int year = Cal.year(server);
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            String who = AurenApi.characterId(sp);
            if (who == null) continue;
            String dim = sp.m_9236_().m_46472_().m_135782_().toString();
            // Only claims from claimsOf for this character, in the player's current dimension and
            // not yet beaten this year, are checked.
            for (YearData.Claim c : d.claimsOf(who)) {
                if (!c.dim.equals(dim) || c.beatenYear == year) continue;
                int[][] corners = new int[][]{ {-1, -1}, {1, -1}, {1, 1}, {-1, 1} };
                for (int i = 0; i < 4; i++) {
                    // Corners lie at hearth ± radius on each axis. For example, a hearth at x=100,
                    // z=200 with radius 16 puts corner 0 at (84, 184).
                    double cx = c.hearth.m_123341_() + corners[i][0] * c.radius;
                    double cz = c.hearth.m_123343_() + corners[i][1] * c.radius;
                    // The player must stand within 3 blocks horizontally (squared 9); height is
                    // ignored.
                    if ((sp.m_20185_() - cx) * (sp.m_20185_() - cx) + (sp.m_20189_() - cz) * (sp.m_20189_() - cz) > 9) continue;
                    // The first corner reached on a new day drops the corners gathered on earlier
                    // days.
                    if (c.cornersDay != day) { c.corners.clear(); c.cornersDay = day; }
                    // A Set-style add is true only on the first visit, so each corner is announced
                    // once.
                    if (c.corners.add(i)) {
                        d.m_77762_();
                        sp.m_213846_(Component.m_237110_("auren_year.bounds.corner", c.corners.size())
                            .m_130940_(ChatFormatting.DARK_GREEN));
                    }
                    // At four corners the year is recorded, and the claim is skipped from the next
                    // tick on.
                    if (c.corners.size() == 4) {
                        c.beatenYear = year;
                        d.m_77762_();
                        sp.m_213846_(Component.m_237115_("auren_year.bounds.beaten")
                            .m_130940_(ChatFormatting.DARK_GREEN));
                    }
                }
            }
        }
    }
}
