/* Stand-in for Forge's EntityRenderersEvent: client setup's registration of entity renderers, model layers and player render layers. */
package net.minecraftforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** The player renderers by skin model ("default", "slim"), once made. */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityModelSet models;
        private final Map<String, EntityRenderer<?>> skins;

        public AddLayers(Map<String, EntityRenderer<?>> skins, EntityModelSet models) {
            this.skins = skins;
            this.models = models;
        }

        public EntityModelSet getEntityModels() { return models; }

        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<?, ?>> R getSkin(String name) { return (R) skins.get(name); }

        public Set<String> getSkins() { return skins.keySet(); }
    }

    /** Model layers, each with its definition. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        /**
         * Definitions are only stored here to be read back; Forge's event hands them to the game.
         */
        public final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) { layers.put(layer, definition); }
    }

    /** Each entity type's renderer provider. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> blockEntityRenderers = new HashMap<>();
        /**
         * Both maps only collect registrations, and a repeat for the same type replaces the
         * earlier one; Forge's event passes each to the game's renderer registries instead.
         */
        public final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new HashMap<>();

        public <T extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntityRenderer(
                net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> provider) {
            blockEntityRenderers.put(type, provider);
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            renderers.put(type, provider);
        }
    }
}
