/*
 * Gathers fire and water for a player from carried items, inventory and nearby blocks, and puts
 * out flames in the world. flame and water scan sources in a fixed order, turning each find into a
 * Step that pairs a deferred take with its unit worth, and stop once the need is met. If the need
 * cannot be met they throw, and nothing has changed, since only Plan.commit runs the takes.
 * gutter, litUnits, itemUnits and carried are shared helpers for the scans. smother and bank
 * instead act at once and return units.
 */
package xyz.fennerix.wending;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.fennerix.wending.core.Energy;

/**
 * The fuel economy, expressed as a two-phase {@linkplain Plan} so a
 * transfer can never half-apply.
 *
 * The sources are found and the whole run is checked <em>before
 * anything moves</em>: a plan is only returned once it covers the need,
 * and only {@link Plan#commit()} takes from the sources.
 */
public final class Fuel {

    /** One way of converting a source: take it, and how many units it is worth. */
    private record Step(Runnable take, int units) {}

    /** The whole run, discovered and validated before anything moved. */
    public record Plan(List<Step> steps, int units) {
        /** Change the world by taking every source in the plan. */
        public void commit() {
            // Takes run in the order the scan found them. gutter and the cauldron and water-source
            // takes read the block again at this point, so a block that changed since planning is
            // handled as whatever it is now.
            steps.forEach(s -> s.take().run());
        }
    }

    /**
     * Returned for a need of zero or less; it has no steps, so committing it changes nothing.
     */
    public static final Plan NONE = new Plan(List.of(), 0);

    /**
     * Find {@code need} units of flame to draw from.
     *
     * <p>Order: the keeper's carried lanterns first, their stored fuel
     * second, and only then lit sources nearby, which are put out.
     */
    public static Plan flame(ServerPlayer p, int need) {
        // A non-positive need returns at once, so it never throws, even with no sources around.
        if (need <= 0) return NONE;
        List<Step> steps = new ArrayList<>();
        int got = 0;

        // Carried lanterns.
        for (ItemStack stack : carried(p)) {
            if (got >= need) break;
            if (!(stack.m_41720_() instanceof LanternItem lantern)) continue;
            // fill is read with a value taken from the player's level now, and the drain step
            // reads that value again when it commits rather than reusing this one.
            int fill = lantern.fill(stack, p.m_9236_().m_46467_());
            if (lantern.endless()) {
                // An endless lantern covers the rest of the need and
                // nothing drains, so its step takes nothing.
                int take = need - got;
                steps.add(new Step(() -> {}, take));
                got += take;
                continue;
            }
            // Example: fill 5, need 10, got 2 gives take 5. An empty lantern gives 0 and adds no
            // step.
            int take = Math.min(fill, need - got);
            if (take > 0) {
                // The stack is the same object that carried returned, so the drain acts on that
                // stack when the plan commits.
                steps.add(new Step(() -> lantern.drain(stack, take, p.m_9236_().m_46467_()), take));
                got += take;
            }
        }

        // Stored fuel: spent, nothing in the world to extinguish.
        Inventory inv = p.m_150109_();
        for (int slot = 0; slot < inv.m_6643_() && got < need; slot++) {
            ItemStack stack = inv.m_8020_(slot);
            if (stack.m_41619_()) continue;
            int per = itemUnits(stack);
            if (per <= 0) continue;
            // Only as many items as the remaining need takes, rounded up.
            int count = Math.min(stack.m_41613_(), (need - got + per - 1) / per);
            // The slot index and count are copied into locals the lambda can capture. At commit
            // the take shrinks whatever stack is in that slot then.
            int s = slot, n = count;
            steps.add(new Step(() -> inv.m_8020_(s).m_41774_(n), n * per));
            got += count * per;
        }

        // Lit blocks within the configured fuel range are put out.
        if (got < need) {
            // The searched box reaches r blocks each way horizontally and 2 blocks up and down
            // from the player's position.
            int r = Config.FUEL_RANGE.get();
            ServerLevel level = p.m_284548_();
            for (BlockPos pos : BlockPos.m_121940_(
                    p.m_20183_().m_7918_(-r, -2, -r),
                    p.m_20183_().m_7918_(r, 2, r))) {
                if (got >= need) break;
                // Positions that fail either check against the level or the player are skipped, so
                // no step is ever built for them.
                if (!level.m_46805_(pos) || !p.m_142265_(level, pos)) continue;
                BlockPos at = pos.m_7949_();
                BlockState state = level.m_8055_(at);
                // A lit source is always taken whole, even when it is worth more than the need
                // that remains, so the total can exceed need.
                int units = litUnits(level, at, state);
                if (units <= 0) continue;
                // Each step keeps its own position value, at, rather than the loop's position.
                steps.add(new Step(() -> gutter(p, at), units));
                got += units;
            }
        }

        // There are no partial plans: short of the need, the caller gets this exception, and only
        // unrun steps are lost.
        if (got < need) {
            throw new IllegalArgumentException(
                "There is no fire to draw: carry a Lantern or fuel, or stand near a flame.");
        }
        // units is the total found, which may be above need, not need itself.
        return new Plan(steps, got);
    }

