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
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            for (int i = 0; i < samples; i++) {
                // nextInt(2r+1) - r gives an offset from -r to r inclusive. For example, with
                // radius 16 the value nextInt(33) lies in 0..32, so the offset lies in -16..16
                // around the player.
                int x = player.getBlockX() + level.random.nextInt(radius * 2 + 1) - radius;
                int z = player.getBlockZ() + level.random.nextInt(radius * 2 + 1) - radius;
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
        if (!level.hasChunk(x >> 4, z >> 4)) return false;
        // WORLD_SURFACE gives the first air cell above the highest non-air block, which counts
        // torches as well. Stepping down one block lands on that top block itself.
        BlockPos ground = level
                .getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).below();
        BlockState state = level.getBlockState(ground);

        // a snow layer on top may thaw
        if (state.is(Blocks.SNOW)) {
            return WederConfig.SNOW.get() && WederConfig.SNOW_THAW.get()
                    && Land.thaw(level, ground, state);
        }

        // only torches, lit campfires and fire are weathered
        boolean torch = state.is(Blocks.TORCH);
        boolean wall = state.is(Blocks.WALL_TORCH);
        // The instanceof test must come first, because reading LIT from a state without that
        // property would throw.
        boolean campfire = state.getBlock() instanceof net.minecraft.world.level.block
                .CampfireBlock && state.getValue(net.minecraft.world.level.block
                .CampfireBlock.LIT);
        boolean blaze = state.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock;
        // Every other kind of top block ends the sample here, before any wind or rain lookup is
        // spent on it.
        if (!(torch || wall || campfire || blaze)) return false;
        double wind = Sky.windKmh(level, x, z);
        boolean wet = Sky.rainingAt(level, x, z, ground.above());

        // Rain alone puts the flame out even in calm air, and strong wind alone does so even when
        // dry. Fire blocks never take this branch.
        if (gutter && (torch || wall || campfire) && (wet || wind >= WederConfig.GUTTER_KMH.get())) {
            if (torch) {
                level.setBlockAndUpdate(ground, AurenStorms.SPENT_TORCH.get().defaultBlockState());
            } else if (wall) {
                // The spent wall torch copies the old FACING so it stays on the same wall face.
                level.setBlockAndUpdate(ground,
                        AurenStorms.SPENT_WALL_TORCH.get().defaultBlockState()
                        .setValue(net.minecraft.world.level.block.WallTorchBlock.FACING,
                        state.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING)));
            } else {
                // a campfire is put out in place
                level.setBlockAndUpdate(ground,
                        state.setValue(net.minecraft.world.level.block.CampfireBlock.LIT, false));
            }
            // A null player means every nearby client hears the hiss, including the one who may
            // have caused it.
            level.playSound(null, ground, SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 0.4f, 1.6f);
            return true;
        }
        // only fire spreads, downwind, with fire tick on and in dry air
        if (spread && blaze && !wet && wind >= WederConfig.SPREAD_KMH.get()
                && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOFIRETICK)
                && Sky.humidity(level, ground) <= WederConfig.SPREAD_HUMIDITY.get()) {
            double[] dir = Sky.wind(level, x, z);
            // The throw distance is 1, 2 or 3 blocks, chosen evenly.
            int reach = 1 + level.random.nextInt(3);
            // The wind vector is divided by the speed to give a direction and then scaled by
            // reach. For example, dir (10, 0), wind 10 and reach 2 give tx = floor(x + 2.5) = x +
            // 2, with tz unchanged.
            int tx = (int) Math.floor(x + 0.5 + dir[0] / wind * reach);
            int tz = (int) Math.floor(z + 0.5 + dir[1] / wind * reach);
            // The target column can sit in another chunk, which must also be loaded.
            if (!level.hasChunk(tx >> 4, tz >> 4)) return false;
            // The heightmap position is the air cell above the target column's top block, so the
            // fire would be placed into that cell.
            BlockPos into = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE,
                    BlockPos.containing(x + 0.5 + dir[0] / wind * reach, 0,
                    z + 0.5 + dir[1] / wind * reach));
            // Fire only jumps across a height difference of at most 3 blocks, only into air, and
            // only onto a block that burns from its upper face.
            if (Math.abs(into.getY() - ground.getY()) <= 3
                    && level.getBlockState(into).isAir()
                    && level.getBlockState(into.below()).isFlammable(level, into.below(),
                    Direction.UP)) {
                // getState picks the right kind of fire for that spot instead of always using
                // plain fire.
                level.setBlockAndUpdate(into, BaseFireBlock.getState(level, into));
                return true;
            }
        }
        return false;
    }

    /** Relights a spent torch with flint and steel or a fire charge. */
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the main hand counts, so one click is handled once, and only on the server, where
        // the block change is authoritative.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getLevel().isClientSide) return;
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) return;
        BlockPos placeAt = event.getPos();
        BlockState state = event.getLevel().getBlockState(placeAt);
        BlockState lit;
        if (state.is(AurenStorms.SPENT_TORCH.get())) {
            lit = Blocks.TORCH.defaultBlockState();
        } else if (state.is(AurenStorms.SPENT_WALL_TORCH.get())) {
            lit = Blocks.WALL_TORCH.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.WallTorchBlock.FACING,
                    state.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING));
        } else {
            return;
        }
        // setBlockAndUpdate also notifies neighbours and clients of the relit torch.
        event.getLevel().setBlockAndUpdate(placeAt, lit);
        event.getLevel().playSound(null, placeAt, SoundEvents.FLINTANDSTEEL_USE,
                SoundSource.BLOCKS, 1.0f, 1.0f);
        if (stack.is(Items.FLINT_AND_STEEL)) {
            // Flint and steel loses one point of durability, and if that breaks it the break
            // effect is shown for the main hand.
            stack.hurtAndBreak(1, event.getEntity(), p -> p.broadcastBreakEvent(event.getHand()));
        } else if (!event.getEntity().getAbilities().instabuild) {
            stack.shrink(1);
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
                && vanilla.getTags().contains("weder_led")) return;
        // tag the bolt so it is only led once
        if (!boltEntity.addTag("weder_led")) return;
        long budget = Budget.start();
        // The position is captured before any move, so the report names where the bolt first
        // appeared.
        String was = String.format("%.0f %.0f %.0f",
                boltEntity.getX(), boltEntity.getY(), boltEntity.getZ());
        // This is the default outcome, and it is only replaced when one of the two moves below
        // happens.
        lastBolt = "a bolt at " + was + " fell where it was going to";

        int pull = WederConfig.LIGHTNING_REACH.get();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // The cast makes the multiplication run in double, so a large reach cannot overflow
            // int. Comparing squared distances avoids a square root.
            if (player.distanceToSqr(boltEntity) > (double) pull * pull) continue;
            // Open sky is tested one block above the player's feet, at head height.
            if (metalPieces(player) < 2 || !level.canSeeSky(player.blockPosition().above())) continue;
            // The config value acts as a probability: 0 never pulls the bolt and 1 always does.
            // Players are tried in list order, and the first one whose roll succeeds takes the
            // bolt.
            if (level.random.nextDouble() >= WederConfig.LIGHTNING_METAL.get()) continue;
            boltEntity.moveTo(player.getX(), player.getY(), player.getZ());
            lastBolt = "a bolt at " + was + " was led to "
                    + player.getGameProfile().getName() + ", in metal under open sky";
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
            int x = (int) Math.floor(boltEntity.getX()) + level.random.nextInt(25) - 12;
            int z = (int) Math.floor(boltEntity.getZ()) + level.random.nextInt(25) - 12;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            BlockPos top = level
                    .getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            // A strict comparison keeps the first of several equally high columns.
            if (best == null || top.getY() > best.getY()) best = top;
        }
        // If no sampled chunk was loaded, best stays null and the bolt is not moved.
        if (best != null && best.getY() >= boltEntity.getY() + 3) {
            // The bolt is centred on the block column and set at its heightmap Y.
            boltEntity.moveTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
            lastBolt = "a bolt at " + was + " was led to high ground at "
                    + best.getX() + " " + best.getY() + " " + best.getZ();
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
            ItemStack worn = player.getItemBySlot(slot);
            if (!(worn.getItem() instanceof ArmorItem armor)) continue;
            net.minecraft.world.item.ArmorMaterial mat = armor.getMaterial();
            // other materials count as metal by their name
            String name = mat.getName().toLowerCase(java.util.Locale.ROOT);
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
