/* Stand-in for Minecraft's BlockStateProperties (1.20.1, SRG names): the shared block state properties the mods read. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ = new DirectionProperty("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** AGE_2 */
    public static final IntegerProperty f_61406_ = IntegerProperty.m_61631_("age", 0, 2);
    /** LAYERS */
    public static final IntegerProperty f_61417_ = IntegerProperty.m_61631_("layers", 1, 8);
    /** LIT */
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit");
    /** SNOWY */
    public static final BooleanProperty f_61451_ = BooleanProperty.m_61465_("snowy");

    private BlockStateProperties() {}
}
