/* Stand-in for Minecraft's MenuProvider (1.20.1, SRG names): what a player opens: a titled menu. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName */
    Component m_5446_();
}
