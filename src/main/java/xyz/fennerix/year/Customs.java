/*
 * Runs the seasonal customs, all gated on YearConfig.CUSTOMS, and keeps their records in YearData,
 * calling m_77762_ after each change. Right-clicks bless trees, mark a claim's Lammas year or give
 * a corn dolly. Tilling in month 11 records furrows for the following year, and onCropGrow reads
 * all three records to force some crop growth. The server tick marks animals near two lit
 * campfires, which onHurt then spares, and stamps lit campfires near players into the in-memory
 * MIDSUMMER map that midsummerNear reads. It also eases hunger for dolly carriers, while mummers
 * sends a deed through AurenApi.
 */
package xyz.fennerix.year;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

import xyz.fennerix.auren.api.AurenApi;

/**
 * The seasonal customs: wassail, the Lammas loaf, the corn dolly, opened
 * furrows, the May fires, midsummer fires and the mummers.
 */
public final class Customs {
    /**
     * Bound for the random roll in onCropGrow: at 5, only a roll of 0 out of 0–4 lets an eligible
     * growth tick be forced, so about one in five is hurried and the rest keep their default
     * outcome.
     */
    private static final int HURRY_ONE_IN = 5;

    private Customs() {}

    /**
     * Keys are "dimension|x|z" of lit campfires and values are the server counter when last seen.
     * midsummer writes and prunes the map and midsummerNear reads it. tick clears it outside month
     * 3. It is held only in memory, not in YearData.
     */
    private static final Map<String, Long> MIDSUMMER = new HashMap<>();

    /**
     * Shared gate for every custom here, including midsummerNear, which other code calls.
     */
    static boolean on() {
        return YearConfig.on(YearConfig.CUSTOMS);
    }

    // ── Throwing Wassail · Lammas loaf · reaping the Corn Dolly ──────────
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The main-hand test makes one click run a custom once rather than once per hand.
        if (!on() || event.getHand() != InteractionHand.MAIN_HAND) return;
        ServerLevel level = sp.m_284548_();
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        ItemStack held = sp.m_21205_();
        // Month, year and data are read once, so every branch below judges the click against the
        // same date.
        int month = Cal.month(sp.f_8924_);
        int year = Cal.year(sp.f_8924_);
        YearData d = YearData.get(sp.f_8924_);

