/* Stand-in for Minecraft's EntityRendererProvider (1.20.1, SRG names): makes an entity's renderer from the renderers' context. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is made with: the baked model layers. */
    class Context {
        private final EntityModelSet models;
        private final ModelManager modelManager = new ModelManager();

        public Context(EntityModelSet models) { this.models = models; }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) { return models.m_171103_(layer); }

        /** getModelSet */
        public EntityModelSet m_174027_() { return models; }

        /** getModelManager */
        public ModelManager m_266367_() { return modelManager; }
    }
}
