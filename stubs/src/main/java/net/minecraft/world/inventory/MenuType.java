/* Stand-in for Minecraft's MenuType (1.20.1, SRG names): the kinds of menu the mods open. */
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x1 */
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>(1);
    /** GENERIC_9x2 */
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>(2);
    /** GENERIC_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(3);
    /** GENERIC_9x6 */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>(6);
    /** Rows of a chest menu; 0 for others. */
    /** The menu a client opens from its id and inventory (null for the chest rows). */
    public final MenuSupplier<T> factory;
    public final int rows;

    private MenuType(int rows) { this.rows = rows; this.factory = null; }

    public MenuType(MenuSupplier<T> factory) { this.rows = 0; this.factory = factory; }

    /** create */
    public T m_39985_(int id, net.minecraft.world.entity.player.Inventory inventory) { return factory.m_39994_(id, inventory); }

    /** Makes the menu. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create */
        T m_39994_(int id, net.minecraft.world.entity.player.Inventory inventory);
    }
}
