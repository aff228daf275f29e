/* The host's client in a client run: the HUD overlays, item colours, entity renderers and player render layers the mods registered, the boss bars the client's player is shown, and one frame drawn with them (nothing reaches a screen). */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModContainer;

public final class Client {
    /** The boss bars shown to the client's player, by bar id, in the order they came. */
    private static final Map<UUID, LerpingBossEvent> BARS = new LinkedHashMap<>();
    /** The item tints the mods registered. */
    private static final RegisterColorHandlersEvent.Item COLOURS = new RegisterColorHandlersEvent.Item();
    /** The HUD overlays the mods registered, drawn above the game's own. */
    private static final RegisterGuiOverlaysEvent OVERLAYS = new RegisterGuiOverlaysEvent();
    /** The player renderers by skin model ("default", "slim"), with the layers the mods added. */
    private static final Map<String, EntityRenderer<?>> PLAYERS = new LinkedHashMap<>();
    /** Each entity type's renderer, made from its provider when an entity of the type is first drawn. */
    private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();
    private static EntityRendererProvider.Context context;

    private Client() {}

    /** A boss bar is shown to (or taken from) the client's player, or its progress or name changed: the client's copy follows. */
    public static synchronized void bossBar(ServerBossEvent bar, boolean shown) {
        if (!shown) {
            BARS.remove(bar.m_18860_());
            return;
        }
        LerpingBossEvent copy = BARS.computeIfAbsent(bar.m_18860_(),
                id -> new LerpingBossEvent(id, bar.m_18861_(), bar.m_142717_(), bar.m_18862_(), bar.m_18863_()));
        copy.m_142711_(bar.m_142717_());
        copy.m_6456_(bar.m_18861_());
    }

    /** The entities of the client's level, its camera entity only when the camera is not in first person. */
    private static List<Entity> drawn(Minecraft mc) {
        List<Entity> out = new ArrayList<>();
        if (mc.f_91073_ == null) return out;
        AABB all = new AABB(-3.0E7, -4096, -3.0E7, 3.0E7, 4096, 3.0E7);
        for (Entity e : mc.f_91073_.m_6443_(Entity.class, all, e -> true)) {
            if (e != mc.m_91288_() || !mc.f_91066_.m_92176_().m_90612_()) out.add(e);
        }
        return out;
    }

    /**
     * One frame of a client run: the level's stages with its entities drawn through their renderers and
     * layers into the buffers (which stand in for the screen), then the HUD on the graphics: the hotbar's
     * items with their tints, the boss bars (CustomizeGuiOverlayEvent.BossEventProgress; a cancelled one is
     * not drawn), the mods' overlays, then RenderGuiEvent.Post.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static synchronized void frame(GuiGraphics g, MultiBufferSource buffers, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = new PoseStack();
        if (mc.f_91073_ != null) {
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                    for (Entity e : drawn(mc)) {
                        EntityRenderer renderer = rendererOf(e);
                        if (renderer != null) renderer.m_7392_(e, e.m_146908_(), partialTick, pose, buffers, 0xF000F0);
                    }
                }
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, partialTick, mc.f_91063_.m_109153_()));
            }
        }
        if (mc.f_91066_.f_92062_ && mc.f_91080_ == null) return;
        int width = mc.m_91268_().m_85445_(), height = mc.m_91268_().m_85446_();
        if (mc.f_91074_ != null) {
            for (int slot = 0; slot < 9; slot++) {
                g.m_280480_(mc.f_91074_.m_150109_().m_8020_(slot), width / 2 - 88 + slot * 20, height - 19);
            }
        }
        int y = 12;
        for (LerpingBossEvent bar : new ArrayList<>(BARS.values())) {
            CustomizeGuiOverlayEvent.BossEventProgress event = new CustomizeGuiOverlayEvent.BossEventProgress(g, partialTick, bar, width / 2 - 91, y, 19);
            if (!MinecraftForge.EVENT_BUS.post(event)) g.m_280653_(mc.f_91062_, bar.m_18861_(), width / 2, y - 9, 0xFFFFFF);
            y += event.getIncrement();
        }
        ForgeGui gui = new ForgeGui();
        OVERLAYS.overlays.values().forEach(o -> o.render(gui, g, partialTick, width, height));
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, partialTick));
    }

    /** The renderer an entity is drawn with: a player's by its skin model, else its type's (made when first asked). */
    private static EntityRenderer<?> rendererOf(Entity e) {
        if (e instanceof AbstractClientPlayer p) return PLAYERS.get(p.m_108564_());
        return RENDERERS.computeIfAbsent(e.m_6095_(), type -> {
            EntityRendererProvider<?> provider = Loader.RENDERERS.renderers.get(type);
            return provider == null ? null : provider.m_174009_(context);
        });
    }

    /** In a client run, after the renderers and model layers are registered: colours, overlays, the player renderers and their layers. */
    static void setup(List<ModContainer> containers) {
        for (ModContainer c : containers) c.getEventBus().post(COLOURS);
        for (ModContainer c : containers) c.getEventBus().post(OVERLAYS);
        EntityModelSet models = new EntityModelSet(Loader.LAYERS.layers);
        context = new EntityRendererProvider.Context(models);
        PLAYERS.put("default", new PlayerRenderer(context, false));
        PLAYERS.put("slim", new PlayerRenderer(context, true));
        EntityRenderersEvent.AddLayers layers = new EntityRenderersEvent.AddLayers(PLAYERS, models);
        for (ModContainer c : containers) c.getEventBus().post(layers);
    }

    /** The tint of an item stack's layer as the mods' colour handlers give it; -1 (none) when no handler is registered. */
    public static int tint(ItemStack stack, int layer) {
        var colour = COLOURS.colors.get(stack.m_41720_());
        return colour == null ? -1 : colour.m_92671_(stack, layer);
    }
}
