/*
 * Wraps a shapeless recipe with the name of a config feature, so the recipe stops matching
 * whenever that feature is switched off. The serializer reads the feature from the JSON, and on
 * the network writes it first and reads it first, ahead of the base recipe's data. Those two
 * network methods must keep that order. A feature not found in Config.FEATURES is refused, so the
 * recipe never loads.
 */
package xyz.fennerix.wending;

import com.google.gson.JsonObject;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/**
 * A shapeless recipe that only matches while its config feature is enabled.
 */
public final class GuardedRecipe extends ShapelessRecipe
{

    private final String feature;

    private GuardedRecipe(ShapelessRecipe base, String feature) {
        // Builds a copy of the parsed base recipe; only the feature name is added.
        super(base.m_6423_(), base.m_6076_(), base.m_245232_(), base.m_8043_(RegistryAccess.f_243945_), base.m_7527_());
        this.feature = feature;
    }

    // The client skips the readiness check; the server waits until Kinds are ready.
    @Override
    public boolean m_5818_(CraftingContainer input, Level level) {
        // Config.on is tested before the ingredients, so a disabled feature never matches,
        // whatever is in the grid.
        return (level.f_46443_ || Kinds.ready()) && Config.on(feature) && super.m_5818_(input, level);
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return Content.GUARDED.get();
    }

    public static final class Serializer extends ShapelessRecipe.Serializer
    {

        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            String feature = json.get("feature").getAsString();
            // An unknown name fails the load of this recipe rather than leaving it guarded by a
            // missing switch.
            if (!Config.FEATURES.containsKey(feature))
                throw new IllegalArgumentException("[Wending] unknown crafting feature " + feature);
            return new GuardedRecipe(super.m_6729_(id, json), feature);
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String feature = buf.m_130136_(32);
            if (!Config.FEATURES.containsKey(feature))
                throw new IllegalArgumentException("[Wending] unknown recipe feature");
            ShapelessRecipe base = super.m_8005_(id, buf);
            return new GuardedRecipe(base, feature);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            // Recipes passed to this serializer are expected to be GuardedRecipe instances, since
            // the feature is read from that class.
            buf.m_130072_(((GuardedRecipe) recipe).feature, 32);
            super.m_6178_(buf, recipe);
        }
    }
}
