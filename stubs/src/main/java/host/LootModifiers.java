/* The host's part of Forge's global loot modifiers (LootModifierManager, ForgeHooks.modifyLoot): each data load reads the entries of data/forge/loot_modifiers/global_loot_modifiers.json, each naming data/<ns>/loot_modifiers/<path>.json, decoded with the codec registered under its "type"; every loot roll the host makes then passes through them in list order. */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class LootModifiers extends SimpleJsonResourceReloadListener {
    private static volatile List<IGlobalLootModifier> modifiers = List.of();

    public LootModifiers() { super(new Gson(), "loot_modifiers"); }

    /** The rolled loot after every modifier, in list order (each checks its own conditions). */
    public static List<ItemStack> apply(List<ItemStack> loot, LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>(loot);
        for (IGlobalLootModifier modifier : modifiers) out = modifier.apply(out, context);
        return out;
    }

    /** apply: a modifier that cannot be read is left out and logged, as Forge does. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<IGlobalLootModifier> next = new ArrayList<>();
        JsonElement list = files.get(new ResourceLocation("forge", "global_loot_modifiers"));
        if (list != null) for (JsonElement entry : list.getAsJsonObject().getAsJsonArray("entries")) {
            try {
                JsonObject json = files.get(new ResourceLocation(entry.getAsString())).getAsJsonObject();
                next.add(ForgeRegistry.byKey(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                        .getValue(new ResourceLocation(json.get("type").getAsString())).decode(json));
            } catch (RuntimeException e) {
                Host.LOG.error("Couldn't parse loot modifier {}", entry, e);
            }
        }
        modifiers = List.copyOf(next);
    }
}