    /**
     * Find {@code need} units of water to work with.
     *
     * <p>Order: the keeper's vessel and waterskins, then water buckets,
     * then cauldrons and water sources within four blocks, which are
     * drained or removed.
     */
    public static Plan water(ServerPlayer p, int need) {
        if (need <= 0) return NONE;
        List<Step> steps = new ArrayList<>();
        int got = 0;

        // The vessel covers the whole remaining need and never drains.
        for (ItemStack stack : carried(p)) {
            if (got >= need) break;
            // The vessel's step takes nothing and is worth the remaining need. Setting got to need
            // ends the carried scan.
            if (stack.m_150930_(AwakeningContent.NERAS_VESSEL.get())) {
                steps.add(new Step(() -> {}, need - got));
                got = need;
                continue;
            }
            if (!(stack.m_41720_() instanceof WaterskinItem)) continue;
            // Example: a waterskin holding 3 against a remaining need of 5 gives a step of 3.
            int take = Math.min(WaterskinItem.fill(stack), need - got);
            if (take > 0) {
                steps.add(new Step(() -> WaterskinItem.drain(stack, take), take));
                got += take;
            }
        }

        // Carried water, then the water before their eyes.
        Inventory inv = p.m_150109_();
        for (int slot = 0; slot < inv.m_6643_() && got < need; slot++) {
            // Each matching slot adds one bucket's worth whatever the remaining need is. At commit
            // the slot is overwritten with a new single stack of the other item, whatever it holds
            // then.
            if (!inv.m_8020_(slot).m_150930_(Items.f_42447_)) continue;
            int s = slot;
            steps.add(new Step(() -> inv.m_6836_(s, new ItemStack(Items.f_42446_)),
                Energy.WATER_SOURCES.get("bucket")));
            got += Energy.WATER_SOURCES.get("bucket");
        }

        if (got < need) {
            ServerLevel level = p.m_284548_();
            // Unlike the flame scan, this search uses a fixed box, 4 blocks each way horizontally
            // and 2 up and down.
            for (BlockPos pos : BlockPos.m_121940_(
                    p.m_20183_().m_7918_(-4, -2, -4),
                    p.m_20183_().m_7918_(4, 2, 4))) {
                if (got >= need) break;
                if (!level.m_46805_(pos) || !p.m_142265_(level, pos)) continue;
                BlockPos at = pos.m_7949_();
                BlockState state = level.m_8055_(at);
                // A matching cauldron with a level above zero is always worth exactly 1 unit.
                if (state.m_60734_() == Blocks.f_152476_
                        && state.m_61143_(LayeredCauldronBlock.f_153514_) > 0) {
                    steps.add(new Step(() -> {
                        // The block is checked again at commit, so a cauldron removed in the
                        // meantime is left alone.
                        BlockState now = level.m_8055_(at);
                        if (now.m_60734_() == Blocks.f_152476_)
                            LayeredCauldronBlock.m_153559_(now, level, at);
                    }, 1));
                    got++;
                } else if (state.m_60734_() == Blocks.f_49990_
                        && level.m_6425_(at).m_76170_()) {
                    // A water source is used up: it is replaced with air,
                    // if it is still a source when the plan commits.
                    steps.add(new Step(() -> {
                        if (level.m_6425_(at).m_76170_()
                                && level.m_8055_(at).m_60734_() == Blocks.f_49990_)
                            level.m_46597_(at, Blocks.f_50016_.m_49966_());
                    }, Energy.WATER_SOURCES.get("block")));
                    got += Energy.WATER_SOURCES.get("block");
                }
            }
        }

        // Reached only after every source kind has been tried, and no take has run.
        if (got < need) {
            throw new IllegalArgumentException(
                "There is no water to draw: carry a waterskin or bucket, or stand by water.");
        }
        return new Plan(steps, got);
    }

