/* Stand-in for Minecraft's BlockStateProperties (1.20.1, SRG names): the vanilla block state properties the mods use. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** AGE_2 */
    public static final IntegerProperty f_61406_ = IntegerProperty.m_61631_("age", 0, 2);
    /** LIT */
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");

    private BlockStateProperties() {}

    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = new DirectionProperty("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    /** LAYERS */
    public static final IntegerProperty f_61417_ = IntegerProperty.m_61631_("layers", 1, 8);

    /** SNOWY */
    public static final BooleanProperty f_61451_ = BooleanProperty.m_61465_("snowy");
}
