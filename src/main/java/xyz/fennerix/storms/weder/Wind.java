/*
 * Weathers the ground around players and steers lightning. tick samples random surface columns
 * around each non-spectator player and passes each one to look. look puts out torches and
 * campfires, spreads fire downwind, or hands snow layers to Land.thaw. onUseBlock relights the
 * spent torches that look leaves behind. onEntityJoin moves each new bolt at most once and writes
 * the outcome to lastBolt, which is the only state shared between calls.
 */
package xyz.fennerix.storms.weder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import weather2.weathersystem.storm.LightningBoltWeatherNew;

import xyz.fennerix.storms.AurenStorms;
import xyz.fennerix.storms.Sky;

/**
 * Wind and rain acting on the ground near players.
 *
 * Each tick a number of random surface columns around every player are
 * sampled, in loaded chunks only:
 *
 *  - rain or strong wind puts out torches, wall torches and lit campfires
 *  - strong, dry wind carries fire a few blocks downwind onto flammable ground
 *  - snow layers may thaw
 *
 * Lightning bolts are also led towards metal-clad players or high ground.
 */
public final class Wind {

    private Wind() {}

    /**
     * Overwritten on every bolt that onEntityJoin handles, so it always describes the most recent
     * one. It holds its starting text until the first bolt arrives.
     */
    static String lastBolt = "no bolt yet";