    /** The offhand item, the held item, then the rest of the main inventory. */
    private static List<ItemStack> carried(ServerPlayer p) {
        // The stacks themselves are returned, not copies, so steps and bank can change them.
        List<ItemStack> out = new ArrayList<>();
        out.add(p.m_21206_());
        out.add(p.m_21205_());
        // The held stack is skipped by reference, so it is not listed twice when it also sits in
        // the inventory list.
        for (ItemStack s : p.m_150109_().f_35974_)
            if (s != p.m_21205_()) out.add(s);
        return out;
    }

    /** Units one item is worth, by the fuel table, else by item tag. */
    public static int itemUnits(ItemStack stack) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is worth 0.
        if (key == null) return 0;
        // The table is keyed by the item's registry id as a string, and an entry there overrides
        // the tag rule below.
        Integer units = Energy.FUEL_ITEMS.get(key.toString());
        if (units != null) return units;
        // Items not in the table but in the tag are worth a fixed 3 units.
        return stack.m_204117_(ItemTags.f_13181_) ? 3 : 0;
    }

    /**
     * Units one lit source is worth, or 0 if it is not a lit source.
     */
    static int litUnits(ServerLevel level, BlockPos pos, BlockState state) {
        Block b = state.m_60734_();
        // Both torch blocks share the "torch" worth.
        if (b == Blocks.f_50081_ || b == Blocks.f_50082_)
            return Energy.LIT_SOURCES.get("torch");
        // A campfire counts only while its property is true; a cold one falls through to 0.
        if (b instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51227_))
            return Energy.LIT_SOURCES.get("campfire");
        if (b instanceof BaseFireBlock) return Energy.LIT_SOURCES.get("fire");
        if (b == Blocks.f_49991_ && level.m_6425_(pos).m_76170_())
            return Energy.LIT_SOURCES.get("lava");
        // Worth is the saved burn time divided by 100, capped at the "furnace" table value.
        // Example: 450 ticks gives 4 before the cap, and under 100 ticks gives 0.
        if (level.m_7702_(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            int burn = furnace.m_187482_().m_128448_("BurnTime");
            return burn >= 100 ? Math.min(Energy.LIT_SOURCES.get("furnace"), burn / 100) : 0;
        }
        return 0;
    }

    /**
     * Put one source out. Torches become their spent forms, campfires
     * go cold, fire is removed and lava becomes obsidian.
     *
     * <p>A furnace loses 1600 ticks of burn time, and only goes out
     * once none is left.
     */
    public static void gutter(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.m_284548_();
        BlockState state = level.m_8055_(pos);
        Block b = state.m_60734_();
        if (b == Blocks.f_50081_) {
            level.m_46597_(pos, AwakeningContent.SPENT_TORCH.get().m_49966_());
        } else if (b == Blocks.f_50082_) {
            // The spent wall torch keeps the facing of the torch it replaces.
            level.m_46597_(pos, AwakeningContent.SPENT_WALL_TORCH.get().m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, state.m_61143_(WallTorchBlock.f_58119_)));
        } else if (b instanceof CampfireBlock) {
            // Cold, not removed.
            level.m_46597_(pos, state.m_61124_(CampfireBlock.f_51227_, false));
        } else if (b instanceof BaseFireBlock) {
            // Fire is removed outright, with no drops.
            level.m_7471_(pos, false);
        } else if (b == Blocks.f_49991_) {
            level.m_46597_(pos, Blocks.f_50080_.m_49966_());
        } else if (level.m_7702_(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            CompoundTag tag = furnace.m_187482_();
            // Example: 2000 ticks becomes 400, and 1000 is clamped to 0 rather than going
            // negative. The value is stored as a short.
            tag.m_128376_("BurnTime", (short) Math.max(
                0, tag.m_128448_("BurnTime") - 1600));
            // The changed burn time is written back into the furnace before it is marked changed.
            furnace.m_142466_(tag);
            furnace.m_6596_();
            // Only once burn time reaches 0, and only if the state has the property, is the
            // furnace set unlit.
            if (tag.m_128448_("BurnTime") == 0 && state.m_61138_(AbstractFurnaceBlock.f_48684_))
                level.m_46597_(pos, state.m_61124_(AbstractFurnaceBlock.f_48684_, false));
        }
        // When enabled, the particles and sound play after every call, even when the block matched
        // none of the cases.
        if (Config.on("effects")) {
            level.m_8767_(ParticleTypes.f_123762_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5, 6, 0.1, 0.1, 0.1, 0.01);
            level.m_5594_(null, pos, Sounds.TORCH_GUTTER.get(), SoundSource.BLOCKS, 0.6f, 1f);
        }
    }

    /**
     * Put out fire and lit campfires around {@code centre}, up to
     * {@code cap} blocks, and every burning entity within
     * {@code radius}. Returns the units gained.
     */
    public static int smother(ServerPlayer p, BlockPos centre, int radius, int cap) {
        ServerLevel level = p.m_284548_();
        int units = 0, count = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                centre.m_7918_(-radius, -2, -radius),
                centre.m_7918_(radius, 2, radius))) {
            // cap counts only blocks put out; the entity pass below has no cap.
            if (count >= cap) break;
            if (!level.m_46805_(pos) || !p.m_142265_(level, pos)) continue;
            BlockPos at = pos.m_7949_();
            BlockState state = level.m_8055_(at);
            if (state.m_60734_() instanceof BaseFireBlock) {
                level.m_7471_(at, false);
                // Each fire block is worth the "fire" table value.
                units += Energy.LIT_SOURCES.get("fire");
                count++;
            } else if (state.m_60734_() instanceof CampfireBlock
                    && state.m_61143_(CampfireBlock.f_51227_)) {
                // The campfire stays where it was and goes cold.
                level.m_46597_(at, state.m_61124_(CampfireBlock.f_51227_, false));
                units += Energy.LIT_SOURCES.get("campfire");
                count++;
            }
        }
        // One unit per burning entity put out.
        for (Entity e : level.m_6443_(Entity.class,
                new AABB(centre).m_82400_(radius), Entity::m_6060_)) {
            e.m_20095_();
            units++;
        }
        return units;
    }

    /**
     * Bank units into the first carried lantern that is not endless.
     * Returns what {@code fillUp} reports, or 0 with no such lantern.
     */
    public static int bank(ServerPlayer p, int units) {
        for (ItemStack stack : carried(p)) {
            // Endless lanterns are passed over.
            if (!(stack.m_41720_() instanceof LanternItem lantern) || lantern.endless()) continue;
            // The first match always returns, even if fillUp takes less than offered, so later
            // lanterns never receive the rest.
            return lantern.fillUp(stack, units, p.m_9236_().m_46467_());
        }
        return 0;
    }

    /** Whether the player counts as wet for the water rule. */
    public static boolean waterRule(ServerPlayer p) {
        return p.m_20071_();
    }

    static boolean isWaterSource(ServerLevel level, BlockPos pos) {
        // True only when the fluid at pos is one fixed fluid type, whether or not it is a source.
        return level.m_6425_(pos).m_76152_() == Fluids.f_76193_;
    }

    /**
     * The private constructor means the class is only used through its static members.
     */
    private Fuel() {}
}
