/*
 * Registers one sound event per key from OwSoundKeys in a deferred register under the auren
 * namespace, and indexes the resulting registry objects by key so get can find them.
 */
package xyz.fennerix.auren.otherworld;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's sound events, one registered per key in {@link OwSoundKeys#KEYS}.
 */
public final class OwSounds {
    private OwSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "auren");

    /**
     * Insertion-ordered, so iterating it follows the key list.
     */
    public static final Map<String, RegistryObject<SoundEvent>> ALL = new LinkedHashMap<>();

    /** Every sound key the mod owns. */
    public static final List<String> KEYS = OwSoundKeys.KEYS;

    static {
        for (String key : KEYS) {
            // The supplier captures the loop's key, so each registry object builds its own event
            // with the matching resource location.
            ALL.put(key, SOUNDS.register(key, () ->
                    SoundEvent.m_262824_(new ResourceLocation("auren", key))));
        }
    }

    public static SoundEvent get(String key) {
        // A key that is not in the list makes the map lookup null, and the call then throws a
        // NullPointerException.
        return ALL.get(key).get();
    }
}
