/* Stand-in for Minecraft's MenuScreens (1.20.1, SRG names): which screen the client opens for each menu type. */
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** The host's: the screen for an open menu, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen create(MenuType<?> type, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        return constructor == null ? null : constructor.m_96214_(menu, inventory, title);
    }

    /**
     * The host's, for a menu the server opened (as the client does on Forge's open-screen message): the menu
     * is made from its type with the extra data, becomes the local player's open menu, and the screen
     * registered for the type opens. Nothing happens without a local player or a registered screen.
     */
    public static void open(MenuType<?> type, int id, Component title, net.minecraft.network.FriendlyByteBuf data) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || type.factory == null || !SCREENS.containsKey(type)) return;
        Inventory inventory = mc.f_91074_.m_150109_();
        AbstractContainerMenu menu = type.factory instanceof net.minecraftforge.network.IContainerFactory<?> forge
                ? forge.create(id, inventory, data) : type.m_39985_(id, inventory);
        Screen screen = create(type, menu, inventory, title);
        mc.f_91074_.f_36096_ = menu;
        mc.m_91152_(screen);
    }

    /** Makes the screen. */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
