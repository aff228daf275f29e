/*
 * Sets up the client side at startup on the mod event bus. It registers the four key mappings,
 * adds GodLayer to every player skin renderer and registers a renderer for the ring block entity.
 * Work queued through enqueueWork fills static hooks that other code calls later, such as
 * Cinema.gesture and Network's character and menu suppliers.
 */
package xyz.fennerix.wending.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import xyz.fennerix.auren.show.client.Cinema;
import xyz.fennerix.wending.Content;
import xyz.fennerix.wending.Figures;
import xyz.fennerix.wending.Network;

@Mod.EventBusSubscriber(modid = "auren_wending", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {
    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) {
        e.register(Client.TREE); e.register(Client.CAST); e.register(Client.GOD_TOGGLE); e.register(Client.GOD_POWER);
    }
    @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers e) {
        for (String skin : e.getSkins()) {
            PlayerRenderer renderer = e.getSkin(skin);
            // A skin name may have no renderer, so null ones are skipped.
            if (renderer != null) renderer.m_115326_(new GodLayer(renderer));
        }
    }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(Content.RING_ENTITY.get(), c -> new RingRenderer());
    }

    @SubscribeEvent public static void setup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            Cinema.gesture = (uuid, what) -> {
                Minecraft mc = Minecraft.m_91087_();
                // Doors near the player open on "door_open"; any other gesture is played by the given player.
                if (what.equals("door_open")) {
                    if (mc.f_91073_ != null && mc.f_91074_ != null)
                        mc.f_91073_.m_45976_(Figures.Door.class, mc.f_91074_.m_20191_().m_82400_(24)).forEach(d -> d.triggerAnim("action", "open"));
                } else PlayerPerformance.play(uuid.toString(), what);
            };
            Network.clientCharacter = () -> Client.data.m_128461_("character");
            // Reports -1 when there is no local player; otherwise it reports the id of the
            // player's open container menu.
            Network.clientMenu = () -> Minecraft.m_91087_().f_91074_ == null ? -1 : Minecraft.m_91087_().f_91074_.f_36096_.f_38840_;
            MenuScreens.m_96206_(Content.RING_MENU.get(), (menu, inventory, title) -> new RingScreen(menu, inventory, title));
            // Charge maps to the range 0 to 1 as charge/1000, capped at 1. A charge of 250 gives
            // 0.25 and 1500 gives 1, while a stack without a tag gives 0.
            ItemProperties.register(Content.WYRDSTONE.get(), new net.minecraft.resources.ResourceLocation("auren_wending", "charge"), (stack, level, entity, seed) -> stack.m_41782_() ? Math.min(1, stack.m_41783_().m_128451_("charge") / 1000f) : 0);
        });
    }
}
