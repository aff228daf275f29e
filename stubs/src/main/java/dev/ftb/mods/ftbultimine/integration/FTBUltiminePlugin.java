/* Stand-in for FTB Ultimine's FTBUltiminePlugin: plugins that may refuse a player vein-mining. */
package dev.ftb.mods.ftbultimine.integration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.player.Player;

public interface FTBUltiminePlugin {
    /** The registered plugins. */
    List<FTBUltiminePlugin> PLUGINS = new CopyOnWriteArrayList<>();

    static void register(FTBUltiminePlugin plugin) {
        PLUGINS.add(plugin);
    }

    boolean canUltimine(Player player);
}
