/*
 * Registers five rebindable key mappings under one category and, at the end of each client tick,
 * turns their presses into Net.Key packets for the server. init expects the mod event bus: it
 * hands that bus to GodsClient.init, registers the mappings on it, and puts the tick listener on
 * the global Forge bus.
 */
package xyz.fennerix.galdor.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import org.lwjgl.glfw.GLFW;

import xyz.fennerix.galdor.net.Net;

/** Five hot-keys (slots 1-5), sent to the server when pressed.
 *  Registered as key mappings so they can be rebound in Controls. */
public final class ClientKeys {
    private static final String CATEGORY = "key.categories.auren";
    /**
     * Array order fixes the slot that is sent: index 0 sends 1 and index 4 sends 5.
     */
    private static final KeyMapping[] KEYS = {
        new KeyMapping("key.auren_galdor.first_art", GLFW.GLFW_KEY_KP_1, CATEGORY),
        new KeyMapping("key.auren_galdor.second_art", GLFW.GLFW_KEY_KP_2, CATEGORY),
        new KeyMapping("key.auren_galdor.first_gift", GLFW.GLFW_KEY_KP_3, CATEGORY),
        new KeyMapping("key.auren_galdor.second_gift", GLFW.GLFW_KEY_KP_4, CATEGORY),
        new KeyMapping("key.auren_galdor.ultimate", GLFW.GLFW_KEY_KP_5, CATEGORY),
    };

    public static void init(IEventBus modBus) {
        GodsClient.init(modBus);
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            for(KeyMapping k : KEYS) e.register(k);
        });
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            if(e.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) return;
            // The while repeats for as long as m_90859_ returns true, sending one packet for each
            // true result, and no packet at all while f_91074_ is null.
            for(int i = 0; i < KEYS.length; i++)
                while(KEYS[i].m_90859_()) Net.CHANNEL.sendToServer(new Net.Key(i + 1));
        });
    }

    private ClientKeys() {}
}
