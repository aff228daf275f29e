/* Stand-in for Minecraft's NbtUtils (1.20.1, SRG names): NBT helpers. */
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class NbtUtils {
    /** writeBlockPos */
    public static CompoundTag m_129224_(net.minecraft.core.BlockPos pos) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("X", pos.m_123341_());
        t.m_128405_("Y", pos.m_123342_());
        t.m_128405_("Z", pos.m_123343_());
        return t;
    }

    /** readBlockPos */
    public static net.minecraft.core.BlockPos m_129239_(CompoundTag t) {
        return new net.minecraft.core.BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z"));
    }

    /** createUUID: the id as four ints. */
    public static IntArrayTag m_129226_(java.util.UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** loadUUID: from four ints; anything else is refused. */
    public static java.util.UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag t) || t.m_128648_().length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4");
        int[] a = t.m_128648_();
        return new java.util.UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** addCurrentDataVersion: the game's data version under "DataVersion" */
    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", net.minecraft.SharedConstants.m_183709_().m_183476_().m_193006_());
        return tag;
    }

    private NbtUtils() {}

    /** writeBlockState */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) {
                // Value names come from toString in lower case, whereas Minecraft uses the
                // property's own name for each value. The two match only where those names agree.
                props.m_128359_(e.getKey().m_61708_(), String.valueOf(e.getValue()).toLowerCase());
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    /** readBlockState: an unknown block reads as air; unknown properties or values are left at the default. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        // The blocks argument is ignored and lookup goes through ForgeRegistries, whereas
        // Minecraft resolves the name through the HolderGetter it is given.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.m_128461_("Name")));
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> p : state.m_61148_().keySet()) {
            if (props.m_128441_(p.m_61708_())) state = with(state, p, props.m_128461_(p.m_61708_()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // Values match here without regard to case, whereas Minecraft's property lookup needs the
        // exact name.
        for (T v : property.m_6908_()) if (String.valueOf(v).equalsIgnoreCase(value)) return state.m_61124_(property, v);
        return state;
    }
}