    static void tick(ServerLevel level) {
        boolean gutter = WederConfig.GUTTER.get();
        boolean spread = WederConfig.FIRE_SPREAD.get();
        // Skips all sampling when none of the three effects could act, so an idle configuration
        // costs nothing per tick.
        if (!gutter && !spread && !(WederConfig.SNOW.get() && WederConfig.SNOW_THAW.get())) return;
        long budget = Budget.start();
        int samples = WederConfig.WIND_SAMPLES.get();
        int radius = WederConfig.WIND_RADIUS.get();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            for (int i = 0; i < samples; i++) {
                // nextInt(2r+1) - r gives an offset from -r to r inclusive. For example, with
                // radius 16 the value nextInt(33) lies in 0..32, so the offset lies in -16..16
                // around the player.
                int x = player.m_146903_() + level.f_46441_.m_188503_(radius * 2 + 1) - radius;
                int z = player.m_146907_() + level.f_46441_.m_188503_(radius * 2 + 1) - radius;
                look(level, x, z, gutter, spread);
            }
        }
        // Reports the time since Budget.start under the label "wind". This also covers the
        // sampling for every player in the loop.
        Budget.stop("wind", budget);
    }

    /** Weathers the open ground under one sampled column. True if anything came of it. */
    static boolean look(ServerLevel level, int x, int z, boolean gutter, boolean spread) {
        // Columns in chunks that are not loaded are skipped rather than loaded just for
        // weathering.
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        // WORLD_SURFACE gives the first air cell above the highest non-air block, which counts
        // torches as well. Stepping down one block lands on that top block itself.
        BlockPos ground = level
                .m_5452_(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).m_7495_();
        BlockState state = level.m_8055_(ground);

        // a snow layer on top may thaw
        if (state.m_60713_(Blocks.f_50125_)) {
            return WederConfig.SNOW.get() && WederConfig.SNOW_THAW.get()
                    && Land.thaw(level, ground, state);
        }

        // only torches, lit campfires and fire are weathered
        boolean torch = state.m_60713_(Blocks.f_50081_);
        boolean wall = state.m_60713_(Blocks.f_50082_);
        // The instanceof test must come first, because reading LIT from a state without that
        // property would throw.
        boolean campfire = state.m_60734_() instanceof net.minecraft.world.level.block
                .CampfireBlock && state.m_61143_(net.minecraft.world.level.block
                .CampfireBlock.f_51227_);
        boolean blaze = state.m_60734_() instanceof net.minecraft.world.level.block.BaseFireBlock;
        // Every other kind of top block ends the sample here, before any wind or rain lookup is
        // spent on it.
        if (!(torch || wall || campfire || blaze)) return false;
        double wind = Sky.windKmh(level, x, z);
        boolean wet = Sky.rainingAt(level, x, z, ground.m_7494_());

        // Rain alone puts the flame out even in calm air, and strong wind alone does so even when
        // dry. Fire blocks never take this branch.
        if (gutter && (torch || wall || campfire) && (wet || wind >= WederConfig.GUTTER_KMH.get())) {
            if (torch) {
                level.m_46597_(ground, AurenStorms.SPENT_TORCH.get().m_49966_());
            } else if (wall) {
                // The spent wall torch copies the old FACING so it stays on the same wall face.
                level.m_46597_(ground,
                        AurenStorms.SPENT_WALL_TORCH.get().m_49966_()
                        .m_61124_(net.minecraft.world.level.block.WallTorchBlock.f_58119_,
                        state.m_61143_(net.minecraft.world.level.block.WallTorchBlock.f_58119_)));
            } else {
                // a campfire is put out in place
                level.m_46597_(ground,
                        state.m_61124_(net.minecraft.world.level.block.CampfireBlock.f_51227_, false));
            }
            // A null player means every nearby client hears the hiss, including the one who may
            // have caused it.
            level.m_5594_(null, ground, SoundEvents.f_11937_,
                    SoundSource.BLOCKS, 0.4f, 1.6f);
            return true;
        }
        // only fire spreads, downwind, with fire tick on and in dry air
        if (spread && blaze && !wet && wind >= WederConfig.SPREAD_KMH.get()
                && level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46131_)
                && Sky.humidity(level, ground) <= WederConfig.SPREAD_HUMIDITY.get()) {
            double[] dir = Sky.wind(level, x, z);
            // The throw distance is 1, 2 or 3 blocks, chosen evenly.
            int reach = 1 + level.f_46441_.m_188503_(3);
            // The wind vector is divided by the speed to give a direction and then scaled by
            // reach. For example, dir (10, 0), wind 10 and reach 2 give tx = floor(x + 2.5) = x +
            // 2, with tz unchanged.
            int tx = (int) Math.floor(x + 0.5 + dir[0] / wind * reach);
            int tz = (int) Math.floor(z + 0.5 + dir[1] / wind * reach);
            // The target column can sit in another chunk, which must also be loaded.
            if (!level.m_7232_(tx >> 4, tz >> 4)) return false;
            // The heightmap position is the air cell above the target column's top block, so the
            // fire would be placed into that cell.
            BlockPos into = level.m_5452_(Heightmap.Types.WORLD_SURFACE,
                    BlockPos.m_274561_(x + 0.5 + dir[0] / wind * reach, 0,
                    z + 0.5 + dir[1] / wind * reach));
            // Fire only jumps across a height difference of at most 3 blocks, only into air, and
            // only onto a block that burns from its upper face.
            if (Math.abs(into.m_123342_() - ground.m_123342_()) <= 3
                    && level.m_8055_(into).m_60795_()
                    && level.m_8055_(into.m_7495_()).isFlammable(level, into.m_7495_(),
                    Direction.UP)) {
                // getState picks the right kind of fire for that spot instead of always using
                // plain fire.
                level.m_46597_(into, BaseFireBlock.m_49245_(level, into));
                return true;
            }
        }
        return false;
    }

    /** Relights a spent torch with flint and steel or a fire charge. */
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand counts, so one click is handled once, and only on the server, where
        // the block change is authoritative.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().f_46443_) return;
        ItemStack stack = event.getItemStack();
        if (!stack.m_150930_(Items.f_42409_) && !stack.m_150930_(Items.f_42613_)) return;
        BlockPos placeAt = event.getPos();
        BlockState state = event.getLevel().m_8055_(placeAt);
        BlockState lit;
        if (state.m_60713_(AurenStorms.SPENT_TORCH.get())) {
            lit = Blocks.f_50081_.m_49966_();
        } else if (state.m_60713_(AurenStorms.SPENT_WALL_TORCH.get())) {
            lit = Blocks.f_50082_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.WallTorchBlock.f_58119_,
                    state.m_61143_(net.minecraft.world.level.block.WallTorchBlock.f_58119_));
        } else {
            return;
        }
        // setBlockAndUpdate also notifies neighbours and clients of the relit torch.
        event.getLevel().m_46597_(placeAt, lit);
        event.getLevel().m_5594_(null, placeAt, SoundEvents.f_11942_,
                SoundSource.BLOCKS, 1.0f, 1.0f);
        if (stack.m_150930_(Items.f_42409_)) {
            // Flint and steel loses one point of durability, and if that breaks it the break
            // effect is shown for the main hand.
            stack.m_41622_(1, event.getEntity(), p -> p.m_21190_(event.getHand()));
        } else if (!event.getEntity().m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // Cancelling stops the normal item use, such as placing fire against the torch, from also
        // running.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // ------------------------------------------------------------ lightning

    /**
     * Leads a newly joined bolt, once: by chance onto a player within reach
     * who wears at least two metal armor pieces under open sky, otherwise onto
     * the highest of a few nearby columns if that stands clearly above the bolt.
     */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!WederConfig.LIGHTNING.get()
                || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity boltEntity = event.getEntity();
        // Both the vanilla bolt and the weather2 bolt are handled.
        if (!(boltEntity instanceof LightningBolt) && !(boltEntity instanceof LightningBoltWeatherNew)) return;
        if (boltEntity instanceof LightningBolt vanilla
                && vanilla.m_19880_().contains("weder_led")) return;
        // tag the bolt so it is only led once
        if (!boltEntity.m_20049_("weder_led")) return;
        long budget = Budget.start();
        // The position is captured before any move, so the report names where the bolt first
        // appeared.
        String was = String.format("%.0f %.0f %.0f",
                boltEntity.m_20185_(), boltEntity.m_20186_(), boltEntity.m_20189_());
        // This is the default outcome, and it is only replaced when one of the two moves below
        // happens.
        lastBolt = "a bolt at " + was + " fell where it was going to";

        int pull = WederConfig.LIGHTNING_REACH.get();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            // The cast makes the multiplication run in double, so a large reach cannot overflow
            // int. Comparing squared distances avoids a square root.
            if (player.m_20280_(boltEntity) > (double) pull * pull) continue;
            // Open sky is tested one block above the player's feet, at head height.
            if (metalPieces(player) < 2 || !level.m_45527_(player.m_20183_().m_7494_())) continue;
            // The config value acts as a probability: 0 never pulls the bolt and 1 always does.
            // Players are tried in list order, and the first one whose roll succeeds takes the
            // bolt.
            if (level.f_46441_.m_188500_() >= WederConfig.LIGHTNING_METAL.get()) continue;
            boltEntity.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            lastBolt = "a bolt at " + was + " was led to "
                    + player.m_36316_().getName() + ", in metal under open sky";
            // The budget is closed here too, because this path returns before the closing call at
            // the end.
            Budget.stop("lightning", budget);
            return;
        }

        // otherwise the highest of eight sampled columns, if at least three
        // blocks above the bolt
        BlockPos best = null;
        for (int i = 0; i < 8; i++) {
            // Each sample lies within 12 blocks of the bolt on both axes (nextInt(25) - 12 gives
            // -12..12), in a 25 by 25 square.
            int x = (int) Math.floor(boltEntity.m_20185_()) + level.f_46441_.m_188503_(25) - 12;
            int z = (int) Math.floor(boltEntity.m_20189_()) + level.f_46441_.m_188503_(25) - 12;
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            BlockPos top = level
                    .m_5452_(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            // A strict comparison keeps the first of several equally high columns.
            if (best == null || top.m_123342_() > best.m_123342_()) best = top;
        }
        // If no sampled chunk was loaded, best stays null and the bolt is not moved.
        if (best != null && best.m_123342_() >= boltEntity.m_20186_() + 3) {
            // The bolt is centred on the block column and set at its heightmap Y.
            boltEntity.m_6027_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
            lastBolt = "a bolt at " + was + " was led to high ground at "
                    + best.m_123341_() + " " + best.m_123342_() + " " + best.m_123343_();
        }
        Budget.stop("lightning", budget);
    }

    /** How many armor pieces the player wears that are made of metal. */
    static int metalPieces(ServerPlayer player) {
        // The count ranges from 0 to 4, one for each armor slot, and items that are not ArmorItem
        // are skipped.
        int n = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world
                .entity.EquipmentSlot[] {net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.FEET}) {
            ItemStack worn = player.m_6844_(slot);
            if (!(worn.m_41720_() instanceof ArmorItem armor)) continue;
            net.minecraft.world.item.ArmorMaterial mat = armor.m_40401_();
            // other materials count as metal by their name
            String name = mat.m_6082_().toLowerCase(java.util.Locale.ROOT);
            // The four vanilla metal materials match by identity. Any other material matches if
            // its lower-cased name contains one of the listed words, so "chainmail" counts through
            // "chain".
            if (mat == net.minecraft.world.item.ArmorMaterials.IRON
                    || mat == net.minecraft.world.item.ArmorMaterials.GOLD
                    || mat == net.minecraft.world.item.ArmorMaterials.CHAIN
                    || mat == net.minecraft.world.item.ArmorMaterials.NETHERITE
                    || name.contains("iron") || name.contains("steel") || name.contains("gold")
                    || name.contains("copper") || name.contains("bronze") || name.contains("silver")
                    || name.contains("chain") || name.contains("plate")) {
                n++;
            }
        }
        return n;
    }
}
