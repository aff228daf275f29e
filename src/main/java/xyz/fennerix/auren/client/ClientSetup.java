/*
 * Wires the client side when init is called with the mod bus. It adds listeners there for
 * renderers, item properties, item colours, layers and key mappings, and others on the Forge bus
 * for ticks, name events and logging out. At the end of each client tick it drives
 * ClientPacketHandlers.tick for deferred screens, ClientSkins.tick and the two key mappings. On
 * logging out every client cache is cleared, so nothing cached from one server carries into the
 * next.
 */
package xyz.fennerix.auren.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.body.Bodies;
import xyz.fennerix.auren.census.CensusItems;
import xyz.fennerix.auren.menu.RealmFiles;
import xyz.fennerix.auren.network.AurenNetwork;
import xyz.fennerix.auren.network.C2SRequestRosterPacket;
import xyz.fennerix.auren.otherworld.CrownBoss;
import xyz.fennerix.auren.otherworld.OwContent;
import xyz.fennerix.auren.otherworld.client.HazelClient;
import xyz.fennerix.auren.otherworld.client.LineClient;
import xyz.fennerix.auren.show.client.ShowClient;
import xyz.fennerix.auren.wede.Garments;
import xyz.fennerix.auren.wede.WedeRegistry;

public final class ClientSetup {

    private ClientSetup() {}

    /**
     * Registered in registerKeys; a press opens the select screen from onClientTick.
     */
    public static final KeyMapping SELECT_CHARACTER = new KeyMapping(
            "key.auren.select_character", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, "key.categories.auren");

    /**
     * Registered in registerKeys; a press asks PageScreen for the "sheet" page from onClientTick.
     */
    public static final KeyMapping PAGES = new KeyMapping(
            "key.auren.pages", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 74, "key.categories.auren");

    public static void init(IEventBus modBus) {
        ShowClient.init();
        LineClient.init();

        // The crown boss is drawn with a humanoid model and a 0.9 shadow radius, scaled and
        // textured below.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(OwContent.CROWN_BOSS.get(),
                        ctx -> new HumanoidMobRenderer<CrownBoss, HumanoidModel<CrownBoss>>(
                                ctx, new HumanoidModel<>(
                                        ctx.m_174023_(ModelLayers.f_171162_)),
                                0.9f) {
                            @Override
                            protected void m_7546_(CrownBoss entity,
                                                   PoseStack pose,
                                                   float partialTick) {
                                // Scales the model by 2.1 on each axis before drawing.
                                pose.m_85841_(2.1f, 2.1f, 2.1f);
                            }

                            @Override
                            public ResourceLocation m_5478_(CrownBoss entity) {
                                // Reuses a vanilla illager texture rather than one of its own.
                                return new ResourceLocation(
                                        "minecraft", "textures/entity/illager/illusioner.png");
                            }
                        }));

        // The hazel rod's "dip" and "lean" properties follow HazelClient while the rod is in use.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            Item rod = OwContent.HAZEL_ROD.get();
            // "dip" is HazelClient.dip only while the entity is using this very stack, and 0
            // otherwise.
            ItemProperties.register(rod,
                    new ResourceLocation("auren", "dip"),
                    (stack, level, entity, seed) -> entity != null && entity.m_6117_()
                            && entity.m_21211_() == stack
                            ? HazelClient.dip : 0f);
            // Maps lean onto 0 to 1: a lean of -1 gives 0, 0 gives 0.5 and 1 gives 1. The 0.5 used
            // when not in use equals a lean of 0.
            ItemProperties.register(rod,
                    new ResourceLocation("auren", "lean"),
                    (stack, level, entity, seed) -> entity != null && entity.m_6117_()
                            && entity.m_21211_() == stack
                            ? (HazelClient.lean + 1f) / 2f : 0.5f);
        }));
        RealmFiles.start();
        modBus.addListener(ClientSetup::registerKeys);
        modBus.addListener(HudMark::register);
        MinecraftForge.EVENT_BUS.addListener(GateCodeScreen::onOpening);
        modBus.addListener(MerfolkTail::registerLayer);
        modBus.addListener(MerfolkTail::addLayers);
        modBus.addListener(CloakLayer::addLayers);
        modBus.addListener(ClientSetup::registerItemColours);
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(Bodies.BODY.get(), BodyRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(WedeRegistry.BLACK_DOG.get(),
                        BlackDogRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(AurenMod.SOLDIER.get(),
                        SoldierRenderer::new));
        MinecraftForge.EVENT_BUS.addListener(MerfolkTail::onRenderPre);
        MinecraftForge.EVENT_BUS.addListener(RaceParticles::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(MerfolkTail::onRenderPost);
        // Runs once per tick and drives deferred screens, skins and key presses.
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onClientTick);
        // Server-sent names and strangers, on display names and name tags.
        MinecraftForge.EVENT_BUS.addListener(ClientNames::onNameFormat);
        MinecraftForge.EVENT_BUS.addListener(ClientNames::onNameTag);
        // Leaving the server drops everything cached from it.
        MinecraftForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut event) -> {
                    ClientNames.clear();
                    ClientSkins.clear();
                    ClientRaces.clear();
                    ClientPacketHandlers.clear();
                    Pages.clear();
                    // Also resets the RealmFiles card to empty values.
                    RealmFiles.card("", "", "", "", "");
                });
    }

    /** Tints layer 0 of the cloaks and hood with their garment colour; other layers stay white. */
    private static void registerItemColours(RegisterColorHandlersEvent.Item event) {
        event.register((stack, layer) -> layer == 0 ? Garments.colour(stack) : 0xFFFFFF,
                CensusItems.UNDYED_CLOAK.get(),
                WedeRegistry.CYNN_CLOAK.get(),
                WedeRegistry.HOOD.get());
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(SELECT_CHARACTER);
        event.register(PAGES);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases; handling only END runs this once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketHandlers.tick();
        ClientSkins.tick();
        // Each loop drains every queued press. A press made while there is no player or a screen
        // is open is consumed and dropped, not kept for later.
        while (PAGES.m_90859_()) {
            if (mc.f_91074_ == null || mc.f_91080_ != null) continue;
            PageScreen.ask("sheet");
        }
        while (SELECT_CHARACTER.m_90859_()) {
            if (mc.f_91074_ == null || mc.f_91080_ != null) continue;
            openSelectScreen();
        }
    }

    /** Opens the character select screen and asks the server for the roster. */
    public static void openSelectScreen() {
        // The screen opens before the roster arrives; when it comes, onRoster hands it to this
        // open screen.
        Minecraft.m_91087_().m_91152_(new CharacterSelectScreen());
        AurenNetwork.CHANNEL.sendToServer(new C2SRequestRosterPacket());
    }
}
