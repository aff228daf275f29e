/*
 * Applies weather to the ground through four separate entry points. step runs per level: it slows
 * players standing in deep snow and treads snow down as they move, tracking each player's last x
 * and z between calls. thaw removes a snow layer from a given column top by chance. The crop-grow
 * and living-tick handlers cover frost and cold livestock, and both rely on sheltered: a cover
 * test of the column height plus a search for a lit campfire. describe reads back the movement
 * modifier and the air temperature for a status line.
 */
package xyz.fennerix.storms.weder;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.storms.Sky;

/**
 * Weather on the ground: deep snow slows players and is trodden down, frost stunts and kills crops, and cold hurts
 * exposed livestock.
 */
public final class Land {
    private Land() {}

    /**
     * slow uses this id to find and replace its own movement modifier.
     */
    private static final UUID SLOW = UUID.fromString("7e0de700-0000-4000-8000-0000000008d1");
    /**
     * Last x and z per player from the previous step call, used to tell real movement from
     * standing still.
     */
    private static final Map<Player, double[]> lastStep = new WeakHashMap<>();

    // ---- Snow ----------------------------------------------------------------------------------------------------

    /** Slow + trail carving, for players actually standing in snow over the threshold. */
    static void step(ServerLevel level) {
        if (!WederConfig.SNOW.get()) {
            // With snow handling off, drop any slow left over from earlier steps.
            for (ServerPlayer p : level.m_6907_()) slow(p, 0);
            return;
        }
        long t = Budget.start();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            BlockPos at = p.m_20183_();
            BlockState s = level.m_8055_(at);
            // Any block other than a snow layer counts as 0 layers.
            int layers = s.m_60713_(Blocks.f_50125_) ? s.m_61143_(SnowLayerBlock.f_56581_) : 0;
            // Standing is false when the abilities flag f_35935_ or m_20159_ holds, so such
            // players get neither slowdown nor treading.
            boolean standing = layers > 0 && !p.m_150110_().f_35935_ && !p.m_20159_();
            int from = WederConfig.SNOW_DEEP_FROM.get();
            // For example, with from 4, 6 layers and 0.1 per layer, the slow is (6-4+1)*0.1 = 0.3,
            // capped at SNOW_MAX_SLOW. Below from the slow is 0, which removes the modifier.
            double slow = (!standing || layers < from) ? 0 : Math.min(WederConfig.SNOW_MAX_SLOW.get(), (layers - from + 1) * WederConfig.SNOW_SLOW_PER_LAYER.get());
            slow(p, Math.round(slow * 100) / 100.0);

            // Trail carving: on real movement, take one layer off the snow underfoot.
            double[] last = lastStep.get(p);
            // Movement is the x plus z distance since the last call and must exceed 0.4. A
            // player's first call only seeds the array and never counts as moved.
            boolean moved = last != null && (Math.abs(last[0] - p.m_20185_()) + Math.abs(last[1] - p.m_20189_())) > 0.4;
            if (last == null) lastStep.put(p, last = new double[2]);
            last[0] = p.m_20185_();
            last[1] = p.m_20189_();
            // Snow at or below SNOW_PATH_LAYERS is never trodden further, so paths bottom out at
            // that depth. Each qualifying call removes a layer only by a chance roll.
            if (standing && moved && layers > WederConfig.SNOW_PATH_LAYERS.get()
                    && level.f_46441_.m_188500_() < WederConfig.SNOW_TREAD_CHANCE.get()) {
                // The last remaining layer becomes the default state of Blocks.f_50016_ instead of
                // a zero-layer snow block.
                level.m_46597_(at, layers > 1 ? s.m_61124_(SnowLayerBlock.f_56581_, layers - 1) : Blocks.f_50016_.m_49966_());
            }
        }
        Budget.stop("snow", t);
    }

    private static void slow(ServerPlayer p, double amount) {
        AttributeInstance inst = p.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        AttributeModifier cur = inst.m_22111_(SLOW);
        // The modifier stores the negated amount, so the comparison uses -amount. With
        // MULTIPLY_TOTAL, -0.3 scales total speed by 0.7.
        if (cur != null && cur.m_22218_() == -amount) return;
        if (cur != null) inst.m_22120_(SLOW);
        if (amount > 0) inst.m_22118_(new AttributeModifier(SLOW, "weder: deep snow", -amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** Melts one layer of snow at the top of a column, by chance, when the air is warm enough. */
    static boolean thaw(ServerLevel level, BlockPos top, BlockState s) {
        // This returns true only when a layer was actually removed. A non-snow block, too cold an
        // air temperature or a failed roll leaves the block unchanged.
        if (!s.m_60713_(Blocks.f_50125_) || Sky.tempC(level, top) < WederConfig.SNOW_THAW_C.get()) return false;
        if (level.f_46441_.m_188500_() >= WederConfig.SNOW_THAW_CHANCE.get()) return false;
        int layers = s.m_61143_(SnowLayerBlock.f_56581_);
        level.m_46597_(top, layers > 1 ? s.m_61124_(SnowLayerBlock.f_56581_, layers - 1) : Blocks.f_50016_.m_49966_());
        return true;
    }

    // ---- Frost ---------------------------------------------------------------------------------------------------

    /**
     * In the overworld, a crop in frost does not grow unless it is sheltered; in hard frost it may die. Cover overhead
     * or a lit campfire within reach saves it.
     */
    public static void onCropGrow(BlockEvent.CropGrowEvent.Pre event) {
        if (!WederConfig.FROST.get() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Only the Level.f_46428_ dimension is affected.
        if (level.m_46472_() != Level.f_46428_) return;
        BlockPos pos = event.getPos();
        double c = Sky.tempC(level, pos);
        // Above FROST_C, growth is left to its normal course.
        if (c > WederConfig.FROST_C.get()) return;
        long t = Budget.start();
        if (!sheltered(level, pos, WederConfig.FROST_FIRE_REACH.get())) {
            // DENY only blocks this one growth attempt; later attempts are judged again.
            event.setResult(Event.Result.DENY);
            // Hard frost may kill a crop outright.
            BlockState st = event.getState();
            // Only crop, stem and tagged blocks can be killed. Other blocks are merely held back
            // from growing.
            boolean young = st.m_60734_() instanceof CropBlock || st.m_60734_() instanceof StemBlock
                    || st.m_204336_(BlockTags.f_13073_);
            // The kill roll happens per denied attempt, and only at or below HARD_FROST_C.
            if (young && c <= WederConfig.HARD_FROST_C.get()
                    && level.f_46441_.m_188500_() < WederConfig.FROST_KILL_CHANCE.get()) {
                level.m_46961_(pos, false);
            }
        }
        Budget.stop("frost", t);
    }

    /** Covered: something overhead, or a lit campfire within reach. */
    static boolean sheltered(ServerLevel level, BlockPos pos, int fireReach) {
        // A column counts as covered when its MOTION_BLOCKING height exceeds y + 1. For example, a
        // crop at 64 under a roof at 70 gives a height above 65.
        if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) > pos.m_123342_() + 1) return true;
        if (fireReach <= 0) return false;
        // The search box spans fireReach blocks each way horizontally and one block up and down. A
        // reach of 4 checks 9*9*3 = 243 positions.
        for (BlockPos q : BlockPos.m_121940_(pos.m_7918_(-fireReach, -1, -fireReach), pos.m_7918_(fireReach, 1, fireReach))) {
            BlockState qs = level.m_8055_(q);
            // Only a campfire whose f_51227_ property is true counts.
            if (qs.m_60734_() instanceof CampfireBlock && qs.m_61143_(CampfireBlock.f_51227_)) return true;
        }
        return false;
    }

    // ---- Livestock -----------------------------------------------------------------------------------------------

    /** On a cadence, cold hurts exposed animals in the overworld; unsheared sheep, hardy kinds and shelter keep them. */
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!WederConfig.LIVESTOCK.get()) return;
        LivingEntity living = event.getEntity();
        // Adding the entity id staggers animals across ticks. This cheap modulo check runs before
        // any type test, for every living entity.
        if ((living.f_19797_ + living.m_19879_()) % WederConfig.LIVESTOCK_EVERY.get() != 0) return;
        if (!(living instanceof Animal animal) || !(living.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        long t = Budget.start();
        suffer(level, animal);
        Budget.stop("livestock", t);
    }

    private static void suffer(ServerLevel level, Animal animal) {
        BlockPos pos = animal.m_20183_();
        if (Sky.tempC(level, pos) > WederConfig.LIVESTOCK_C.get()) return; // only a killing cold, not winter's edge
        // A Sheep is spared when m_29875_ is false; any other animal is spared when it is on the
        // hardy list.
        if (animal instanceof Sheep sheep ? !sheep.m_29875_() : hardy(animal)) return;
        // Livestock use a fixed fire reach of 4, unlike crops, which use the configured reach.
        if (sheltered(level, pos, 4)) return;
        float floor = WederConfig.LIVESTOCK_FLOOR.get().floatValue(); // never hurt below this health
        // For example, damage 2, health 3 and floor 2 give a hurt of 1. At or below the floor the
        // hurt is 0 or less and no damage is dealt.
        float hurt = Math.min(WederConfig.LIVESTOCK_DAMAGE.get().floatValue(), animal.m_21223_() - floor);
        if (hurt > 0) animal.m_6469_(level.m_269111_().m_269109_(), hurt);
        // The effect lasts 40 ticks past the cadence, so it overlaps the next check. It is applied
        // even when no damage was dealt.
        animal.m_7292_(new MobEffectInstance(MobEffects.f_19597_, WederConfig.LIVESTOCK_EVERY.get() + 40, 0, true, false));
    }

    private static boolean hardy(Animal animal) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(animal.m_6095_());
        // The full registry id string must appear in the configured list.
        return id != null && WederConfig.LIVESTOCK_HARDY.get().contains(id.toString());
    }

    /** Status line: snow underfoot, slowdown, air temperature and fog. */
    public static String describe(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        BlockState s = level.m_8055_(p.m_20183_());
        int layers = s.m_60713_(Blocks.f_50125_) ? s.m_61143_(SnowLayerBlock.f_56581_) : 0;
        AttributeInstance inst = p.m_21051_(Attributes.f_22279_);
        AttributeModifier mod = inst == null ? null : inst.m_22111_(SLOW);
        // The stored modifier is negative, so the slow shows as a positive percentage: -0.3
        // appears as 30%.
        return String.format("%s: snow %d layer(s), slowed %.0f%%; air %.1f C; fog %.2f%s",
            p.m_36316_().getName(), layers, mod == null ? 0 : -mod.m_22218_() * 100,
            Sky.tempC(level, p.m_20183_()), Fog.at(level, p.m_20185_(), p.m_20189_()), Fog.forced() ? " (held)" : "");
    }
}