        // -- Wassail: blessing a tree for this year (month 10) --
        if (month == 10 && held.m_150930_(Items.f_42787_) && state.m_204336_(BlockTags.f_13106_)) {
            // Keyed by packed position, so re-blessing a tree overwrites its year. onCropGrow
            // honours only entries equal to the current year, so last year's blessings lapse
            // without being removed.
            d.blessedTrees.put(pos.m_121878_(), year);
            d.m_77762_();
            // Unless the player's f_35937_ ability flag is set, one held item is used up and a
            // fresh stack of another item is added to the inventory.
            if (!sp.m_150110_().f_35937_) {
                held.m_41774_(1);
                sp.m_150109_().m_36054_(new ItemStack(Items.f_42590_));
            }
            level.m_8767_(ParticleTypes.f_123748_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 12, 0.6, 0.6, 0.6, 0);
            level.m_5594_(null, pos, SoundEvents.f_11769_, SoundSource.PLAYERS, 1f, 1f);
            sp.m_213846_(Component.m_237115_("auren_year.custom.wassail").m_130940_(ChatFormatting.DARK_GREEN));
            // Cancelling stops the normal use of the click. Returning keeps the hearth customs
            // below from also firing on the same click.
            event.setCanceled(true);
            return;
        }
        // The hearth customs need a fed hearth. The claim is looked up at the clicked block and
        // may be null.
        if (Household.isHearth(state) && Household.fed(level, pos)) {
            YearData.Claim land = d.claimAt(level.m_46472_().m_135782_().toString(), pos);
            // -- Lammas loaf: blesses the household's crops for the year (month 5) --
            if (month == 5 && held.m_150930_(Items.f_42406_)) {
                // With no claim here, only a message is sent and nothing is consumed. The click is
                // still cancelled below.
                if (land == null) {
                    sp.m_213846_(Component.m_237115_("auren_year.custom.lammas_no_house")
                        .m_130940_(ChatFormatting.GRAY));
                } else {
                    // Read back by onCropGrow in seasons 1 and 2, for crops standing inside this
                    // claim.
                    land.lammasYear = year;
                    d.m_77762_();
                    if (!sp.m_150110_().f_35937_) held.m_41774_(1);
                    sp.m_213846_(Component.m_237115_("auren_year.custom.lammas")
                        .m_130940_(ChatFormatting.DARK_GREEN));
                }
                event.setCanceled(true);
                return;
            }
            // -- Reaping the Corn Dolly (month 6) --
            if (month == 6 && held.m_150930_(Items.f_42405_) && held.m_41613_() >= 1) {
                if (!sp.m_150110_().f_35937_) held.m_41774_(1);
                ItemStack dolly = new ItemStack(AurenYear.CORN_DOLLY.get());
                dolly.m_41784_().m_128405_("AurenYear", year);
                if (!sp.m_150109_().m_36054_(dolly)) sp.m_36176_(dolly, false);
                sp.m_213846_(Component.m_237115_("auren_year.custom.dolly")
                    .m_130940_(ChatFormatting.DARK_GREEN));
                event.setCanceled(true);
            }
        }
    }

    // ── Furrows tilled in month 11 are good for next year's spring ───────
    public static void onTill(BlockEvent.BlockToolModificationEvent event) {
        // Simulated events are skipped so that only real hoe tilling records a furrow.
        if (!on() || event.isSimulated() || event.getToolAction() != ToolActions.HOE_TILL) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (Cal.month(level.m_7654_()) != 11) return;
        YearData d = YearData.get(level.m_7654_());
        // The stored year is one ahead. For example, tilling in month 11 of year 3 stores 4, which
        // onCropGrow honours in season 0 of year 4 for a crop standing on that block.
        d.openedFurrows.put(event.getPos().m_121878_(), Cal.year(level.m_7654_()) + 1);
        d.m_77762_();
    }

    // ── Growth: blessed crops sometimes grow at once ─────────────────────
    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
        // Only events still at DEFAULT count, so a result already set by other handlers is never
        // overridden.
        if (!on() || !(event.getLevel() instanceof ServerLevel level)
                || event.getResult() != Event.Result.DEFAULT) return;
        if (!(event.getState().m_60734_() instanceof CropBlock)) return;
        MinecraftServer server = level.m_7654_();
        int season = Cal.season(server);
        int year = Cal.year(server);
        // Only one growth tick in HURRY_ONE_IN is hurried.
        if (level.f_46441_.m_188503_(HURRY_ONE_IN) != 0) return;
        YearData d = YearData.get(server);
        BlockPos pos = event.getPos();
        boolean blessed = false;
        // In seasons 1 and 2, a crop is blessed by any tree wassailed this year within a squared
        // distance of 16*16 = 256, or by the Lammas year of the claim it stands in. The tree check
        // scans every stored tree.
        if (season == 1 || season == 2) {
            for (Map.Entry<Long, Integer> e : d.blessedTrees.entrySet()) {
                if (e.getValue() == year
                        && BlockPos.m_122022_(e.getKey()).m_123331_(pos) <= 16 * 16) {
                    blessed = true;
                    break;
                }
            }
            YearData.Claim land = d.claimAt(level.m_46472_().m_135782_().toString(), pos);
            if (!blessed && land != null && land.lammasYear == year) blessed = true;
        }
        // Season 0: furrows tilled the year before carry this year's sprouts.
        if (!blessed && season == 0) {
            // The furrow was recorded on the tilled block, so the crop looks one block below
            // itself.
            Integer sown = d.openedFurrows.get(pos.m_7495_().m_121878_());
            if (sown != null && sown == year) blessed = true;
        }
        // ALLOW forces this growth step. Otherwise the result stays DEFAULT and growth follows its
        // usual chance.
        if (blessed) event.setResult(Event.Result.ALLOW);
    }

    // ── Seasonal customs ─────────────────────────────────────────────────
    public static void tick(MinecraftServer server) {
        // Runs on every call, so each custom below repeats for as long as its month or season
        // lasts.
        if (!on()) return;
        int month = Cal.month(server);
        int year = Cal.year(server);
        // -- The May fires: haleing the beasts (month 2) --
        if (month == 2) mayFires(server, year);
        // -- Midsummer fires (month 3) --
        if (month == 3) midsummer(server);
        else MIDSUMMER.clear();
        // -- Carrying the Corn Dolly eases hunger in season 3 --
        if (Cal.season(server) == 3) dollies(server, year);
    }

    /**
     * For each player, animals in a box grown by 24 around them are checked. An animal haled this
     * year is skipped, so one seen by two players is stamped only once.
     */
    private static void mayFires(MinecraftServer server, int year) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            ServerLevel level = sp.m_284548_();
            List<Animal> animals = level.m_45976_(Animal.class,
                new AABB(sp.m_20183_()).m_82400_(24));
            for (Animal a : animals) {
                if (a.getPersistentData().m_128451_("AurenHaleYear") == year) continue;
                // This counts lit campfires (f_51227_ true) within 4 blocks across and 1
                // vertically, and stops at 2 because two are enough.
                int fires = 0;
                for (BlockPos p : BlockPos.m_121940_(a.m_20183_().m_7918_(-4, -1, -4),
                        a.m_20183_().m_7918_(4, 1, 4))) {
                    BlockState s = level.m_8055_(p);
                    if (s.m_60734_() instanceof CampfireBlock && s.m_61143_(CampfireBlock.f_51227_)) {
                        if (++fires >= 2) break;
                    }
                }
                if (fires >= 2) {
                    a.getPersistentData().m_128405_("AurenHaleYear", year);
                    level.m_8767_(ParticleTypes.f_123750_,
                        a.m_20185_(), a.m_20186_() + 1, a.m_20189_(), 3, 0.3, 0.3, 0.3, 0);
                }
            }
        }
    }

    /** The haleing: a beast haled this year is spared damage of the tagged kind. */
    public static void onHurt(LivingHurtEvent event) {
        // Returns early for non-animals, or when the level's f_46443_ flag is set.
        if (!on() || !(event.getEntity() instanceof Animal a) || a.m_9236_().f_46443_) return;
        // The stamp must equal the current year, so a haleing lapses at the year's turn. Only
        // damage carrying the f_268419_ tag is cancelled.
        if (a.getPersistentData().m_128451_("AurenHaleYear") == Cal.year(a.m_20194_())
                && event.getSource().m_269533_(DamageTypeTags.f_268419_)) {
            event.setCanceled(true);
        }
    }

    /**
     * Levels where m_46461_ is true are skipped. For each player, the first lit campfire found
     * within 6 blocks across and 2 vertically is restamped and grants the 12000-long effect, so a
     * fire stays fresh while someone stands near it.
     */
    private static void midsummer(MinecraftServer server) {
        long now = server.m_129921_();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            ServerLevel level = sp.m_284548_();
            if (level.m_46461_()) continue;
            for (BlockPos p : BlockPos.m_121940_(sp.m_20183_().m_7918_(-6, -2, -6),
                    sp.m_20183_().m_7918_(6, 2, 6))) {
                BlockState s = level.m_8055_(p);
                if (s.m_60734_() instanceof CampfireBlock && s.m_61143_(CampfireBlock.f_51227_)) {
                    MIDSUMMER.put(level.m_46472_().m_135782_() + "|"
                        + p.m_123341_() + "|" + p.m_123343_(), now);
                    sp.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 12000, 0, true, false));
                    break;
                }
            }
        }
        // Entries last stamped more than 24000 behind now are dropped, so an abandoned fire stops
        // counting.
        MIDSUMMER.values().removeIf(t -> now - t > 24000);
    }

    /** Is a midsummer fire within 64 blocks of this position? */
    static boolean midsummerNear(ServerLevel level, BlockPos bed) {
        // Only x and z are compared, within a squared radius of 64*64 = 4096. For example, a fire
        // at (100, 0) and a bed at (140, 40) give 1600 + 1600 = 3200, so the answer is true.
        if (!on() || level.m_46461_() || Cal.month(level.m_7654_()) != 3) return false;
        String dim = level.m_46472_().m_135782_().toString();
        for (String key : MIDSUMMER.keySet()) {
            // The pipe is escaped because split takes a regular expression.
            String[] parts = key.split("\\|");
            if (!parts[0].equals(dim)) continue;
            double dx = Integer.parseInt(parts[1]) - bed.m_123341_();
            double dz = Integer.parseInt(parts[2]) - bed.m_123343_();
            if (dx * dx + dz * dz <= 64 * 64) return true;
        }
        return false;
    }

    /**
     * Only the f_35974_ list of each inventory is searched. The dolly's stored year is not read,
     * and any dolly triggers the call with -0.02 on every tick of season 3.
     */
    private static void dollies(MinecraftServer server, int year) {
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            boolean has = false;
            for (ItemStack s : sp.m_150109_().f_35974_) {
                if (s.m_150930_(AurenYear.CORN_DOLLY.get())) { has = true; break; }
            }
            if (has) sp.m_36324_().m_38703_(-0.02f);
        }
    }

    /** Mumming: staff report a mummers deed for a player during month 9. */
    public static int mummers(ServerPlayer staff, ServerPlayer player, String tier) {
        // Returns 1 on success and 0 otherwise. The deed kind carries the tier, and its key
        // "yule-<year>" ties the deed to the current year.
        if (!on()) {
            staff.m_213846_(Component.m_237110_("auren_year.off", "customs"));
            return 0;
        }
        if (Cal.month(staff.f_8924_) != 9) {
            staff.m_213846_(Component.m_237115_("auren_year.custom.mummers_not_yule"));
            return 0;
        }
        AurenApi.tell(player, "/api/mc/deed", Map.of(
            "kind", "mummers_" + tier,
            "key", "yule-" + Cal.year(staff.f_8924_)));
        staff.m_213846_(Component.m_237110_("auren_year.custom.mummers",
            player.m_5446_()).m_130940_(ChatFormatting.GOLD));
        return 1;
    }
}
